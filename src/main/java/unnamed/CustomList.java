/*
 * Abstract menu screen that draws a vertical list of text rows over a themed animated frame, with
 * a scrollbar and two soft keys. Rows live in the inherited items vector as private Item records,
 * each holding a label, x positions computed when the row is set up, a disabled flag and optional
 * data. Every add, insert or relabel calls refresh(), which recomputes row height, margins and how
 * many rows fit, then asks the canvas to repaint. Key presses go through onAction, which moves
 * selectedIndex and scrolls topIndex. Taps go through onPointerPressed, which can end in
 * onCommand; onCommand passes a command to the concrete screen's handleCommand. setTheme must run
 * before any row is created, because creating an Item dereferences theme, and refresh does nothing
 * while theme is null.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public abstract class CustomList extends MenuScreen
{
	/**
	 * Static, so one flag is shared by every list; paint draws the soft-key images only while it
	 * is true.
	 */
	private static boolean initialized = true;

	/**
	 * Top of the title; rows begin at startY + titleHeight. Change it through setStartY so that
	 * maxVisible is recomputed.
	 */
	public int startY;
	/**
	 * Index into items of the highlighted row; refresh clamps it to the last index, which gives -1
	 * on an empty list.
	 */
	public int selectedIndex;
	/**
	 * Shared by all lists: the vertical offset from a row's top to its label, computed in setTheme
	 * from the theme frame height and the item font's base height.
	 */
	public static int textOffset;
	/**
	 * Number of rows paint draws: the smaller of maxVisible and the item count, set by refresh.
	 * The scrollbar is drawn only when the item count exceeds it.
	 */
	private int visibleCount;

	/**
	 * Frame drawn behind each row; paint selects its state 0, 1 or 2 for a normal, selected or
	 * disabled row.
	 */
	public static AnimatedImage theme = null;

	private static class Item
	{
		public String label;
		public int iconX;
		public int textX;
		public boolean disabled = false;
		public Object data;

		public Item()
		{
			// iconX is fixed once from the screen width and the theme frame width, so existing
			// rows keep their position if setTheme is called again later.
			iconX = Utils.absDiff(screenWidth, theme.frameWidth);
		}
	}

	/**
	 * Sets the label and its x offset. textX is relative to iconX, because paint adds the two.
	 * Adding and relabelling both call this method, so textX always matches the current label.
	 */
	public static void initItem(String label, Item item)
	{
		item.label = label;
		int textWidth = itemFont.stringWidth(label);

		item.textX = 0;
		item.textX += Utils.absDiff(theme.frameWidth, textWidth);
	}

	/**
	 * Last command forwarded to handleCommand.
	 */
	private Command pendingCommand;
	/**
	 * Counts recursive steps in onAction while it skips disabled rows. With 3 rows all disabled,
	 * the recursion stops once skipped reaches 3, so the method cannot recurse forever.
	 */
	private int skipped;

	/**
	 * Создает пустую форму с указанным заголовком
	 */
	public CustomList(String title)
	{
		super(title);

		initialized = true;
		selectedIndex = 0;
		startY = 52;

		// Computes the layout for the empty list; this returns at once if no theme has been set.
		refresh();
	}

	/**
	 * Also sets textOffset, so itemFont must already be loaded when this is called.
	 */
	public static void setTheme(Image background, AnimatedImage newTheme)
	{
		CanvasScreen.background = background;
		theme = newTheme;

		textOffset = Utils.absDiff(theme.frameHeight, itemFont.baseHeight());
	}

	/**
	 * Does nothing if items is null and throws for an index outside 0..size-1. A marked row is
	 * passed over by the arrow keys, ignored on tap and drawn in theme state 2.
	 */
	public final void markItem(int index)
	{
		if (items == null)
			return;

		if (index < 0 || index > items.size() - 1)
			throw new IndexOutOfBoundsException("Index of item out of range: " + index);
		else
		{
			final Item item = (Item)items.elementAt(index);
			item.disabled = true;
			GameLogic.canvas.repaint();
		}
	}

	/**
	 * Compares labels with equals, so with duplicate labels the first match wins; returns -1 when
	 * items is null or nothing matches.
	 */
	public final int indexOfItem(String label)
	{
		if (items == null)
			return -1;

		for (int i = 0; i < items.size(); i++)
		{
			final Item item = (Item)items.elementAt(i);
			if (item.label.equals(label))
				return i;
		}

		return -1;
	}

	/**
	 * On an empty list setSelectedIndex rejects index 0 and the selection stays as it was, but
	 * topIndex is still reset.
	 */
	public final void resetSelection()
	{
		setSelectedIndex(0, true);
		topIndex = 0;
		GameLogic.canvas.repaint();
	}

	public static synchronized void repaintAll()
	{
		GameLogic.canvas.repaint();
	}

	/**
	 * Задает смещение по y к первому объекту по отношению к области отсчета
	 * формы.
	 */
	public final void setStartY(int Y)
	{
		startY = Y;
		refresh();
	}

	/**
	 * Задает отступ заголовка по оси X от левого края формы. Если параметр
	 * равен -1, отступ вычисляется по ширине заголовка так, чтобы он был
	 * по центру.
	 *
	 * @param offset Отступ.
	 */
	public final void setOffset(int offset)
	{
		// With -1 the x position is derived from the title width, so this must run after the title
		// is set; refresh then repaints.
		titleX = offset == -1 ? Utils.absDiff(screenWidth, titleFont.stringWidth(title)) : offset;
		refresh();
	}

	/**
	 * Добавляет новый элемент к форме.
	 *
	 * @param item Добавляемый элемент.
	 */
	public final void addItem(Object item)
	{
		// Only objects whose runtime class name contains "String" are added; anything else is
		// ignored without an error.
		if (item.getClass().getName().indexOf("String") >= 0)
		{
			final String label = (String)item;
			// The anonymous subclass runs the Item constructor first, which sets iconX, and then
			// its initializer sets the label and textX; initItem never touches iconX.
			final Item newItem = new Item()
			{{
				initItem((String)item, this);
			}};

			items.addElement(newItem);

			// Each add moves the selection and the scroll position back to the first row.
			selectedIndex = 0;
			topIndex = 0;
			refresh();
		}
	}

	/**
	 * Добавляет новый элемент к форме.
	 *
	 * @param label Надпись для добавляемого элемента.
	 * @param data Данные, связанные с элементом.
	 */
	public final void addLabel(final String stringPart, Object data)
	{
		// A null label is ignored; data may be null, and getItemData then returns null.
		if (stringPart != null)
		{
			final Item newItem = new Item()
			{{
				initItem(stringPart, this);
			}};

			newItem.data = data;

			items.addElement(newItem);

			selectedIndex = 0;
			topIndex = 0;
			refresh();
		}
	}

	/**
	 * Добавляет новый элемент к форме.
	 *
	 * @param stringPart Надпись для добавляемого элемента.
	 * @param imagePart Не используется.
	 */
	public final void appendItem(final String stringPart, int imagePart)
	{
		// Same as addLabel without data; imagePart is never read.
		if (stringPart != null)
		{
			final Item newItem = new Item()
			{{
				initItem(stringPart, this);
			}};

			items.addElement(newItem);

			selectedIndex = 0;
			topIndex = 0;
			refresh();
		}
	}

	/**
	 * Вставляет новый элемент к форме перед указанным индексом.
	 *
	 * @param index Индекс для вставки.
	 * @param stringPart Надпись для добавляемого элемента.
	 */
	public final void insertItem(int index, final String stringPart)
	{
		// index may equal size(), which appends. Unlike the add methods, this one does not reset
		// the selection, so selectedIndex may now point to a different row.
		if (index < 0 || index > items.size() || stringPart == null)
			return;

		final Item newItem = new Item()
		{{
			initItem(stringPart, this);
		}};

		items.insertElementAt(newItem, index);

		refresh();
	}

	/**
	 * Заменяет надпись элемента формы с указанным индексом.
	 *
	 * @param index Индекс замещаемого элемента.
	 * @param stringPart Надпись для элемента.
	 * @param imagePart Не используется.
	 */
	public final void setItem(int index, String stringPart, Image imagePart)
	{
		if (index < 0 || index >= items.size() || stringPart == null)
			return;

		Item item = (Item)items.elementAt(index);
		// Only the label and textX change; iconX, the disabled flag and data are kept.
		initItem(stringPart, item);

		refresh();
	}

	public final void clearItemsNoRefresh()
	{
		// No refresh is done, so visibleCount and selectedIndex keep their old values until
		// refresh runs; paint's row loop is skipped while the list is empty.
		items.removeAllElements();
	}

	public final void onPointerPressed(int x, int y)
	{
		boolean outsideList = false;
		boolean outsideCommands = false;

		// The list area runs from startY + titleHeight down by as many rows as are shown, which is
		// the smaller of maxVisible and the item count.
		if (y < startY + titleHeight
			|| y > startY + titleHeight + ((maxVisible < items.size() ? maxVisible : items.size())
			* rowHeight))
			outsideList = true;
		// outsideCommands is true above the bottom strip or, inside it, between the two
		// soft-key-wide zones at the left and right edges.
		if (y < screenHeight - bottomMargin || (x > softKeys.frameWidth
			&& x < screenWidth - softKeys.frameWidth))
			outsideCommands = true;

		if (!outsideList || !outsideCommands)
		{
			if (!outsideList)
			{
				if (x < screenWidth - rightInset)
				{
					// Example: startY 52, titleHeight 21, rowHeight 40, topIndex 2 and a tap at y
					// 120 give (120-73)/40 = 1, plus 2, which is row 3.
					int tappedIndex = (y - startY - titleHeight) / rowHeight + topIndex;
					if (((Item)items.elementAt(tappedIndex)).disabled)
						return;

					// Tapping the row that is already selected activates it; the first tap on any
					// other row only selects it.
					if (tappedIndex == selectedIndex)
						onCommand(null);
					else
					{
						selectedIndex = tappedIndex;
						GameLogic.canvas.repaint();
					}
				}
			}
			if (x > screenWidth - rightInset)
			{
				// Track length, computed the same way as len in paint but from visibleCount; 15 is
				// the thumb height.
				int barHeight = (visibleCount < items.size() ? visibleCount : items.size()) * rowHeight
					+ 10 + titleHeight + 1 - bottomMargin;

				// Maps the tap position onto the scroll range. Example: startY 52, y 100, 20
				// items, maxVisible 5 and barHeight 200 give (100-47)*15/185 = 4.
				topIndex = ((y - (startY - (15 / 3))) * (items.size() - maxVisible))
					/ (barHeight - 15);
				// Clamps to 0..size-maxVisible so the window never scrolls past the last row.
				if (topIndex > items.size() - maxVisible)
					topIndex = items.size() - maxVisible;
				if (topIndex < 0)
					topIndex = 0;

				GameLogic.canvas.repaint();
			}
			else
			{
				if (y > screenHeight - bottomMargin)
				{
					// Taps in the bottom strip past the right soft key's zone send rightCommand;
					// all other taps there send leftCommand.
					onCommand((x > screenWidth - softKeys.frameWidth) ? rightCommand : leftCommand);
				}
			}
		}
	}

	public final int getItemType(int index)
	{
		return 0;
	}

	/**
	 * Returns the literal text "NULL" when items is null; an out-of-range index throws.
	 */
	public final String getItemText(int index)
	{
		if (items == null)
			return "NULL";

		if (index < 0 || index > items.size() - 1)
			throw new IndexOutOfBoundsException("Index of item out of range: " + index);
		else
		{
			Item item = (Item)items.elementAt(index);
			return item.label;
		}
	}

	/**
	 * An out-of-range index throws; rows created without addLabel return null.
	 */
	public final Object getItemData(int index)
	{
		if (index < 0 || index > items.size() - 1)
			throw new IndexOutOfBoundsException("Index of item out of range: " + index);
		else
		{
			Item item = (Item)items.elementAt(index);
			return item.data;
		}
	}

	public final int size()
	{
		return items.size();
	}

	/**
	 * Делает выбранным элемент, находящийся в указанной позиции.
	 *
	 * @param index Индекс элемента формы. Если значение отрицательно или
	 * превышает количество элементов в форме, выбор не меняется.
	 * @param status Если false, выбор не меняется.
	 */
	public final void setSelectedIndex(int index, boolean status)
	{
		// topIndex is left unchanged, so the new selection may lie outside the visible window.
		if (status && index >= 0 && index < items.size())
		{
			selectedIndex = index;
		}
	}

	/**
	 * UP on the first row wraps to the last row and scrolls so that it is the bottom visible row:
	 * with 10 rows and maxVisible 4 this gives selectedIndex 9 and topIndex 6. DOWN on the last
	 * row wraps to row 0. Moving up scrolls once the selection reaches topIndex, keeping one row
	 * of context above it. Moving down scrolls once selectedIndex - topIndex exceeds maxVisible -
	 * 2, except on the last row: with maxVisible 5 and topIndex 0, stepping to row 4 sets topIndex
	 * to 1.
	 */
	public final void onAction(int action)
	{
		switch (action)
		{
			case Canvas.UP:
				if (selectedIndex > 0)
				{
					selectedIndex--;
					if (selectedIndex < (topIndex + 1))
					{
						if (topIndex != 0)
						{
							topIndex--;
						}
					}
				}
				else
				{
					selectedIndex = items.size() - 1;
					topIndex = selectedIndex - (maxVisible - 1);
					if (topIndex < 0)
					{
						topIndex = 0;
					}
				}
				break;

			case Canvas.DOWN:
				if (selectedIndex < items.size() - 1)
				{
					selectedIndex++;
					if ((selectedIndex - topIndex) > (maxVisible - 2))
					{
						if (selectedIndex != items.size() - 1)
						{
							topIndex++;
						}
					}
				}
				else
				{
					selectedIndex = 0;
					topIndex = 0;
				}
				break;
		}
		// up and down skip a disabled item, once for each item at most
		if ((action == Canvas.UP || action == Canvas.DOWN) && ++skipped < items.size()
			&& ((Item)items.elementAt(selectedIndex)).disabled)
		{
			onAction(action);
		}
		skipped = 0;
		GameLogic.canvas.repaint();
	}

	/**
	 * A null comm comes from a tap on the selected row and becomes List.SELECT_COMMAND. Every
	 * command is dropped while the list is empty or the selected row is disabled, except BACK-type
	 * commands, so going back always works.
	 */
	public final void onCommand(Command comm)
	{
		// The isEmpty check guards elementAt; otherwise selectedIndex must be a valid index.
		final Item item = items.isEmpty() ? null : (Item)items.elementAt(selectedIndex);
		Command command;

		if (comm == null)
		{
			if (item == null || item.disabled)
				return;

			command = List.SELECT_COMMAND;
		}
		else
		{
			if ((item == null || item.disabled) && comm.getCommandType() != Command.BACK)
				return;

			command = comm;
		}

		pendingCommand = command;

		handleCommand(pendingCommand);
	}

	/**
	 * Пересчитывает высоту заголовка, высоту строк и количество видимых
	 * элементов списка.
	 */
	public final void refresh()
	{
		// Without a theme, nothing is computed and no repaint is requested.
		if (theme == null)
			return;

		titleHeight = (title != null) ? titleFontHeight + 1 : 0;

		// Rows are placed one pixel closer than the frame height, so adjacent frames share one
		// pixel line.
		rowHeight = theme.frameHeight - 1;
		bottomMargin = softKeys.frameHeight + 1;

		// Example: screenHeight 640, startY 52, titleHeight 21, bottomMargin 50 and rowHeight 40
		// give 477. That is 11 full rows, and the remainder of 37 adds a 12th, so maxVisible is
		// 12.
		int listHeight = screenHeight - startY - titleHeight - bottomMargin
			- rowHeight;

		maxVisible = (listHeight / rowHeight);
		maxVisible += (listHeight % rowHeight > 0) ? 1 : 0;
		visibleCount = (maxVisible < items.size() ? maxVisible : items.size());

		if (selectedIndex > items.size() - 1)
		{
			selectedIndex = items.size() - 1;
		}
		GameLogic.canvas.repaint();
	}

	/**
	 * Any exception is logged and not rethrown. If painting fails while the buffer is in use, the
	 * buffer is not copied to the screen for that frame.
	 */
	public final void paint(Graphics g)
	{
		try
		{
			Graphics screenGraphics = null;

			//рисует в промежуточный буфер, затем отрисовывает на целевой
			if (buffer != null)
			{
				// The real target is kept so the finished buffer can be copied to it at the end.
				screenGraphics = g;
				g = buffer.getGraphics();
			}
			if (CanvasScreen.background != null)
			{
				int imageWidth = CanvasScreen.background.getWidth();
				int imageHeight = CanvasScreen.background.getHeight();
				g.drawImage(CanvasScreen.background, Utils.absDiff(screenWidth, imageWidth),
					Utils.absDiff(screenHeight, imageHeight), Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				// Without a background image, the whole screen is filled with one solid colour.
				g.setColor(11295539);
				g.fillRect(0, 0, screenWidth, screenHeight);
			}

			//draw title
			if (title != null)
			{
				titleFont.drawString(g, titleX, startY, title);
			}

			if (items.size() > 0)
			{
				int strPosY = 0;
				for (int i = 0; i < visibleCount; i++)
				{
					if (i + topIndex < items.size())
					{
						Item item = (Item)items.elementAt(i + topIndex);

						g.setClip(0, 0, screenWidth, screenHeight);

						// 1 - выбран, 2 - недоступен, 0 - обычный
						theme.setState((i + topIndex == selectedIndex)
							? 1
							: (item.disabled ? 2 : 0));

						// strPosY stays 0, so row i is drawn at startY + titleHeight +
						// i*rowHeight.
						theme.draw(g, item.iconX, startY + titleHeight + (strPosY + (i * rowHeight)));

						if (i + topIndex == selectedIndex)
						{
							// The x offset is recomputed from the itemFont width, in the same way
							// initItem derives textX, and the label is then drawn with
							// selectedItemFont.
							int textWidth = itemFont.stringWidth(item.label);
							int textX = 0;
							textX += Utils.absDiff(theme.frameWidth, textWidth);

							selectedItemFont.drawString(g, item.iconX + textX, startY + titleHeight
								+ (strPosY + (i * rowHeight)) + textOffset, item.label);
						}
						else
						{
							itemFont.drawString(g, item.iconX + item.textX, startY + titleHeight
								+ (strPosY + (i * rowHeight)) + textOffset, item.label);
						}
					}
				}
			}

			//draw scrollbar
			if ((items.size() - visibleCount) > 0)
			{
				// Example: visibleCount 12, rowHeight 40, titleHeight 21 and bottomMargin 50 give
				// a track of 462 px starting at startY - 5. With 20 items and topIndex 8, the
				// thumb starts at 8*447/8 + 47 = 494, so its 15 px end exactly at the bottom of
				// the track.
				int len = visibleCount * rowHeight + 10 + titleHeight + 1 - bottomMargin;

				int startPos = (topIndex * (len - 15)) / (items.size() - visibleCount) + startY
					- (15 / 3);

				scrollOffset = startPos;
				g.setColor(14513920);
				g.fillRect(screenWidth - rightInset, startY - (15 / 3), rightInset, len);
				g.setColor(2189231);
				g.fillRect(screenWidth - rightInset, startPos, rightInset, 15);
			}

			if (initialized)
			{
				//draw left item
				if (leftCommand != null)
				{
					softKeys.setFrame(leftCommandIndex);
					softKeys.draw(g, leftKeyX, softKeyY);
				}
				if (rightCommand != null)
				{
					//draw right item
					softKeys.setFrame(rightCommandIndex);
					softKeys.draw(g, rightKeyX, softKeyY);
				}
			}

			if (scrolling)
			{
				softKeys.setFrame(scrollX);
				softKeys.draw(g, marginX, marginY);
			}

			//переносит содержимое промежуточного буфера на целевой
			if (screenGraphics != null)
			{
				screenGraphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			}

		}
		catch (Exception e)
		{
			// Logging replaces rethrowing, so one bad frame does not stop later repaints.
			DebugLog.addMessage("CustomList.paint() failed:\n" + e.toString());
		}
	}
}
