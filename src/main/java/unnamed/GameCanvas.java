/*
 * Runs the in-game board screen, turning key and touch input into cursor moves, board actions and
 * dialogs, and drawing the board each frame. Direction keys go into a small queue that update()
 * drains one entry per frame into SlotNavigator, with auto-repeat while a key is held. Fire, key 5
 * and taps on a slot run handleAction, which acts on the current game state and slot. update()
 * repaints only when something changed, and paint() draws the whole board or only its dirty parts,
 * plus cursor, popup and soft keys, through an off-screen buffer when the platform does not
 * double-buffer. All state is static and shared with other screens through public flags and
 * methods.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends CanvasScreen implements Constants {
    /**
     * Set when the current press was a soft key, so that the same press is not also treated as
     * fire.
     */
    private static boolean softKeyPressed = false;
    private static boolean overlayShown = false;
    /**
     * Frames left before a held direction repeats; set to 5 on each accepted key press.
     */
    private static int repeatTimer;
    private static long lastKeyTime;
    /**
     * Direction queue of 15 entries filled from index 0: queueHead is the next entry to read and
     * queueSize the next free index, and both return to 0 only when the queue drains.
     */
    private static int[] actionQueue;
    private static int queueHead;
    private static int queueSize;
    /**
     * Blink phase while the overlay is shown, cycling from 0 to 15.
     */
    private static int frameCounter;
    public static boolean needsRedraw;
    public static boolean keyHeld;
    private static boolean hasQueuedAction;
    /**
     * Off-screen image used by paint only when the canvas is not double-buffered; null otherwise.
     */
    private static Image backBuffer = null;
    private static GameLogic game = null;
    public static AnimatedImage softKeys = null;

    public GameCanvas(GameLogic gameLogic) {
        softKeys = Resources.getSprite(5);
        game = gameLogic;
        hasQueuedAction = false;
        keyHeld = false;
        needsRedraw = true;
        queueHead = 0;
        queueSize = 0;
        frameCounter = 0;
        actionQueue = new int[15];
        // Without platform double-buffering, painting goes through a full 360 by 640 image, so
        // each frame reaches the screen in one copy.
        if (!GameLogic.canvas.isDoubleBuffered()) {
            backBuffer = Image.createImage(360, 640);
        }

        FeedbackManager.stopSound();
    }

    public final void update() {
        if (overlayShown) {
            // Advances the blink phase, and 15 wraps to 0; paint hides the left soft key during
            // phases 0 to 7.
            frameCounter = ++frameCounter % 16;
        }

        if (hasQueuedAction) {
            int direction = -1;
            // One queued direction is applied per frame; with an empty queue, or in state 4, the
            // navigator gets -1 instead.
            if (queueSize > 0 && GameLogic.getState() != 4) {
                direction = dequeueAction();
            }

            SlotNavigator.move(direction);
        }

        // Key repeat while a direction key is held
        if (keyHeld && GameLogic.getState() != 4) {
            // The timer is tested before it is decremented, so starting from 5 the first repeat
            // comes on the sixth frame. Resetting it to 0 then makes the direction repeat every
            // frame while the key stays down.
            if (repeatTimer-- == 0) {
                queueAction(SlotNavigator.direction);
                repeatTimer = 0;
            }
        }

        // Repaints synchronously only while this screen is current and something needs drawing: a
        // full redraw, dirty board areas, an active popup or the blinking overlay.
        if (GameLogic.canvas.isCurrent(this) && (needsRedraw || Board.hasPendingRedraw() || ProgressPopup.getState() != 4 || overlayShown)) {
            GameLogic.canvas.repaint();
            GameLogic.canvas.serviceRepaints();
        }

    }

    public final void onShow() {
        requestFullRedraw();
    }

    public final void onKeyPressed(int keyCode) {
        // The star key opens a debug log of free memory and both states on its own thread, even
        // when the debounce below then drops the press.
        if (keyCode == Canvas.KEY_STAR) {
            new Thread() {
                public final void run() {
                    new DebugLog(GameLogic.getDisplay(), "\nfree memory = " + Runtime.getRuntime().freeMemory() + "\ngameState = " + GameLogic.getState() + "\n userState = " + GameLogic.getSubState(), false);
                }
            }.start();
        }

        long now;
        // Presses within 300 ms of the last accepted one are ignored. lastKeyTime moves only on
        // accepted presses, so a press at 250 ms is dropped and the next one is still measured
        // from the earlier press.
        if ((now = System.currentTimeMillis()) - lastKeyTime < 300L) {
            return;
        }

        lastKeyTime = now;
        // While a progress popup is up, a key only starts collapsing it.
        if (ProgressPopup.getState() != 4) {
            ProgressPopup.beginCollapse();
        } else {
            // Cleared before handleSoftKey, so only a soft key in this very press blocks the fire
            // action below.
            softKeyPressed = false;
            repeatTimer = 5;
            this.handleSoftKey(keyCode);
            // Pound shows the game info dialog on channel 4, key 2 in state 4 flushes the
            // navigator queue, and key 1 toggles and stores auto-roll. The other keys act only
            // when the sub-state is non-zero.
            if (keyCode == Canvas.KEY_POUND) {
                if (GameLogic.connection.getChannelType() == 4) {
                    ConfirmScreen.show(25, GameLogic.getGameInfo());
                }

            } else if (GameLogic.getState() == 4 && keyCode == Canvas.KEY_NUM2) {
                SlotNavigator.flushQueue();
            } else if (keyCode == Canvas.KEY_NUM1) {
                GameLogic.autoRoll = !GameLogic.autoRoll;
                SettingsStore.setAutoRollOn(GameLogic.autoRoll);
                ProgressPopup.show(Localization.get(GameLogic.autoRoll ? "autoroll_on" : "autoroll_off"), true);
            } else if (GameLogic.getSubState() != 0) {
                switch(keyCode) {
                // Digits 2, 4, 6 and 8 queue directions 0, 3, 1 and 2, the same values as UP,
                // LEFT, RIGHT and DOWN below, and mark the key held for repeat; 0 switches the
                // turn.
                case Canvas.KEY_NUM0:
                    Board.switchTurn();
                    keyHeld = true;
                    break;
                case Canvas.KEY_NUM2:
                    this.queueAction(0);
                    keyHeld = true;
                    break;
                case Canvas.KEY_NUM4:
                    this.queueAction(3);
                    keyHeld = true;
                    break;
                case Canvas.KEY_NUM5:
                    // handleAction runs on its own thread, so the key callback returns without
                    // waiting for it.
                    new Thread() {
                        public final void run() {
                            handleAction();
                        }
                    }.start();
                    break;
                case Canvas.KEY_NUM6:
                    this.queueAction(1);
                    keyHeld = true;
                    break;
                case Canvas.KEY_NUM8:
                    this.queueAction(2);
                    keyHeld = true;
                    break;
                default:
                    try {
                        // Other keys fall back to game actions; getGameAction throws
                        // IllegalArgumentException for codes it does not know, and such keys are
                        // ignored.
                        switch(GameLogic.canvas.getGameAction(keyCode)) {
                        case Canvas.UP:
                            this.queueAction(0);
                            keyHeld = true;
                            break;
                        case Canvas.LEFT:
                            this.queueAction(3);
                            keyHeld = true;
                            break;
                        case Canvas.RIGHT:
                            this.queueAction(1);
                            keyHeld = true;
                            break;
                        case Canvas.DOWN:
                            this.queueAction(2);
                            keyHeld = true;
                            break;
                        case Canvas.FIRE:
                            // Skipped when this press was handled as a soft key.
                            if (!softKeyPressed) {
                                new Thread() {
                                    public final void run() {
                                        handleAction();
                                    }
                                }.start();
                            }
                            break;
                        default:
                            break;
                        }
                    } catch (IllegalArgumentException e) {
                    }
                    break;
                }
            }
        }
    }

    public final void onKeyReleased() {
        // Stops key repeat; directions already queued are still drained by update().
        keyHeld = false;
    }

    /**
     * Key codes -7 and -6 go to the right and left soft key handlers.
     */
    private void handleSoftKey(int keyCode) {
        switch(keyCode) {
        case -7:
            softKeyPressed = true;
            this.onRightSoftKey();
            break;
        case -6:
            softKeyPressed = true;
            this.onLeftSoftKey();
        }

    }

    public final void onPointerPressed(int x, int y) {
        // Touch zones are checked in order: a tap during a popup only collapses it, the bottom
        // corners from y 616 are the soft keys, the rest of the strip from y 599 holds three
        // buttons, and the area above maps to a board slot.
        if (ProgressPopup.getState() != 4) {
            ProgressPopup.beginCollapse();
        } else if (y >= 616 && x < 4 + softKeys.frameWidth) {
            this.onLeftSoftKey();
        } else if (y >= 616 && x > 317 && x < 317 + softKeys.frameWidth) {
            this.onRightSoftKey();
        } else if (y >= 599) {
            if (GameLogic.getSubState() != 0) {
                // The three buttons are each one bar sprite wide, starting at x 102 with 16 pixels
                // between them: with a width of 60 they span 102 to 162, 178 to 238 and 254 to
                // 314. Each acts only when its bar entry, 26, 27 or 28, is not 1.
                int buttonWidth = Board.barSprite.frameWidth;
                boolean onUndo = x >= 102;
                boolean beforeUndoEnd = x <= 102 + buttonWidth;
                onUndo &= beforeUndoEnd;
                if (onUndo && Board.getBarCount(26) != 1 && GameLogic.getState() == 1) {
                    Board.undoMove();
                } else if (x >= 102 + buttonWidth + 16 && x <= 102 + buttonWidth * 2 + 16 && Board.getBarCount(27) != 1) {
                    GameLogic.setSubState(0);
                    ConfirmScreen.show(9, null);
                } else if (x >= 102 + buttonWidth * 2 + 32 && x <= 102 + buttonWidth * 3 + 32 && Board.getBarCount(28) != 1) {
                    // The third button accepts in state 7 and declines in state 10; other states
                    // ignore it.
                    switch(GameLogic.getState()) {
                    case 7:
                        acceptOffer();
                        break;
                    case 10:
                        declineOffer();
                    }
                }
            }
        } else if (GameLogic.getSubState() != 0) {
            int slot = -1;
            // Vertical split between the upper and lower halves of the board, derived from the
            // heights of the number and checker sprites.
            int boardMiddle = 301 + (Board.numberSprite.frameHeight >> 1) - (Board.checkerSprite.frameHeight >> 1);
            // Two strips from x 194 map to slots 24 and 25, swapped when the board is flipped.
            if (x >= 194 && y >= 58 && y <= 84) {
                slot = Board.flipped ? 24 : 25;
            } else if (x >= 194 && y >= 551 && y <= 577) {
                slot = Board.flipped ? 25 : 24;
            } else {
                // Map the touched column to a point index, mirrored when the board is flipped
                int rowY = y;
                // A flipped board is mirrored horizontally, and the half is swapped by forcing
                // rowY to a point in the other half.
                if (Board.flipped) {
                    rowY = y < boardMiddle ? 509 : 100;
                    x = 360 - x;
                }

                // Columns are 26 pixels wide. On the left half, x 60 gives column 2, so slot 14 in
                // the upper half or 9 in the lower. On the right half, x 250 gives column 2, so
                // slot 20 or 3. Beyond x 353 the slot stays -1.
                if (x <= 164) {
                    if (rowY < boardMiddle) {
                        slot = 12 + (x - 8) / 26;
                    } else {
                        slot = 11 - (x - 8) / 26;
                    }
                } else if (x <= 353) {
                    if (rowY < boardMiddle) {
                        slot = 18 + (x - 197) / 26;
                    } else {
                        slot = 5 - (x - 197) / 26;
                    }
                }
            }

            // Only a slot the navigator accepts is used: legal targets are marked if present, the
            // old and new slots are queued for redraw, and the action runs at once on this thread.
            if (SlotNavigator.isAvailable(slot)) {
                if (Board.legalTargets != null) {
                    Board.markLegal(slot);
                }

                Board.addRedraw(SlotNavigator.currentSlot);
                SlotNavigator.setSlot(slot);
                Board.addRedraw(slot);
                handleAction();
            }
        }

    }

    /**
     * Acts on the current slot according to game state. In state 1, slot 26 undoes and other slots
     * pick destinations; state 2 makes the move and state 7 accepts. In state 10, slot 27 opens
     * the double dialog and slot 28 declines. It can run on a worker thread, so exceptions are
     * caught and logged.
     */
    public static void handleAction() {
        try {
            // Stops key repeat before acting.
            keyHeld = false;
            switch(GameLogic.getState()) {
            case 1:
                switch(SlotNavigator.currentSlot) {
                case 26:
                    Board.undoMove();
                    break;
                default:
                    Board.selectDestinations();
                }
                break;
            case 2:
                Board.makeMove();
                break;
            case 7:
                acceptOffer();
                break;
            case 10:
                switch(SlotNavigator.currentSlot) {
                case 27:
                    GameLogic.setSubState(0);
                    ConfirmScreen.show(9, null);
                    return;
                case 28:
                    declineOffer();
                    return;
                default:
                    return;
                }
            default:
                DebugLog.addMessage("handleAction(): Wrong game state!");
            }
        } catch (Exception e) {
            DebugLog.addMessage("handleAction failed! :-(");
        }

    }

    /**
     * Accept and decline share the same steps and differ only in the next state, 14 or 15, and the
     * one-byte command sent, 27 or 28; the tick counter restarts, and Board.setDie is called with
     * -1 and 3.
     */
    public static void acceptOffer() {
        GameLogic.tickCounter = 0;
        GameLogic.setState(14);
        GameLogic.setSubState(0);
        Board.setDie(-1, (byte)3);
        byte[] message = new byte[]{27};
        GameLogic.connection.sendCommand(message);
    }

    public static void declineOffer() {
        GameLogic.tickCounter = 0;
        GameLogic.setState(15);
        GameLogic.setSubState(0);
        Board.setDie(-1, (byte)3);
        byte[] message = new byte[]{28};
        GameLogic.connection.sendCommand(message);
    }

    /**
     * Drops the queued partial redraws and asks for a full one; does nothing while the board's
     * redraw list is null.
     */
    public static synchronized void requestFullRedraw() {
        if (Board.pendingRedraws != null) {
            Board.pendingRedraws.removeAllElements();
            needsRedraw = true;
        }

    }

    /**
     * Sets the flag that lets update() drain the queue; once 15 entries are stored, further
     * directions are dropped until the queue empties.
     */
    private static void queueAction(int direction) {
        hasQueuedAction = true;
        if (queueSize < 15) {
            actionQueue[queueSize++] = direction;
        }

    }

    private static int dequeueAction() {
        // Reads at the head; when the head reaches the stored count, both indices go back to 0 so
        // the array is reused from the start.
        int direction = actionQueue[queueHead++];
        if (queueHead == queueSize) {
            queueSize = 0;
            queueHead = 0;
        }

        return direction;
    }

    private static void onLeftSoftKey() {
        // The left soft key works unless the channel type is 7 and the room state is not 3. In a
        // running game the board is first captured as the background; then channel 7 shows news
        // and other channels open contacts.
        if (GameLogic.connection.getChannelType() != 7 || ChunkConnection.roomState == 3) {
            if (GameLogic.running) {
                setBackground(captureScreen());
            }

            if (GameLogic.connection.getChannelType() == 7) {
                MessageScreens.showNews();
            } else {
                MessageStore.openContacts();
            }

        }
    }

    private static void onRightSoftKey() {
        game.backToMenu();
    }

    public static void showOverlay() {
        overlayShown = true;
    }

    public static void hideOverlay() {
        overlayShown = false;
    }

    /**
     * Drops the references to the back buffer, queue and soft-key sprite; the constructor creates
     * them again.
     */
    public static void release() {
        backBuffer = null;
        actionQueue = null;
        softKeys = null;
    }

    /**
     * In a running game the background is set to splash 2 and the full board is painted into a new
     * 360 by 640 image; otherwise splash 1 is returned.
     */
    public static Image captureScreen() {
        if (GameLogic.running) {
            Image image = Image.createImage(360, 640);
            setBackground(Resources.getSplash(2));
            Board.paintFull(image.getGraphics());
            return image;
        } else {
            return Resources.getSplash(1);
        }
    }

    public final void paint(Graphics graphics) {
        try {
            Graphics screenGraphics = null;
            // With a back buffer, drawing goes to it and the finished frame is copied to the real
            // screen at the end.
            if (backBuffer != null) {
                screenGraphics = graphics;
                graphics = backBuffer.getGraphics();
            }

            // The flag is cleared before the full paint, so a request raised during painting is
            // kept for the next frame; otherwise only the dirty areas are drawn.
            if (needsRedraw) {
                needsRedraw = false;
                Board.paintFull(graphics);
            } else {
                Board.paintDirty(graphics);
            }

            SlotNavigator.paint(graphics);
            if (ProgressPopup.getState() != 4) {
                ProgressPopup.paint(graphics);
            }

            // Frames 0 and 6 of the soft-key sprite are drawn in the bottom left and right corners
            // at y 616, the same places the touch handler checks.
            softKeys.setFrame(0);
            softKeys.draw(graphics, 4, 616);
            softKeys.setFrame(6);
            softKeys.draw(graphics, 317, 616);
            // Blink the left soft key while the overlay is shown
            if (overlayShown && frameCounter < 8) {
                graphics.setClip(4, 616, softKeys.frameWidth, softKeys.frameHeight);
                graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
            }

            if (screenGraphics != null) {
                screenGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            }

            graphics.drawLine(-1, -1, -1, -1);
            return;
        } catch (Exception e) {
            DebugLog.addMessage("Paint: " + e.toString());
        }
    }
}
