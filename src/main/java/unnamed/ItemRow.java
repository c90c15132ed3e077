/*
 * Models one display row of a text screen, holding an image, a text or both, and its height in
 * pixels.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ItemRow {
    public Image image = null;
    public String text = null;
    public int height = 0;

    public ItemRow(TextScreen parent, Image image, String text) {
        this.image = image;
        this.text = text;
        if (image != null) {
            this.height = image.getHeight() + 2;
        }

        // Text keeps at least MenuScreen.itemHeight + 2; a taller image row keeps its own height.
        if (text != null && MenuScreen.itemHeight > this.height) {
            this.height = MenuScreen.itemHeight + 2;
        }
    }
}
