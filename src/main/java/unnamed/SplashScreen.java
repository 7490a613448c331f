/*
 * Draws a white splash with a logo and up to two text lines, and hands control back to
 * BuddyLocator when it ends. startTimer must be called for either way of ending to work, because
 * dismiss acts only while a timer exists. dismiss is synchronized and clears the timer before
 * calling back. A key press racing the timer task therefore leads to a single splashScreenDone
 * call.
 */
package unnamed;

import com.dalvivik.location.BuddyLocator;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen splash that closes on any key press or after 5.5 s and then calls
 * locator.splashScreenDone.
 */
public final class SplashScreen extends Canvas
{

    public SplashScreen(String title, String subtitle, BuddyLocator locator, Image logo)
    {
        this.subtitle = subtitle;
        this.title = title;
        this.locator = locator;
        this.logo = logo;
        setFullScreenMode(true);
    }

    public final void startTimer()
    {
        // Calling it again cancels the old countdown and restarts the 5.5 s wait.
        if(timer != null)
            timer.cancel();
        timer = new Timer();
        TimerTask task = new TimerTask() {

            public final void run()
            {
                // Skips the call once the splash has already closed; dismiss checks again under
                // its lock.
                if(timer != null)
                    dismiss();
            }

        }
;
        timer.schedule(task, 5500L);
    }

    /**
     * Does nothing before startTimer or once dismissed, because timer is null then.
     */
    public final synchronized void dismiss()
    {
        if(timer == null)
            return;
        timer.cancel();
        timer = null;
        locator.splashScreenDone();
    }

    public final void paint(Graphics g)
    {
    	int subtitleY;
        int imageHeight = logo.getHeight();
        int screenWidth = getWidth();
        int screenHeight = getHeight();
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Centering counts the logo plus one text line, and adds that line only when it fits under
        // the logo.
        int totalContentHeight = imageHeight;
        if(screenHeight >= imageHeight + 4 + font.getHeight())
            totalContentHeight += 4 + font.getHeight();
        int logoY;
        // The anchor centers the image horizontally at the top. For example, a 100-px screen with
        // 60 px of content puts the logo at y=20.
        g.drawImage(logo, screenWidth / 2, logoY = (screenHeight - totalContentHeight) / 2, Graphics.TOP | Graphics.HCENTER);
        int titleY;
        titleY = logoY + (imageHeight + 4);
        // Example: screen 100, logo 40 and font 12 give content 56, the logo at y 22, the title at
        // 66 and the subtitle at 82; both lines are drawn because they end within 100.
        if(title != null && screenHeight >= titleY + font.getHeight())
        {
            g.setFont(font);
            g.setColor(0);
            g.drawString(title, screenWidth / 2, titleY, Graphics.TOP | Graphics.HCENTER);
        }
        subtitleY = titleY + (font.getHeight() + 4);
        // Each line is drawn only when its bottom lies inside the screen.
        if(subtitle != null && screenHeight >= subtitleY + font.getHeight())
        {
            g.setFont(font);
            g.setColor(0);
            g.drawString(subtitle, screenWidth / 2, subtitleY, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public final void keyPressed(int keycode)
    {
        dismiss();
    }

    public final String title;
    public final String subtitle;
    public BuddyLocator locator;
    public Image logo;
    public Timer timer;
}
