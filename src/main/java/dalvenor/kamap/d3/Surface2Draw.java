/*
 * Software pen plotter over a caller-supplied RGB byte array, three bytes per pixel in rows of
 * width w, indexed (w*y + x)*3. Pens 0 and 1 each have a colour and a square dot size. drawLine
 * and drawLineFlipStyle step along a line and stamp a drawDot at each step; the flip variant
 * alternates pens in runs whose counter carries over between calls.
 */
package dalvenor.kamap.d3;

import android.util.Log;

public class Surface2Draw {
	private int w;
    private int h;
    private int draw_border_x;
    private int draw_border_y;
    private byte[] pixels;
    private int[] penColorRGB; /* r,g,b, 0..1 , 3..5 */
    private int[] penSize;
    private int activePen = 1;
    /**
     * flipCounter and activePen persist across drawLineFlipStyle calls, so a dashed pattern
     * continues from the previous line instead of restarting.
     */
    private int flipCounter = 0;
    
    
    public Surface2Draw(byte[] pixelsFromFlatSurface2Draw, int w, int h, int draw_border_x, int draw_border_y) {
        this.w = w;
        this.h = h;
        this.draw_border_x = draw_border_x;
        this.draw_border_y = draw_border_y;
        pixels = pixelsFromFlatSurface2Draw;

        penSize = new int[2];
        penSize[0] = 1;
        penSize[1] = 1;
        penColorRGB = new int[6];
        penColorRGB[0] = 0;
        penColorRGB[1] = 0;
        penColorRGB[2] = 0;
        penColorRGB[3] = 0;
        penColorRGB[4] = 0;
        penColorRGB[5] = 0;


    }



    /**
     * Fills a square from -size to size-1 around (x,y), so size 1 covers x-1..x and y-1..y.
     * Square pixels outside w and h are skipped; the centre (x,y) itself must lie inside the buffer.
     */
    public void drawDot(int x, int y, int pen) {
        Log.i("METHODS","Surface2Draw->drawDot size 1 ");
        // Pens above 1 are clamped to 1; callers must pass a pen of 0 or above.
        if (pen > 1) {
            pen = 1;
        }
        // A size of 0 or below writes nothing: the centre write is skipped, and the square loop
        // from -size up to size is empty.
        if (penSize[pen] > 0) {
            pixels[((w*y*3)+x*3)+0] = (byte)penColorRGB[(pen*3)+0]; //R
            pixels[((w*y*3)+x*3)+1] = (byte)penColorRGB[(pen*3)+1]; //G
            pixels[((w*y*3)+x*3)+2] = (byte)penColorRGB[(pen*3)+2]; //B
        }
        Log.i("METHODS","Surface2Draw->drawDot size < 1 ");
        for(int i=-penSize[pen]; i<penSize[pen];i++) {
            for(int j=-penSize[pen]; j<penSize[pen];j++) {
                if (x+j < 0 || x+j >= w || y+i < 0 || y+i >= h) continue;

                pixels[((w*(y+i)*3)+((x+j)*3)+0)] = (byte)penColorRGB[(pen*3)+0]; //R
                pixels[((w*(y+i)*3)+((x+j)*3)+1)] = (byte)penColorRGB[(pen*3)+1]; //G
                pixels[((y+i)*w*3)+((x+j)*3)+2] = (byte)penColorRGB[(pen*3)+2]; //B

            }
        }

    }



    public void drawLine(int pen, int x1, int y1, int x2, int y2) {

        // Nothing is drawn unless both endpoints lie inside the w by h buffer.
        if ( x1 >= 0 && y1 >= 0 && x2 >= 0 && y2 >= 0 && x1 < w && y1 < h && x2 < w && y2 < h) {
            int dx = (x2 - x1);
            int dy = (y2 - y1) ;
            int step = 0 ;
            if ( Math.abs(dx) >= Math.abs(dy) ) {
                step = Math.abs(dx);

            }
            else {
                step = Math.abs(dy);
            }

            float xInc = dx / (float) step;
            float yInc = dy / (float) step;

            float x = x1;
            float y = y1;
            // DDA stepping skips the start point and draws the end point. For (0,0) to (4,2), step
            // is 4, the increments are 1 and 0.5, and the dots land at (1,0), (2,1), (3,1), (4,2).
            // Equal endpoints give a step of 0, so the loop never runs.
            for( int i = 0; i < step; i++) {
                y += yInc;
                x += xInc;
                drawDot((int) x, (int) y, pen);
            }
        }
    }

    public void drawLineFlipStyle(int pen1, int pen2, int flipStyle, int x1, int y1, int x2, int y2) {

        if ( x1 >= 0 && y1 >= 0 && x2 >= 0 && y2 >= 0 && x1 < w && y1 < h && x2 < w && y2 < h) {
            int dx = (x2 - x1);
            int dy = (y2 - y1);
            int step = 0 ;
            if ( Math.abs(dx) >= Math.abs(dy) ) {
                step = Math.abs(dx);

            }
            else {
                step = Math.abs(dy);
            }

            float xInc = dx / (float) step;
            float yInc = dy / (float) step;

            float x = x1;
            float y = y1;

            for( int i = 0; i < step; i++) {
                y += yInc;
                x += xInc;
                // switch between the two pens every flipStyle dots
                if ( flipCounter == 0 ) {
                    // With flipStyle 3, pen1 0, pen2 1, activePen 1 and the counter at 0, the
                    // first dot switches to pen 0. Three dots then use pen 0, and the next three
                    // use pen 1. If activePen matches neither pen, it is left unchanged.
                    flipCounter = flipStyle;

                    if ( activePen == pen1 ) {
                        activePen = pen2;
                    } else if ( activePen == pen2 ) {
                        activePen = pen1;
                    }

                }
                drawDot((int) x, (int) y, activePen);
                flipCounter--;
            }
    }
}

    public void setPenColor(int pen, int[] color) {
        if (pen > 1)
            pen = 1;
        // Only the first three entries of color are read. They are stored as ints and cut to bytes
        // when drawn, so 0..255 fills the byte range.
        penColorRGB[(pen*3)+0] = color[0];
        penColorRGB[(pen*3)+1] = color[1];
        penColorRGB[(pen*3)+2] = color[2];

    }

    public void setPenSize(int pen, int size) {
        if (pen > 1)
            pen = 1;
        penSize[pen] = size;
    }


}
