/*
 * Draws single characters from a font sheet image. Each character maps to a cell index; the column
 * and row of that index give the image offset, and a clip limits drawing to the character's width.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One character range of a bitmap font: cells of cellW x cellH in a row-major grid.
 */
final class Glyph {
    final int height;
    private final Image img;
    private final int[] widths;
    private final int first;
    private final int last;
    private final int cellW;
    private final int cols;

    Glyph(Image img, int[] widths, int first, int last, int cellW, int cellH) {
        this.img = img;
        this.widths = widths;
        this.first = first;
        this.last = last;
        this.cellW = cellW;
        this.height = cellH;
        this.cols = img.getWidth() / cellW;
    }

    boolean contains(char c) {
        return c >= first && c <= last;
    }

    int width(char c) {
        return contains(c) ? widths[c - first] : 0;
    }

    void draw(Graphics g, int x, int y, char c) {
        if (!contains(c)) {
            return;
        }
        int k = c - first;
        g.clipRect(x, y, width(c), height);
        // For example, with first 32 and cols 16, 'A' gives k 33, which is column 1 and row 2, so
        // the sheet shifts one cell left and two rows up.
        g.drawImage(img, x - (k % cols) * cellW, y - (k / cols) * height, Graphics.TOP | Graphics.LEFT);
    }
}
