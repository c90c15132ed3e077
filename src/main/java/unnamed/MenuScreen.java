package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * base class for screens with a title, a list of items and two soft key commands
 */

public abstract class MenuScreen extends CanvasScreen {



    /** if true, then user is scrolling */
    public static boolean scrolling = false;

    /**
     * Key codes and screen size are defaults that init() replaces.
     */
    public static int softLeftKey = -6;

    public static int softRightKey = -7;

    public static int fireKey = -5;

    public static int screenWidth = 128;

    public static int screenHeight = 160;

    /**
     * Set only in init(), so they stay 0 until it runs.
     */
    public static int titleFontHeight;

    public static int itemHeight;

    public int leftCommandIndex, rightCommandIndex;

    public static int marginX = 4;

    public static int marginY = 4;

    public static int leftKeyX;

    public static int rightKeyX;

    public static int softKeyY;

    public static int scrollX;

    public int scrollOffset;

    public String title;

    public int titleHeight;

    public int rowHeight;

    /** height of the bottom area that ignores pointer drags */
    public int bottomMargin;

    public int titleX;

    public int topIndex;

    public int maxVisible;

    /** width of the area at the right edge that reacts to pointer drags */
    public static int rightInset;

    /** resources needed by menu screen */
    public static AnimatedImage softKeys = null;

    public static Display display = null;

    public static FontRenderer titleFont = null;
    public static FontRenderer itemFont = null;
    public static FontRenderer textFont = null;
    public static FontRenderer selectedItemFont = null;

    public Image buffer = null;

    /** contains menu entries */
    public Vector items;

    /** consists of left and right command */
    public Command leftCommand = null;
    public Command rightCommand = null;




    /** initializes common resources for all MenuScreen objects */
    public static void init(Display _display, AnimatedImage _softKeys, FontRenderer _titleFont, FontRenderer _itemFont, FontRenderer _textFont, FontRenderer _selectedItemFont, int _screenWidth, int _screenHeight, int _leftKeyX, int _rightKeyX, int _softKeyY, int _softLeft, int _softRight, int _fire, int _rightInset) {
        // Call before constructing any MenuScreen: the constructor sizes its buffer from
        // screenWidth and screenHeight.
        display = _display;
        softKeys = _softKeys;
        titleFont = _titleFont;
        itemFont = _itemFont;
        textFont = _textFont;
        selectedItemFont = _selectedItemFont;
        screenWidth = _screenWidth;
        screenHeight = _screenHeight;
        softLeftKey = _softLeft;
        softRightKey = _softRight;
        fireKey = _fire;
        // get item size from fonts
        titleFontHeight = titleFont.baseHeight();
        // Item rows use textFont's height, not itemFont's.
        itemHeight = textFont.baseHeight();
        leftKeyX = _leftKeyX;
        rightKeyX = _rightKeyX;
        softKeyY = _softKeyY;
        rightInset = _rightInset;
    } // end of init()



    /**
     * constructs menu object
     */
    public MenuScreen(String title) {
        super();
        items = new Vector();
        topIndex = 0;
        // if canvas does not have own off-screen buffer, then create new one
        if (!GameLogic.canvas.isDoubleBuffered()) {
        	// The buffer stays null when the canvas double-buffers, so drawing code must allow for
        	// both cases. Its size is fixed here; a later init() does not resize it.
        	buffer = Image.createImage(screenWidth, screenHeight);
        } // end of if
        // refresh() is abstract and runs before the subclass constructor body, so subclass fields
        // still hold their defaults at this point.
        setTitle(title);
    } // end of MenuScreen()



    /** message maps changes into menu events */
    public void onKeyPressed(int key) {
        // '*' shows debug information
        if (key == Canvas.KEY_STAR) {
            // DebugLog blocks until OK is chosen, so it gets its own thread to keep key events
            // flowing. The key is then still checked against the mappings below.
            Thread t = new Thread() {
                public final void run() {
                    new DebugLog(display, "\nfree memory = " + Runtime.getRuntime().freeMemory()
                    	+ "\ngameState = " + GameLogic.getState() + "\n userState = " + GameLogic.getSubState(), false);
                } // end of run()
            };
            t.start();
        }
        // Soft key and fire codes are compared first, so they win over the number-key and
        // game-action mappings.
        if (key == softLeftKey) {
            onCommand(leftCommand);
        } else
        if (key == softRightKey) {
            onCommand(rightCommand);
        } else
        if (key == fireKey) {
            // A null command means "select", for fire, '5' and the FIRE game action.
            onCommand(null);
        } else {
            switch (key) {
                // Number keys map directly. Unlike game actions below, '4' and '6' do produce LEFT
                // and RIGHT.
                case Canvas.KEY_NUM2 :
                	onAction(Canvas.UP);
                    return;
                case Canvas.KEY_NUM4 :
                	onAction(Canvas.LEFT);
                    return;
                case Canvas.KEY_NUM5 :
                	onCommand(null);
                    return;
                case Canvas.KEY_NUM6 :
                	onAction(Canvas.RIGHT);
                    return;
                case Canvas.KEY_NUM8 :
                	onAction(Canvas.DOWN);
                    return;
                default :
                    try {
                        // getGameAction() throws IllegalArgumentException for an invalid key code.
                        // That exception is caught, so such keys are ignored.
                        switch (GameLogic.canvas.getGameAction(key)) {
                            // up action
                            case Canvas.UP :
                            	onAction(Canvas.UP);
                                return;
                            // left and right actions are ignored here
                            case Canvas.LEFT :
                            case Canvas.RIGHT :
                                return;
                            // down action
                            case Canvas.DOWN :
                            	onAction(Canvas.DOWN);
                                return;
                            case Canvas.FIRE :
                            	onCommand(null);
                                break;
                            default :
                                break;
                        }
                    } catch (IllegalArgumentException e) {
                    }
                    break;
            }
        }
    } // end of onKeyPressed()



