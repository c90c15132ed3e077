/*
 * Draws and measures text using up to four Glyph fonts. For each character it picks the first
 * added font that contains it, and falls back to the first font if none does. Width queries and
 * drawString share that lookup. Drawing also keeps currentFont, so a run of characters from one
 * font skips the search. drawString reads inline markers: '$' starts a highlighted span and '^'
 * ends it. At least one font must be added before any measuring or drawing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final public class FontRenderer
{
    /**
     * Static, so a span opened with '$' stays highlighted in later drawString calls until a '^' is
     * drawn.
     */
    public static boolean highlight = false;
    // Maximum number of fonts
    private static final int FONTS_COUNT = 4;
    // Custom fonts
    private Glyph[] fonts = new Glyph[FONTS_COUNT];
    private int fontCount = 0;
    private Glyph currentFont = null;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    
    public final void addFont(Glyph font)
    {
        // Fonts past the fourth are ignored, and each accepted add resets the current font to the
        // first one.
        if(fontCount < FONTS_COUNT) {
            fonts[fontCount++] = font;
            currentFont = fonts[0];
        }
    }
    public final int charWidth(char chr)
    {
        return fonts[findFont(chr)].width(chr);
    }
    private int charHeight(char chr)
    {
        return fonts[findFont(chr)].height;
    }
    public final int baseHeight()
    {
        return fonts[0].height;
    }
    
    public final int stringWidth(String str)
    {
        int c = str.length();
        int w = 0;
        int i = 0;
        while(c-- > 0)
            w += charWidth(str.charAt(i++));
        return w;
    }
    
    public final int stringHeight(String string)
    {
        return charHeight(string.charAt(0));
    }
    /**
     * Example: with fonts A and B where only B has the character, this returns 1; if neither has
     * it, it returns 0, so unknown characters are measured with the first font.
     */
    private int findFont(char chr)
    {
        for(int i = 0; i < fontCount; i++) {
            if(fonts[i].contains(chr))
                return i;
        }
        return 0;
    }
    private void selectFont(char chr)
    {
        for(int i = 0; i < fontCount; i++) {
            if(fonts[i].contains(chr)) {
                currentFont = fonts[i];
                return;
            }
        }
        currentFont = fonts[0];
    }
    
    private void drawChar(Graphics g, int x, int y, char c)
    {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
        // switch to a font that has this character
        if(!currentFont.contains(c)) {
            selectFont(c);
        }
        //out of clip
        if( x > clipX + clipWidth || y > clipY + clipHeight ||
                x < clipX - currentFont.width(c) || y < clipY - currentFont.height ) {
            // Example: clip x 0, width 100, glyph width 8: x 101 is skipped, x -8 is drawn and x
            // -9 is skipped; the vertical test works the same way with font height.
            return;
        }
        // draw, then restore the clip area
        currentFont.draw(g, x, y, c);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    public final void drawString(Graphics g, int x, int y, String string)
    {
        char c;
        int l = string.length();
        int i = 0;
        
        while( i < l ) {
            // Markers are consumed here, so they take no width and are never drawn.
            if( ( c = string.charAt(i++) ) == '$' ) {
                highlight = true;
                continue;
            } else if( c == '^' ) {
                highlight = false;
                continue;
            }
            
            if(highlight) {
                g.setColor(0x2167AF);
                // The highlight box is filled before the glyph, one pixel taller than the font,
                // and its color stays set on g after the call.
                g.fillRect(x, y, charWidth(c), charHeight(c) + 1);
            }
            drawChar(g, x, y, c);
            x += charWidth(c);
        }
    }
}
