/*
 * Abstract table screen: each entry in items is a string whose columns are separated by '|', drawn
 * over one frame of resources per row. columnWidths holds column start offsets from textX, with
 * the final entry closing the last column, so lastColumn columns are drawn; column type 0 centres
 * its text and any other type starts it at the left edge. refresh derives the visible row count
 * from screen metrics, onAction keeps topIndex in range, and paint draws the panel, rows, a scroll
 * bar and soft keys, through buffer when one exists.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class ScrollableList extends TextScreen implements Constants
{
    private int[] columnTypes;
    private int[] columnWidths;
    private int padding;
    private int textX;
    private int lastColumn;
    private AnimatedImage resources;

    /**
     * Order matters: rowHeight and lastColumn come from the arguments first, setBounds fixes left
     * and rightMargin before textX uses them, and setTitle runs refresh, which sets titleHeight
     * before itemsY uses it.
     */
    public ScrollableList(String title, AnimatedImage resources, int[] columnWidths, int[] types)
    {
        super(null);
        this.resources = resources;
        rowHeight = this.resources.frameHeight - 1;
        this.columnWidths = columnWidths;
        lastColumn = columnWidths.length - 1;
        columnTypes = types;
        setBounds(5, 20, 5);

        padding = 2;
        textX = left + Utils.absDiff(this.resources.frameWidth, MenuScreen.screenWidth - left - rightMargin);
        setTitle(title);
        itemsY = top + titleHeight;
    }

    public final void setTitle(final String title)
    {
        if(title != null)
        {
            this.title = title;
            refresh();
        }
    }

    /**
     * maxVisible leaves one row's height unused: with maxHeight 200 and rowHeight 20 it is (200 -
     * 20) / 20 = 9 rows.
     */
    public final void refresh()
    {
        if(title != null)
        {
            titleX = Utils.absDiff(MenuScreen.screenWidth, MenuScreen.titleFont.stringWidth(title));
            titleHeight = MenuScreen.titleFontHeight + 4;
        }
        else
        {
            titleHeight = 0;
        }
        bottomMargin = MenuScreen.softKeys.frameHeight + 1;

        contentWidth = MenuScreen.screenWidth - left - rightMargin;
        maxHeight = MenuScreen.screenHeight - top - bottomMargin - titleHeight;
        maxVisible = (maxHeight - rowHeight)/rowHeight;
        GameLogic.canvas.repaint();
    }

    public final void onAction(final int action)
    {
        switch(action)
        {
            case Canvas.UP:
            {
                topIndex--;
                if(topIndex < 0)
                {
                    topIndex = 0;
                }
                break;
            }

            case Canvas.DOWN:
            {
                topIndex++;
                // Clamps so the last page stays full: 12 items with maxVisible 9 stop topIndex at
                // 3, and 5 items keep it at 0.
                if((topIndex + maxVisible) > items.size())
                {
                    topIndex = (items.size() > maxVisible ? (items.size() - maxVisible) : 0);
                }
                break;
            }

            default:
            {
                break;
            }
        }
        GameLogic.canvas.repaint();
    }

    public final void paint(Graphics g)
    {
        Graphics out = null;
        int h = 0;
        int offset = 0;
        // With an off-screen buffer, drawing goes to its graphics and is copied to the real target
        // at the end.
        if(buffer != null)
        {
            out = g;
            g = buffer.getGraphics();
        }
        if(CanvasScreen.background != null)
        {
            g.drawImage(CanvasScreen.background, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            g.setColor(0xAC5B33);
            g.fillRect(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
        }
        int y = itemsY;

        final int numberWithMargin = 10;
        final int visible = maxVisible < items.size() ? maxVisible : items.size();
        // Panel height is the visible rows plus 10 pixels and the title; the scroll track below
        // reuses it.
        h = visible * rowHeight + numberWithMargin + titleHeight;
        final int w = MenuScreen.screenWidth - left - rightMargin;
        // background
        g.setColor(0xAC5B33);
        g.fillRect(left, top - 5, w, h);
        // border
        g.setColor(0xDD7700);
        g.drawRect(left, top - 5, w, h);
        //title
        if(title != null)
        {
            MenuScreen.titleFont.drawString(g, titleX, top, title);
        }

        FontRenderer.highlight = false;
        for (int i = 0; i < visible; i++)
        {
            resources.draw(g, textX, y);

            // columns are separated by '|'
            String txt = (String)items.elementAt(i + topIndex);
            for(int col = 0, offs = 0; col < lastColumn; col++)
            {
                int leftX = columnWidths[col] + textX + padding;
                // Column width less padding on both sides: with columnWidths {0, 40, 100} and
                // padding 2, column 1 starts at textX + 42 and is 56 wide.
                int rightMargin = columnWidths[col+1] - columnWidths[col] - (padding<<1);

                int pos = txt.indexOf(124, offs);
                if (pos == -1)
                {
                    pos = txt.length();
                }
                String column = txt.substring(offs, pos);
                switch (columnTypes[col])
                {
                    case 0:
                    {
                        leftX = textX + columnWidths[col] + padding +
                                Utils.absDiff(MenuScreen.textFont.stringWidth(column), rightMargin);
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                MenuScreen.textFont.drawString(g, leftX,
                                                              y + 2 +
                                                              Utils.absDiff(rowHeight, MenuScreen.textFont.stringHeight(column)),
                                                              column);
                offs = pos + 1;
            }
            y += rowHeight;
        }
        FontRenderer.highlight = false;

        final int scrollHeight = 15;
        final int scrollX = MenuScreen.screenWidth - 12;
        final int scrollWidth = 12;
        if(items.size() - maxVisible > 0 )
        {
            // Maps topIndex onto the track so the thumb reaches its end on the last page: with h
            // 200, 12 items, maxVisible 9 and topIndex 3, offset is 3 * 185 / 3 = 185, and the
            // 15-pixel thumb ends at the track's bottom.
            offset = topIndex * (h-scrollHeight)/
                               (items.size() - maxVisible);
            scrollOffset = offset + (top - 5);
            g.setColor(0xDD7700);
            g.fillRect(scrollX, top-5, scrollWidth, h);
            g.setColor(0x2167AF);
            g.fillRect(scrollX, offset + (top - 5), scrollWidth, scrollHeight);
        }
        //commands
        if(leftCommand != null)
        {
            MenuScreen.softKeys.setFrame(leftCommandIndex);
            MenuScreen.softKeys.draw(g, MenuScreen.leftKeyX, MenuScreen.softKeyY);
        }
        if(rightCommand != null)
        {
            MenuScreen.softKeys.setFrame(rightCommandIndex);
            MenuScreen.softKeys.draw(g, MenuScreen.rightKeyX, MenuScreen.softKeyY);
        }
        if(out != null)
        {
            out.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }
}
