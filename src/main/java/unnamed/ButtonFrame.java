/*
 * Paints an ornamental button: a shaded background, eight rows of chosen grey pixels that form
 * rounded corners and a top border mirrored left to right, and a fixed label. paint first prints
 * the heights of four system fonts to standard output. It then fills from the shade table,
 * overwrites rows 1 to 8 pixel by pixel and finally draws the text, so each later step covers the
 * earlier ones. Rows below the shade table are not filled; each such pixel only prints a message.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * an ornamental button frame
 */
public final class ButtonFrame extends AbstractItem {

    /**
     * Each row gives colours for columns 0 to 6, and columns further right reuse the last entry;
     * the number of rows decides how many top rows the fill loop shades.
     */
    public int[][] shades =
           new int[][] {
            { 0xffffff, 0xf9f9f9, 0xf6f6f6, 0xf2f2f2, 0xededed, 0xe9e9e9, 0xe6e6e6 },
            { 0xffffff, 0xf9f9f9, 0xf6f6f6, 0xf2f2f2, 0xededed, 0xe9e9e9, 0xe6e6e6 }
    };

    public ButtonFrame(String parName, int parY, int parW, int parH) {
        super(parName, 0x0E, parY, parW, parH);
    }


    public final void paint(Graphics g, int w, int h) {
        // These four lookups only print font heights; df is never used for drawing.
        Font df = Font.getDefaultFont();
        System.out.println(df.getHeight());
        df = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        System.out.println(df.getHeight());
        df = Font.getFont(0, 0, 0);
        System.out.println(df.getHeight());
        df = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        System.out.println(df.getHeight());

// rows taken from the shade table
for (int x = 0; x < w; ++x) {
  // Only y values below the number of shade rows get a colour, so with two rows only y 0 and 1 are
  // painted here.
  int ilen = this.shades.length;
  for (int y = 0; y < h; ++y) {
    if (y >= ilen) { System.out.println("want to draw middle"); }
    else {
    // The column index is clamped: at x = 10 it is min(10, 6) = 6, which gives 0xe6e6e6.
    g.setColor(this.shades[y][Math.min(x, this.shades[y].length - 1)]);
    // In MIDP, drawRect with width and height 1 outlines a 2 by 2 pixel square.
    g.drawRect(x, y, 1, 1);
    }
  }
}

// row 1: corners and the border between them
g.setColor(0xe7e7e7);
// Columns 0 to 5 hold the left corner, a span starting at column 6 holds the middle, and columns w
// - 5 to w repeat the left colours in reverse, so each row is symmetric.
g.drawRect(0, 1, 1, 1);
g.setColor(0xe6e6e6);
g.drawRect(1, 1, 1, 1);
g.setColor(0xd6d6d6);
g.drawRect(2, 1, 1, 1);
g.setColor(0x9d9d9d);
g.drawRect(3, 1, 1, 1);
g.setColor(0x7c7c7c);
g.drawRect(4, 1, 1, 1);
g.setColor(0x737373);
g.drawRect(5, 1, 1, 1);
g.setColor(0x737373);
// The middle span runs from x = 6 to x = w - 6, meeting the right corner at w - 5; with w = 40
// that is 6 to 34.
g.drawRect(6, 1, w-12, 1);
g.setColor(0x737373);
g.drawRect(w-5, 1, 1, 1);
g.setColor(0x7c7c7c);
g.drawRect(w-4, 1, 1, 1);
g.setColor(0x9d9d9d);
g.drawRect(w-3, 1, 1, 1);
g.setColor(0xd6d6d6);
g.drawRect(w-2, 1, 1, 1);
g.setColor(0xe6e6e6);
g.drawRect(w-1, 1, 1, 1);
g.setColor(0xe7e7e7);
g.drawRect(w, 1, 1, 1);

// row 2
g.setColor(0xeeeeee);
g.drawRect(0, 2, 1, 1);
g.setColor(0xe1e1e1);
g.drawRect(1, 2, 1, 1);
g.setColor(0x919191);
g.drawRect(2, 2, 1, 1);
g.setColor(0x919191);
g.drawRect(3, 2, 1, 1);
g.setColor(0xdcdcdc);
g.drawRect(4, 2, 1, 1);
g.setColor(0xf5f5f5);
g.drawRect(5, 2, 1, 1);
g.setColor(0xfcfcfc);
g.drawRect(6, 2, w-12, 1);
g.setColor(0xf5f5f5);
g.drawRect(w-5, 2, 1, 1);
g.setColor(0xdcdcdc);
g.drawRect(w-4, 2, 1, 1);
g.setColor(0x919191);
g.drawRect(w-3, 2, 1, 1);
g.setColor(0x919191);
g.drawRect(w-2, 2, 1, 1);
g.setColor(0xe1e1e1);
g.drawRect(w-1, 2, 1, 1);
g.setColor(0xeeeeee);
g.drawRect(w, 2, 1, 1);

// row 3
g.setColor(0xdadada);
g.drawRect(0, 3, 1, 1);
g.setColor(0x9d9d9d);
g.drawRect(1, 3, 1, 1);
g.setColor(0x848484);
g.drawRect(2, 3, 1, 1);
g.setColor(0xd3d3d3);
g.drawRect(3, 3, 1, 1);
g.setColor(0xf4f4f4);
g.drawRect(4, 3, 1, 1);
g.setColor(0xf7f7f7);
g.drawRect(5, 3, 1, 1);
g.setColor(0xf8f8f8);
g.drawRect(6, 3, w-12, 1);
g.setColor(0xf7f7f7);
g.drawRect(w-5, 3, 1, 1);
g.setColor(0xf4f4f4);
g.drawRect(w-4, 3, 1, 1);
g.setColor(0xd3d3d3);
g.drawRect(w-3, 3, 1, 1);
g.setColor(0x848484);
g.drawRect(w-2, 3, 1, 1);
g.setColor(0x9d9d9d);
g.drawRect(w-1, 3, 1, 1);
g.setColor(0xdadada);
g.drawRect(w, 3, 1, 1);

// row 4
g.setColor(0xb5b5b5);
g.drawRect(0, 4, 1, 1);
g.setColor(0x7c7c7c);
g.drawRect(1, 4, 1, 1);
g.setColor(0xa9a9a9);
g.drawRect(2, 4, 1, 1);
g.setColor(0xe6e6e6);
g.drawRect(3, 4, 1, 1);
g.setColor(0xc2c2c2);
g.drawRect(4, 4, 1, 1);
g.setColor(0xf3f3f3);
g.drawRect(5, 4, 1, 1);
g.setColor(0xf8f8f8);
g.drawRect(6, 4, w-12, 1);
g.setColor(0xf3f3f3);
g.drawRect(w-5, 4, 1, 1);
g.setColor(0xc2c2c2);
g.drawRect(w-4, 4, 1, 1);
g.setColor(0xe6e6e6);
g.drawRect(w-3, 4, 1, 1);
g.setColor(0xa9a9a9);
g.drawRect(w-2, 4, 1, 1);
g.setColor(0x7c7c7c);
g.drawRect(w-1, 4, 1, 1);
g.setColor(0xb5b5b5);
g.drawRect(w, 4, 1, 1);

// row 5
g.setColor(0x757575);
g.drawRect(0, 5, 1, 1);
g.setColor(0x828282);
g.drawRect(1, 5, 1, 1);
g.setColor(0xc9c9c9);
g.drawRect(2, 5, 1, 1);
g.setColor(0xe8e8e8);
g.drawRect(3, 5, 1, 1);
g.setColor(0xf1f1f1);
g.drawRect(4, 5, 1, 1);
g.setColor(0xf3f3f3);
g.drawRect(5, 5, 1, 1);
g.setColor(0xf8f8f8);
g.drawRect(6, 5, w-12, 1);
g.setColor(0xf3f3f3);
g.drawRect(w-5, 5, 1, 1);
g.setColor(0xf1f1f1);
g.drawRect(w-4, 5, 1, 1);
g.setColor(0xe8e8e8);
g.drawRect(w-3, 5, 1, 1);
g.setColor(0xc9c9c9);
g.drawRect(w-2, 5, 1, 1);
g.setColor(0x828282);
g.drawRect(w-1, 5, 1, 1);
g.setColor(0x757575);
g.drawRect(w, 5, 1, 1);

// row 6
g.setColor(0x6a6a6a);
// Rows 6, 7 and 8 use identical colours, so the side edges continue straight down.
g.drawRect(0, 6, 1, 1);
g.setColor(0x878787);
g.drawRect(1, 6, 1, 1);
g.setColor(0xcccccc);
g.drawRect(2, 6, 1, 1);
g.setColor(0xe8e8e8);
g.drawRect(3, 6, 1, 1);
g.setColor(0xefefef);
g.drawRect(4, 6, 1, 1);
g.setColor(0xf2f2f2);
g.drawRect(5, 6, 1, 1);
g.setColor(0xf1f1f1);
g.drawRect(6, 6, w-12, 1);
g.setColor(0xf2f2f2);
g.drawRect(w-5, 6, 1, 1);
g.setColor(0xefefef);
g.drawRect(w-4, 6, 1, 1);
g.setColor(0xe8e8e8);
g.drawRect(w-3, 6, 1, 1);
g.setColor(0xcccccc);
g.drawRect(w-2, 6, 1, 1);
g.setColor(0x878787);
g.drawRect(w-1, 6, 1, 1);
g.setColor(0x6a6a6a);
g.drawRect(w, 6, 1, 1);

// row 7
g.setColor(0x6a6a6a);
g.drawRect(0, 7, 1, 1);
g.setColor(0x878787);
g.drawRect(1, 7, 1, 1);
g.setColor(0xcccccc);
g.drawRect(2, 7, 1, 1);
g.setColor(0xe8e8e8);
g.drawRect(3, 7, 1, 1);
g.setColor(0xefefef);
g.drawRect(4, 7, 1, 1);
g.setColor(0xf2f2f2);
g.drawRect(5, 7, 1, 1);
g.setColor(0xf1f1f1);
g.drawRect(6, 7, w-12, 1);
g.setColor(0xf2f2f2);
g.drawRect(w-5, 7, 1, 1);
g.setColor(0xefefef);
g.drawRect(w-4, 7, 1, 1);
g.setColor(0xe8e8e8);
g.drawRect(w-3, 7, 1, 1);
g.setColor(0xcccccc);
g.drawRect(w-2, 7, 1, 1);
g.setColor(0x878787);
g.drawRect(w-1, 7, 1, 1);
g.setColor(0x6a6a6a);
g.drawRect(w, 7, 1, 1);

// row 8
g.setColor(0x6a6a6a);
g.drawRect(0, 8, 1, 1);
g.setColor(0x878787);
g.drawRect(1, 8, 1, 1);
g.setColor(0xcccccc);
g.drawRect(2, 8, 1, 1);
g.setColor(0xe8e8e8);
g.drawRect(3, 8, 1, 1);
g.setColor(0xefefef);
g.drawRect(4, 8, 1, 1);
g.setColor(0xf2f2f2);
g.drawRect(5, 8, 1, 1);
g.setColor(0xf1f1f1);
g.drawRect(6, 8, w-12, 1);
g.setColor(0xf2f2f2);
g.drawRect(w-5, 8, 1, 1);
g.setColor(0xefefef);
g.drawRect(w-4, 8, 1, 1);
g.setColor(0xe8e8e8);
g.drawRect(w-3, 8, 1, 1);
g.setColor(0xcccccc);
g.drawRect(w-2, 8, 1, 1);
g.setColor(0x878787);
g.drawRect(w-1, 8, 1, 1);
g.setColor(0x6a6a6a);
g.drawRect(w, 8, 1, 1);

// text on top:
g.setColor(0x000000);
// The label font is small, plain and proportional, and it is fetched again on each paint.
g.setFont(
    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL)
);
// The label text and its position (x 10, baseline at y 10) are fixed; parName does not feed into
// them.
g.drawString("Button #1", 10, 10, Graphics.BASELINE | Graphics.LEFT);

    }

}//class ButtonFrame
