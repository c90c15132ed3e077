/*
 * Lays out a menu screen's items as a scrolling text box. refresh measures the title, header image
 * and content width, and buildLines turns items into ItemRow lines: image items as single rows,
 * text wrapped by wrapItem. paint draws the box, title, header, the visible rows from topIndex, a
 * scroll bar when rows overflow, and the soft keys. Key and scroll-bar presses move topIndex, and
 * presses at the bottom corners run the soft-key commands. setItem and resetLayout drop the built
 * lines, and paint and onAction read lines, so refresh must run before them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public abstract class TextScreen extends MenuScreen {
    /**
     * Height left for rows below the title and header; set by refresh.
     */
    public int maxHeight;
    public int rightMargin;
    public int left;
    public int top;
    /**
     * Y of the first row below the title, computed from titleHeight whenever setBounds runs.
     */
    public int itemsY;
    public int contentWidth;
    public int headerHeight = 0;
    /**
     * Wrapped rows built from items; null until the first refresh and again after resetLayout or
     * setItem.
     */
    private Vector lines = null;
    public Image headerImage = null;
    /**
     * When set, paint fills the box interior with the highlight colour.
     */
    public boolean highlighted = false;
    /**
     * Number of items already turned into lines, so buildLines wraps only the items after them.
     */
    public int linesBuilt;
    /**
     * When set, rows are centred through Utils.absDiff instead of starting at left + 4.
     */
    public boolean centered;

    /**
     * Starts with a left margin of 5, top of 10 and right margin of 5; sizes that depend on fonts
     * and the header are set only by refresh.
     */
    public TextScreen(String message) {
        super(message);
        this.highlighted = false;
        this.setBounds(5, 10, 5);
        this.scrollOffset = this.top;
        this.itemsY = this.top + this.titleHeight;
        this.linesBuilt = 0;
        this.centered = false;
    }

    /**
     * Forces a full rewrap at the next refresh, since a replaced item can change rows already
     * built.
     */
    public final void setItem(int id, String string, Image image) {
        this.lines = null;
        this.linesBuilt = 0;
        super.setItem(id, string, image);
    }

    public final void resetLayout() {
        this.clearItems();
        this.lines = null;
        this.linesBuilt = 0;
    }

    /**
     * Replaces all content with one text item, which is wrapped at the next refresh.
     */
    public final void setMessage(String text) {
        this.resetLayout();
        this.addItem(text);
    }

    /**
     * Presses below the content area act as soft keys: the right edge runs rightCommand when there
     * is one, the left edge runs leftCommand, and presses between them do nothing.
     */
    public void onPointerPressed(int x, int y) {
        if (y > MenuScreen.screenHeight - this.bottomMargin) {
            if (x > MenuScreen.screenWidth - softKeys.frameWidth) {
                if (this.rightCommand == null) {
                    return;
                }

                this.handleCommand(this.rightCommand);
                return;
            }

            if (x < softKeys.frameWidth) {
                this.handleCommand(this.leftCommand);
                return;
            }
        } else if (x > screenWidth - rightInset) {
            // A press on the scroll bar moves the list to the matching position.
            int barOffset = 0;
            if (this.headerHeight > 0)
                barOffset = this.headerHeight + this.titleHeight + 5;

            // Inverts the thumb placement in paint: the track starts at top - 5, lowered past the
            // title and header when a header exists, and its length is boxHeight minus the
            // 15-pixel thumb. Example: top 10, no header, titleHeight 14, rowHeight 14, maxVisible
            // 8 and 20 lines give boxHeight 134, so y 72 gives (72 - 5) * 12 / 119 = 6.
            int visibleCount = (this.maxVisible < this.lines.size()) ? this.maxVisible : this.lines.size();

            int boxHeight = visibleCount * this.rowHeight + 10 + this.titleHeight + this.headerHeight - 2;

            this.topIndex = (y - (this.top - 5 + barOffset)) * (this.lines.size() - this.maxVisible)
                    / (boxHeight - barOffset - 15);
            // Clamped so the last page stays full and a list no longer than maxVisible stays at 0.
            if (this.topIndex > this.lines.size() - this.maxVisible)
                this.topIndex = this.lines.size() - this.maxVisible;
            if (this.topIndex < 0)
                this.topIndex = 0;
            GameLogic.canvas.repaint();
            return;
        }

    }

    /**
     * itemsY uses the titleHeight current at the time of this call.
     */
    public final void setBounds(int left, int top, int rightMargin) {
        this.left = left;
        this.top = top;
        this.itemsY = top + this.titleHeight;
        this.rightMargin = rightMargin;
    }

    /**
     * Refreshes at once because the header height changes maxHeight and where rows start.
     */
    public final void setHeaderImage(Image header) {
        this.headerImage = header;
        this.refresh();
    }

    /**
     * Appends lines for items from linesBuilt onward, first clearing lines when linesBuilt is 0.
     * contentWidth must already be set because wrapItem measures against it. Example: with 3 items
     * built and linesBuilt 3, a fourth item is the only one wrapped next time.
     */
    private void buildLines() {
        if (this.items == null)
            return;

        int index;
        int x;
        if (this.lines == null) {
            this.lines = new Vector();
        } else if (this.linesBuilt == 0) {
            this.lines.removeAllElements();
        }

        for (index = this.linesBuilt; index < this.items.size(); ++index) {
            x = this.left;
            // Type 1 items hold an Image and get a row of their own with empty text, sized by
            // ItemRow from the image height.
            if (this.getItemType(index) == 1) {
                ItemRow imageRow = new ItemRow(this, (Image) this.items.elementAt(index), "");
                this.lines.addElement(imageRow);
            } else if (this.lines.size() > 0) {
                ItemRow lastLine;
                if (((lastLine = (ItemRow) this.lines.lastElement()).image != null) && lastLine.text == "") {
                    this.wrapItem(index, x, null);
                } else {
                    this.wrapItem(index, x, null);
                }
            } else {
                this.wrapItem(index, x, null);
            }
        }

        this.linesBuilt = this.items.size();
    }

    /**
     * UP and DOWN scroll by one row; other actions only repaint. DOWN keeps topIndex at most lines
     * minus maxVisible (12 for 20 lines and 8 visible), or 0 when everything fits.
     */
    public void onAction(int action) {
        switch (action) {
            case Canvas.UP:
                --this.topIndex;
                if (this.topIndex < 0) {
                    this.topIndex = 0;
                }
                break;
            case Canvas.DOWN:
                this.topIndex++;
                if (this.topIndex + this.maxVisible > this.lines.size()) {
                    if (this.lines.size() > this.maxVisible) {
                        this.topIndex = this.lines.size() - this.maxVisible;
                    } else {
                        this.topIndex = 0;
                    }
                }
                break;
            default:
                break;
        }
        GameLogic.canvas.repaint();
    }

    /**
     * Order matters: contentWidth must be set before buildLines wraps, and maxVisible is derived
     * from maxHeight afterwards.
     */
    public void refresh() {
        if (this.title != null) {
            this.titleX = this.left + 1
                    + Utils.absDiff(titleFont.stringWidth(this.title), screenWidth - this.left - this.rightMargin);
        }
        this.titleHeight = title != null ? titleFontHeight + 4 : 0;
        this.headerHeight = this.headerImage != null ? this.headerImage.getHeight() + 2 : 0;
        this.rowHeight = itemHeight+2;
        this.bottomMargin = softKeys.frameHeight+1;
        this.contentWidth = MenuScreen.screenWidth - this.left - this.rightMargin;

        this.maxHeight = MenuScreen.screenHeight - this.top - this.bottomMargin - this.titleHeight - this.headerHeight;

        this.buildLines();

        // One row fewer than fits is shown: maxHeight 200 and rowHeight 14 give (200 - 14) / 14 =
        // 13 where 14 would fit.
        this.maxVisible = (this.maxHeight - this.rowHeight) / this.rowHeight;
        GameLogic.canvas.repaint();
    }

    // Splits the item's text into rows that fit the content width, breaking at newlines or at the last space.
    private void wrapItem(int id, int x, ItemRow line) {
        ItemRow previousLine = line;
        // A given line is reused for the first row, but buildLines always passes null, so each row
        // is a new ItemRow. An empty text adds no rows.
        int maxLength = this.contentWidth - x;
        int startIndex = 0;
        int wrappedLength = 0;
        int length = ((String) this.items.elementAt(id)).length();
        String chunk = null;

        while (startIndex < length) {
            chunk = ((String) this.items.elementAt(id)).substring(wrappedLength, startIndex);

            int lineWidth = 0;
            // Advances while the width so far is within maxLength, so the chunk ends one character
            // past the fit. Example: with 6-pixel characters and maxLength 30, "ab cd ef" stops
            // with startIndex 6 and chunk "ab cd ".
            while (startIndex < length && lineWidth <= maxLength) {
                int charWidth = textFont.charWidth(((String) this.items.elementAt(id)).charAt(startIndex++));
                lineWidth += charWidth;
            }

            chunk = ((String) this.items.elementAt(id)).substring(wrappedLength, startIndex);
            int lineStart = wrappedLength;
            int newline;
            String lineText;
            // A newline in the chunk ends the row there and is skipped; a newline as the last
            // character adds no empty row after it.
            if ((newline = chunk.indexOf("\n")) > -1) {
                wrappedLength = newline + lineStart;
                lineText = ((String) this.items.elementAt(id)).substring(lineStart, wrappedLength);
                if (previousLine == null) {
                    previousLine = new ItemRow(this, null, lineText);
                } else {
                    previousLine.text = lineText;
                }

                // contains keeps a passed-in row from being added twice.
                if (!this.lines.contains(previousLine)) {
                    this.lines.addElement(previousLine);
                }

                previousLine = null;
                wrappedLength++;
                startIndex = wrappedLength;
            } else {
                // Backs up to just after the last space, keeping the space at the row's end; when
                // the chunk reaches the end of the text the rest is taken whole. In the example
                // the row is "ab cd " and the next pass gives "ef".
                int lineEnd = startIndex;
                while (true) {
                    String lastChar = ((String) this.items.elementAt(id)).substring(startIndex - 1, startIndex);
                    if (startIndex <= lineStart + 1 || startIndex >= ((String) this.items.elementAt(id)).length()
                            || lastChar.equals(" ")) {
                        break;
                    }
                    startIndex--;
                }
                // a word wider than the line is cut where the line is full
                if (startIndex <= lineStart + 1)
                    startIndex = Math.max(lineEnd - 1, lineStart + 1);

                lineText = ((String) this.items.elementAt(id)).substring(lineStart, startIndex);
                if (previousLine == null) {
                    previousLine = new ItemRow(this, null, lineText);
                } else {
                    previousLine.text = lineText;
                }

                if (!this.lines.contains(previousLine)) {
                    this.lines.addElement(previousLine);
                }

                previousLine = null;
                wrappedLength = startIndex;
            }
        }

    }

    /**
     * With a buffer the frame is drawn off screen and copied in one drawImage at the end; lines
     * must have been built by refresh.
     */
    public void paint(Graphics graphics) {
        Graphics screenGraphics = null;
        if (buffer != null) {
            screenGraphics = graphics;
            graphics = buffer.getGraphics();
        }


        if (CanvasScreen.background != null) {
            graphics.drawImage(CanvasScreen.background, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.setColor(11295539);
            graphics.fillRect(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
        }

        int textY = this.itemsY;

        // The box is sized to the rows shown, not to the screen: 8 visible rows of 14 with
        // titleHeight 14 and no header give 8 * 14 + 10 + 14 - 2 = 134.
        int visibleCount = (maxVisible < lines.size()) ? maxVisible : lines.size();
        int boxHeight = visibleCount * rowHeight + 10 + this.titleHeight + this.headerHeight - 2;
        int boxWidth = screenWidth - this.left - this.rightMargin;
        graphics.setColor(11295539);
        graphics.fillRect(this.left, this.top - 5, boxWidth, boxHeight);
        graphics.setColor(14513920);
        graphics.drawRect(this.left, this.top - 5, boxWidth, boxHeight);
        if (this.highlighted) {
            graphics.setColor(2189231);
            graphics.fillRect(this.left + 1, this.top - 5 + 1, boxWidth - 1, boxHeight - 1);
        }

        // A ConfirmScreen gets a second, inner border in whichever colour was set last.
        if (this instanceof ConfirmScreen) {
            graphics.drawRect(this.left + 1, this.top - 5 + 1, boxWidth - 2, boxHeight - 2);
        }

        if (this.title != null) {
            titleFont.drawString(graphics, this.titleX,
                    this.top, this.title);
        }

        FontRenderer.highlight = false;
        if (this.headerImage != null) {
            int imageX = this.left
                    + Utils.absDiff(this.headerImage.getWidth(), screenWidth - this.left - this.rightMargin);
            graphics.drawImage(this.headerImage, imageX, this.itemsY, Graphics.TOP | Graphics.LEFT);
            textY += this.headerHeight;
        }


        for (int row = 0; row < visibleCount; ++row) {
            ItemRow line = (ItemRow) this.lines.elementAt(row + this.topIndex);
            int textX;
            if(centered){
                textX = this.left
                        + Utils.absDiff(textFont.stringWidth(line.text),
                        screenWidth - this.left
                                - this.rightMargin + 4);
            }else{
                textX = this.left
                        + 4;
            }

            if (line.text != null)
                textFont.drawString(graphics, textX,
                        textY, line.text);

            // Rows advance by their own height, so an image row takes its image height plus 2
            // rather than rowHeight.
            textY += line.height;
        }

        FontRenderer.highlight = false;
        // The scroll bar appears only when rows overflow, and the 15-pixel thumb travels the track
        // minus 15, the mapping onPointerPressed inverts. In the example, topIndex 6 of 12 puts it
        // at 6 * 119 / 12 + 5 = 64.
        if (this.lines.size() - this.maxVisible > 0) {
            int height = 0;
            if (this.headerHeight > 0)
                height = this.headerHeight + this.titleHeight + 5;

            this.scrollOffset = this.topIndex * (boxHeight - height - 15) / (this.lines.size() - this.maxVisible)
                    + this.top - 5 + height;


            graphics.setColor(14513920);
            graphics.fillRect(screenWidth - rightInset, this.top - 5 + height, rightInset, boxHeight - height);
            graphics.setColor(2189231);
            graphics.fillRect(screenWidth - rightInset, this.scrollOffset, rightInset, 15);
        }

        if (this.leftCommand != null) {
            softKeys.setFrame(leftCommandIndex);
            softKeys.draw(graphics, leftKeyX, softKeyY);
        }

        if (this.rightCommand != null) {
            softKeys.setFrame(rightCommandIndex);
            softKeys.draw(graphics, rightKeyX, softKeyY);
        }

        if (screenGraphics != null) {
            screenGraphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * A null command is treated as List.SELECT_COMMAND before it reaches handleCommand.
     */
    public final void onCommand(Command command) {
        if (command == null) {
            command = List.SELECT_COMMAND;
        }

        this.handleCommand(command);
    }

}
