package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** utility class. */
public final class AnimatedImage {
    /** The animation mode - repeat as a loop or back and forth. */
    private int mode;
    /** flag for finishing one pass through animation frames. */
    private boolean looped;
    /** A flag indicating whether the animator is reversing or foward
     * when in an animating mode. */
    private boolean reversing;

    /** the width of an animation frame. */
    public int frameWidth;
    
    /** frame hiehgt of a frame. */
    public int frameHeight;
    
    /** total number of columns. */
    public int columns;
    
    /** total rows to be drawn in the image. */
    public int rows;
    
    /** which frame to get. */
    public int frame;

    /** which state to get. */
    public int state;

    /** the actual image. */
    private Image image = null;

    /** constructor that sets up the animated image. 
     * @param file the file to load.
     * @param cols the number of columns.
     * @param rowsCount the number of rows.
     * */
    public AnimatedImage(final String file, final int cols, final int rowsCount) {
        try {
            image = Resources.loadImage(file);
        } catch (IOException ioe) {
        }
        setup(cols, rowsCount);
    }

    /** construtor that acts as a copy constructor.
     * Instead of loading an image from a file, we obtain
     * it from another AnimatedImage instance.
     * @param anim the image to duplicate.
     * @param cols the number of columns.
     * @param rowsCount the number of rows.
     * */
    private AnimatedImage(final Image anim, final int cols, final int rowsCount) {
        image = anim;
        setup(cols, rowsCount);
    }
    
    /** perform initial setup for image.
     * Note that the frame is not a variable specific to this implementation.
     * It just so happens that this is a frame by frame animation. So the name
     * represents the frame number. This could be a name indicative of
     * a percentage in completion for an animation.
     * @param cols the number of columns per row.
     * @param rowsCount the number of rows.
     * */
    private void setup(final int cols, final int rowsCount) {
        reversing = false;
        looped = false;
        
        this.columns = cols;
        this.rows = rowsCount;
        // Integer division, so a sheet 100 px wide with 4 columns gives frames 25 px wide and any
        // leftover pixels are dropped. cols and rowsCount must not be zero.
        this.frameWidth = image.getWidth() / cols;
        this.frameHeight = image.getHeight() / rowsCount;

        // rows must already be set here, because setState checks its argument against rows.
        resetFrame();
        setState(0);
        setMode(0);
    }

    /** duplicate an animation.
     * @return a cloned animation.
     * */
    public final AnimatedImage copy() {
        // The copy shares this Image but starts over at frame 0, state 0 and mode 0, whatever this
        // instance is showing.
        return new AnimatedImage(image, columns, rows);
    }

    /** reset animation frame. */
    private void resetFrame() {
        frame = 0;
    }

    /** advance to the next fame in the animation. */
    private void advance() {
        switch (mode) {
            case 0: // repeat
                // Repeat wraps around: with 4 columns the frames run 0,1,2,3,0,...
                frame = (frame + 1) % this.columns;
                break;
            case 1: // loop
                // Loop: once the frame wraps to 0 it is put back on the last column, so every
                // later call holds it there and keeps looped true.
                frame = (frame + 1) % this.columns;
                looped = (frame == 0);
                if (looped) {
                    frame = columns - 1;
                }
                break;
            case 2: // ping-pong
            {
                // Ping-pong: with 4 columns the frames run 0,1,2,3,2,1,0,1,... and reversing flips
                // at each end.
                if (reversing) {
                    this.frame--;
                    reversing = (frame != 0);
                } else {
                    this.frame++;
                    reversing = (frame == (this.columns - 1));
                }
                break;
            }
            default: break;
        }
    }


    /** set frame.
     * @param i number of the frame
     * we want to go to. */
    public final void setFrame(final int i) throws NumberFormatException {
        // The valid frames are 0 to columns-1. NumberFormatException is used here as the range
        // error.
        if (i < 0 || i > (this.columns - 1)) {
            throw new NumberFormatException("Image number out of range: " + i);
        }
        this.frame = i;
    }

    /** set state to number that caller wants to go to.
     * Note that this frame may not be increasing incrementally
     * but instead as a percentage of total completion.
     * @param i number of the state we want to go to.
     * */
    public final void setState(final int i) throws NumberFormatException {
        if (i < 0 || i > (this.rows - 1)) {
            throw new NumberFormatException("State number out of range: " + i);
        }
        this.state = i;
    }

    /** draw the frame.
     * @param g the graphics object.
     * @param x the desired x-coordinate to drawn image description.
     * @param y to the drawn image.
     * */
    public final void draw(final Graphics g, final int x, final int y) {
        // The clip limits drawing to one frame cell. The whole sheet is then shifted so that cell
        // (column frame, row state) lands at x,y. For example, with 32 px frames, frame 2 draws
        // the sheet at x-64.
        g.clipRect(x, y, frameWidth, frameHeight);
        g.drawImage(image, x - (frameWidth * frame), y - (frameHeight * state), Graphics.TOP | Graphics.LEFT);
        // This resets the clip to a fixed 360x640 area, so any clip the caller had set is lost.
        g.setClip(0, 0, 360, 640);
    }

    /** advance frame.
     * @param g the graphics object.
     * @param x the desired x-coordinate to drawn image description.
     * @param y to the drawn image.
     *            the image onto the screen.
     */
    public final void drawAndAdvance(final Graphics g, final int x, final int y) {
        // The frame is drawn before it advances, so the first call shows frame 0.
        draw(g, x, y);
        advance();
    }
    
    /** set the animation mode. Note that repeat will go frame by frame and repeat
     * at the end. loop animates the frames once and holds on the last one.
     * @param newMode the animation mode to set this frame to.
     * */
    private void setMode(final int newMode) {
        switch (newMode) {
            case 0: mode = 0; break;
            case 1: mode = 1; break;
            case 2: mode = 2; break;
            // Any unknown mode falls back to 0, which is repeat.
            default:
                mode = 0;
        }
    }
};
