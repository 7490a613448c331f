package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrollable text screen: setMessage stores text, and paint wraps it by words and draws it below
 * an optional header. keyPressed moves scrollOffset one line at a time and repaints. Scrolling
 * down depends on moreBelow, which only paint sets.
 */
public final class LogStore extends Canvas {
	public int scrollOffset;
	
	public String text;
	
	public boolean moreBelow;
	
	public Image background;
	
	public final static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	public int screenId;
	
	public Image downArrow;
	public Image upArrow;
	
	public TitleBar header;
	
	
	public LogStore(int screenId, Image background, TitleBar header) {
		super();
		this.screenId = screenId;
		this.background = background;
		this.header = header;
    }
	
	public final void paint(Graphics g) {
		// Width and height come from the clip, so the layout assumes paint gets the full canvas as
		// its clip.
		int width = g.getClipWidth();
		int height = g.getClipHeight();
		
		//Clear screen
		g.setColor(0xffffff);
		g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());

		//Paint background image
		if (background != null)
			g.drawImage(background, 0, 0, Graphics.TOP|Graphics.LEFT);
		
		// Drawing starts at the clip's top edge rather than at 0.
		int y = g.getClipY();
		
		//Paint header
		if (header != null) {
			int headerHeight = header.height;
			// The header is clipped to its own height, then a one-pixel gap is left before the
			// text area.
			g.setClip(0, y, width, headerHeight);
			header.paint(g);
			y += headerHeight+1;
			g.setClip(0, y, width, height-headerHeight-1);
		}
		
		int yStart = y;
		
		//Set color to black
		g.setColor(0x000000);

		//Set font
		g.setFont(font);

		//Setup text wrapping
		int charWidth = font.charWidth(' ');
		int lineHeight = font.getHeight();
		// With a monospace font every character is as wide as a space, so columns = width /
		// charWidth. For example, 176 px wide with 6 px characters gives 29 columns.
		int linelen = width / charWidth;
		// Lines are split on newlines first, and then each line is wrapped separately, so hard
		// line breaks are kept.
		String[] lines = StringSplitter.split(text, "\n");
		String[][] words = new String[lines.length][];
		for (int i = 0; i < lines.length; i++) {
			words[i] = StringSplitter.split(lines[i], " ");
		}
		String[][] wrappedLines = new String[words.length][];
		for (int i = 0; i < words.length; i++) {
			wrappedLines[i] = wrapLines(words[i], linelen);
		}
		
		int linesDrawed = 0;
		searchForDrawable:
			for (int j = 0; j < wrappedLines.length; j++) {
				for (int k = 0; k < wrappedLines[j].length; k++) {
					if (y>=height)
						break searchForDrawable;
					
					//Skip old lines
					if (scrollOffset<=linesDrawed) {
						g.drawString(wrappedLines[j][k], 0, y, Graphics.TOP|Graphics.LEFT);
						y += lineHeight;
					}
					
					linesDrawed++;
				}
			}
		
		if (scrollOffset>0 && upArrow!=null) {
			// paint the up arrow in the top right corner
			g.setClip(0, yStart, width, height);
			g.drawImage(upArrow, width-4, yStart+4, Graphics.TOP | Graphics.RIGHT);
		}
		
		// moreBelow is set only when the drawn text reached the bottom edge, meaning more lines may
		// follow. keyPressed needs it before it will scroll down.
		moreBelow = false;
		if (y>=height) {
			moreBelow = true;
			if (downArrow!=null) {
				// paint the down arrow in the bottom right corner
				g.setClip(0, yStart, width, height);
				g.drawImage(downArrow, width-4, height-4, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
	}
	
    /**
     * Greedy word wrap. A line always takes its first word, even one longer than linesize, and
     * then adds words joined by single spaces while the length stays within linesize. For example,
     * with "ab", "cd", "efg" and linesize 5, the output is "ab cd" (5 chars) and then "efg". An
     * empty array gives an empty result.
     */
    private static String[] wrapLines(String[] wordArray, int linesize) {
    	Vector res = new Vector();
    	int i = 0;
    	while (i < wordArray.length) {
            String current = wordArray[i];
            i++;
            String currentTry = "";
            while (i<wordArray.length && (currentTry = current + " " + wordArray[i]).length() <= linesize) {
                current = currentTry;
                i++;
            }
            res.addElement(current);
    	}
    	String[] result = new String[res.size()];
    	for (int j = 0; j < result.length; j++) {
			result[j] = (String)res.elementAt(j);
		}
    	return result;
    }
    
    /**
     * Resets scrolling to the top but does not repaint.
     */
    public final void setMessage(String text) {
    	this.text = text;
    	scrollOffset = 0;
    }
    
	/**
	 * -2 and -1 are matched alongside the Canvas constants. Down scrolls only while moreBelow is
	 * set, and up stops at offset 0.
	 */
	public final void keyPressed(int keyCode) {
		switch (keyCode) {
		case -2: case Canvas.DOWN: case Canvas.KEY_NUM8:
			if (moreBelow) {
				scrollOffset++;
				repaint();
			}
			break;
		case -1: case Canvas.UP: case Canvas.KEY_NUM2:
			if (scrollOffset>0) {
				scrollOffset--;
				repaint();
			}
			break;
		default:
			break;
		}
	}
}