    /*  --------------------------pointer handling-----------------------  */



    /**
     * pointer dragged. A drag inside the right area above the bottom margin
     * is handled as pointer pressed.
     */
    public final void onPointerDragged(final int x, final int y) {
        // Only a strip rightInset wide at the right edge reacts, e.g. width 128 and inset 10 gives
        // x > 118.
        if (y < screenHeight - bottomMargin && x > (screenWidth - rightInset)) {
            onPointerPressed(x, y);
        } // end of if
    } // end of onPointerDragged()



    /** sets left and right command */
    public final void setCommand(Command command, int commandIndex) {
        // exit command always goes to the right soft key
        if (command.getCommandType() == Command.EXIT) {
            // save commandIndex
            rightCommandIndex = commandIndex;
            // save command reference
            rightCommand = command;
            // refresh
            refresh();
            // EXIT always replaces the right command and drops the old one. Other commands fill
            // right first, then left; any further ones are ignored. The return skips the second
            // refresh below.
            return;
        } else if (rightCommand == null) {
            // save commandIndex
            rightCommandIndex = commandIndex;
            // save command reference
            rightCommand = command;
        } else
        if (leftCommand == null) {
            // save commandIndex
            leftCommandIndex = commandIndex;
            // save command reference
            leftCommand = command;
        }
        // refresh
        refresh();
    } // end of setCommand()




    /** removes command and refreshes soft keys */
    public final void removeCommand(Command command) {
        // Matched by identity. The command indices are left unchanged.
        if (rightCommand == command) {
            rightCommand = null;
        } else
        if (leftCommand == command) {
            leftCommand = null;
        } // end of if
        // refresh soft keys
        refresh();
    } // end of removeCommand()








    /* ---------------------------------Menu methods----------------------------------- */


    /** subclasses must implement onAction() method*/
    public abstract void onAction(int action);


    /** subclasses must implement onCommand() method for handling left and right soft key */
    public abstract void onCommand(Command command);


    public abstract void refresh();


    public abstract void handleCommand(Command command);



    /** returns 1 for image item, 0 for string item, -1 otherwise */
    public int getItemType(int index) {
        // Classified by class-name substring, checking "Image" first. An index out of range throws
        // from Vector.
        Object obj = items.elementAt(index);
        String type = obj.getClass().getName();
        if (type.indexOf("Image") >= 0)
            return 1;
        else
        if (type.indexOf("String") >= 0)
            return 0;
        return -1;
    } // end of getItemType()



    public void setTitle(String title) {
        // A null title keeps the current one, but the screen is still refreshed.
        if (title != null) this.title = title;
        refresh();
    } // end of setTitle()



    public void addItem(Object obj) {
        // Objects whose class name contains neither "Image" nor "String" are silently dropped. A
        // null obj throws NullPointerException.
        String type = obj.getClass().getName();
            if (type.indexOf("Image") >= 0
            || type.indexOf("String") >= 0) {
                items.addElement(obj);
                refresh();
            } // end of else if
    } // end of addItem()






    /**
     * Only the label is stored; obj is ignored.
     */
    public void addLabel(String label, Object obj) {
        if (label != null) {
            items.addElement(label);
            refresh();
        }
    } // end of addLabel()



    public final void removeItem(int index) {
        if (index >= 0 && index < items.size()) {
            items.removeElementAt(index);
            // refresh
            refresh();
        } // end of if
    } // end of removeItem()



    public final void clearItems() {
        if (items != null) items.removeAllElements();
        refresh();
    } // end of clearItems()



    public final int getItemCount() {
        return items.size();
    } // end of getItemCount()



    /**
     * If both title and image are given, the image overwrites the title at the same index.
     */
    public void setItem(int index, String title, Image image) {
        if (index < 0 || index >= items.size()) return;
        if (title != null) {
            items.setElementAt(title, index);
            refresh();
        } // end of if
        if (image != null) {
            items.setElementAt(image, index);
            refresh();
        } // end of if
    } // end of setItem()
    
    
	/**
	 * Parameters shadow the static fields, hence the class-qualified assignments. The margins
	 * change for every screen.
	 */
	public static void beginScroll(int scrollAction, int scrollX, int marginX, int marginY) {
		 scrolling = true;
		 MenuScreen.scrollX = scrollX;
		 MenuScreen.marginX = marginX;
		 MenuScreen.marginY = marginY;
	} // end of beginScroll()

	public static void endScroll() {
		 scrolling = false;
	} // end of endScroll()


} // end of abstract class MenuScreen
