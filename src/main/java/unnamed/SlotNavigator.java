/*
 * Drives a board cursor kept entirely in static state: it tracks the slot under the cursor, moves
 * it between slots according to a direction and the game state, turns slots into screen points and
 * draws the cursor sprite. move either picks the next slot through resolveSlot and the search
 * helpers, or, in state 4, steps through a queue of points laid out by buildQueue. When it picks a
 * slot, it also queues Board redraws and sets the counts of slots 26 and up. buildQueue reads
 * currentPoint, so setSlot or move must have set it first. flushQueue locks on the queue that
 * buildQueue creates.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SlotNavigator implements Constants {
    /**
     * Set when the cursor must be drawn; paint clears it after one pass, and setSlot clears it
     * too.
     */
    public static boolean dirty;
    /**
     * While true paint draws nothing; suspend and resume each queue a redraw of the current slot
     * so the change shows.
     */
    private static boolean suspended = false;
    /**
     * Chooses the shape of the next queue: a single end point when false, a stepped path when
     * true; startBuild sets it and flushQueue clears it.
     */
    private static boolean building = false;
    public static Point currentPoint;
    public static Point pendingPoint;
    /**
     * Slot given to the last buildQueue; flushQueue resets the queue to this slot's point.
     */
    private static int startSlot;
    private static AnimatedImage cursorSprite = null;
    /**
     * Points taken one per move call in state 4, starting at queueIndex.
     */
    public static Vector queue = null;

    public static int currentSlot;

    public static int nextSlot;
    public static int previousSlot;
    /**
     * Last direction passed to move, 0 to 3; resolveSlot reads it from here rather than as an
     * argument.
     */
    public static int direction;
    public static int queueIndex;

    private SlotNavigator() {
    }

    public static void setCursorSprite(AnimatedImage animatedImage) {
        cursorSprite = animatedImage;
    }

    /**
     * Jumps the cursor without queuing redraws and leaves it undrawn until dirty is set again.
     */
    public static void setSlot(int slot) {
        currentSlot = slot;
        currentPoint = pointFor(slot);
        dirty = false;
    }

    public static void suspend() {
        suspended = true;
        Board.addRedraw(currentSlot);
    }

    public static void resume() {
        suspended = false;
        Board.addRedraw(currentSlot);
    }

    public static void move(int newDirection) {
        // In state 4 the direction is ignored and each call advances one queued point, so the
        // queue must hold a point at queueIndex.
        if (GameLogic.getState() == 4) {
            refreshSlot();
            pendingPoint = (Point) queue.elementAt(queueIndex++);
            currentPoint = pendingPoint;
            dirty = true;
        } else {
            // -1 means no direction and is ignored outside state 4.
            if (newDirection == -1) {
                return;
            }

            direction = newDirection;
            nextSlot = resolveSlot(currentSlot);
            if (GameLogic.getState() == 2) {
                Board.markLegal(nextSlot);
            }

            // Slots 26 and up get a count of 2 while the cursor is on them; the slot it leaves is
            // set back to 0 unless the cursor stayed on it.
            if (nextSlot >= 26) {
                Board.setBarCount(nextSlot, (byte) 2);
                if (currentSlot >= 26 && nextSlot != currentSlot) {
                    Board.setBarCount(currentSlot, (byte) 0);
                }
            } else if (currentSlot >= 26) {
                Board.setBarCount(currentSlot, (byte) 0);
            }

            pendingPoint = pointFor(nextSlot);
            currentPoint = pendingPoint;
            previousSlot = currentSlot;
            currentSlot = nextSlot;
            // Both the old and new slots are queued for redraw so the cursor is removed from one
            // and shown on the other.
            Board.addRedraw(previousSlot);
            Board.addRedraw(currentSlot);
        }
    }

    /**
     * Queues redraws for the slot under the cursor, the dice and the slot named by boardState at 4
     * * (movesMade + 1) + 1, so with movesMade 0 it reads index 5. When that entry equals 24 plus
     * turnColor, a board end slot is redrawn instead, together with the panels and the cube.
     */
    private static final void refreshSlot() {
        Board.addRedraw(currentSlot);
        Board.markDiceDirty();
        byte target;
        if ((target = GameLogic.boardState[4 * (Board.movesMade + 1) + 1])
                == 24 + GameLogic.turnColor) {
            // Target 24 maps to slot 0 and any other matching value to 23; a flipped board uses 11
            // and 12 instead.
            int slot = target == 24 ? 0 : 23;
            if (Board.flipped) {
                slot = target == 24 ? 11 : 12;
            }
            Board.addRedraw(slot);
            Board.markPanelsDirty();
            Board.markCubeDirty();
        } else {
            Board.addRedraw(target);
        }
    }

    // Picks the slot the cursor moves to from the given slot in the current direction.
    private static int resolveSlot(int currentSlot) {
        byte side = GameLogic.turnColor;
        byState:
        switch (GameLogic.getState()) {
            // State 1 moves among slots holding checkers of the side to move; directions 1 and 3
            // step to the next or previous such slot with wrap-around, swapped when the board is
            // flipped.
            case 1:
                if (currentSlot >= 12 && currentSlot <= 23) {
                    switch (direction) {
                        case 0:
                            if (Board.flipped) {
                                return findAdjacent(currentSlot, side);
                            }
                            break;
                        case 1:
                            if (Board.flipped) {
                                return findPrevOwn(currentSlot, side);
                            }

                            return findNextOwn(currentSlot, side);
                        case 2:
                            break;
                        case 3:
                            if (Board.flipped) {
                                return findNextOwn(currentSlot, side);
                            }

                            return findPrevOwn(currentSlot, side);
                        default:
                            break byState;
                    }

                    // Reached by direction 2, or by direction 0 on an unflipped board. A flipped
                    // board goes straight to slot 26; an unflipped one tries the opposite half
                    // first and falls back to 26. A count of 1 on slot 26 keeps the cursor where
                    // it is.
                    if (Board.flipped) {
                        if (Board.getBarCount(26) != 1) {
                            return 26;
                        }
                        break;
                    }
                    int adjacent;
                    if ((adjacent = findAdjacent(currentSlot, side)) == currentSlot) {
                        if (Board.getBarCount(26) != 1) {
                            return 26;
                        }
                        break;
                    }
                    return adjacent;
                }

                // The lower half 0 to 11 mirrors the upper half with the flipped tests reversed.
                if (currentSlot <= 11) {
                    switch (direction) {
                        case 0:
                            if (!Board.flipped) {
                                return findAdjacent(currentSlot, side);
                            }
                            break;
                        case 1:
                            if (Board.flipped) {
                                return findNextOwn(currentSlot, side);
                            }

                            return findPrevOwn(currentSlot, side);
                        case 2:
                            break;
                        case 3:
                            if (Board.flipped) {
                                return findPrevOwn(currentSlot, side);
                            }

                            return findNextOwn(currentSlot, side);
                        default:
                            break byState;
                    }

                    // Here it is direction 2, or direction 0 on a flipped board. A flipped board
                    // tries the opposite half before slot 26; an unflipped one goes to 26
                    // directly.
                    if (Board.flipped) {
                        int adjacent;
                        if ((adjacent = findAdjacent(currentSlot, side)) != currentSlot) {
                            return adjacent;
                        }

                        if (Board.getBarCount(26) != 1) {
                            return 26;
                        }
                    } else if (Board.getBarCount(26) != 1) {
                        return 26;
                    }

                    return currentSlot;
                }

                // From slot 26 or above only direction 0 returns to the board. Unflipped, it
                // searches 0 up to 11, then 23 down to 12; flipped, it searches 23 down to 12,
                // then 0 up to 11. Slots 24 and 25 stay put in this state.
                if (currentSlot >= 26) {
                    switch (direction) {
                        case 0: {
                            int first;
                            int adjacent;
                            if ((adjacent = findAdjacent(first = Board.flipped ? 0 : 23, side)) == first) {
                                return findAdjacent(Board.flipped ? 23 : 0, side);
                            }
                            return adjacent;
                        }
                        default:
                            break;
                    }
                }
                break;
            // State 2 moves only among legalTargets. Jumps across halves take the first in-range
            // entry in the array's order, not the nearest slot.
            case 2:
                if (currentSlot >= 12 && currentSlot <= 23) {
                    switch (direction) {
                        case 0:
                            // Slot 25 is offered only for side 1, and only in the direction
                            // leading off the upper half (0 unflipped, 2 flipped). Slot 24 is
                            // offered the same way for side 0 from the lower half.
                            if (!Board.flipped && side == 1 && isTarget(25)) {
                                return 25;
                            }
                            return findNextTarget(currentSlot);
                        case 1:
                            if (Board.flipped) {
                                return findPrevTarget(currentSlot);
                            }

                            return findNextTarget(currentSlot);
                        case 2: {
                            if (Board.flipped && side == 1 && isTarget(25)) {
                                return 25;
                            }
                            int inRange;
                            // With no legal target in 0 to 11, it takes the previous legal target,
                            // wrapping past 0 to 23.
                            if ((inRange = findTargetInRange(0, 11)) != -1) {
                                return inRange;
                            }
                            return findPrevTarget(currentSlot);
                        }
                        case 3:
                            if (Board.flipped) {
                                return findNextTarget(currentSlot);
                            }

                            return findPrevTarget(currentSlot);
                        default:
                            break;
                    }
                    break;
                }

                if (currentSlot <= 11 && currentSlot >= 0) {
                    switch (direction) {
                        case 0: {
                            if (Board.flipped && side == 0 && isTarget(24)) {
                                return 24;
                            }
                            int inRange;
                            if ((inRange = findTargetInRange(12, 23)) != -1) {
                                return inRange;
                            }
                            return findPrevTarget(currentSlot);
                        }
                        case 1:
                            if (Board.flipped) {
                                return findNextTarget(currentSlot);
                            }

                            return findPrevTarget(currentSlot);
                        case 2:
                            if (!Board.flipped && side == 0 && isTarget(24)) {
                                return 24;
                            }
                            return findNextTarget(currentSlot);
                        case 3:
                            if (Board.flipped) {
                                return findPrevTarget(currentSlot);
                            }

                            return findNextTarget(currentSlot);
                        default:
                            break;
                    }
                    break;
                }

                // From slot 24 every direction goes to the first legal target in 0 to 11; from 25,
                // to the first in 12 to 23.
                if (currentSlot == 24) {
                    switch (direction) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            return findTargetInRange(0, 11);
                        default:
                            break;
                    }
                    break;
                }

                if (currentSlot == 25) {
                    switch (direction) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            return findTargetInRange(12, 23);
                        default:
                            break;
                    }
                }
                break;
            // State 7 holds the cursor in place.
            case 7:
                return currentSlot;
            // State 10 toggles between slots 27 and 28 on directions 1 and 3, unless slot 27 has a
            // count of 1; from any slot but 28 it goes to 28.
            case 10:
                switch (direction) {
                    case 1:
                    case 3:
                        if (Board.getBarCount(27) != 1) {
                            if (currentSlot == 28) {
                                return 27;
                            }
                            return 28;
                        }
                        return currentSlot;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        // Any state, slot or direction that breaks out of the switch leaves the cursor where it
        // is.
        return currentSlot;

    }

    // Queues the intermediate points of the cursor's animated path to the given slot.
    public static void buildQueue(int slot) {
        queue = new Vector();
        queueIndex = 0;
        startSlot = slot;
        int x = currentPoint.x;
        int y = currentPoint.y;
        // railY is the horizontal lane of the stepped path; with number frames 20 high and checker
        // frames 30 high it is 301 + 10 - 15 = 296.
        int railY = 301 + (Board.numberSprite.frameHeight >> 1) - (Board.checkerSprite.frameHeight >> 1);
        Point target = pointFor(slot);
        // Without startBuild the queue is just the end point, so the next state-4 move jumps there
        // directly.
        if (!building) {
            queue.addElement(target);
        } else {
            // The detour through railY is skipped only for a move to slot 24 plus turnColor that
            // starts straight above or below it. Otherwise the path goes vertically to railY,
            // along it, then vertically to the target.
            if (slot != 24 + GameLogic.turnColor || x != target.x) {
                if (y < railY) {
                    // Each leg adds points 7 pixels apart and then the exact corner point: going
                    // from y 280 to railY 296 adds 280, 287, 294 and then 296.
                    for (; y < railY; y += 7) {
                        queue.addElement(Point.of(x, y));
                    }
                } else {
                    for (; y > railY; y -= 7) {
                        queue.addElement(Point.of(x, y));
                    }
                }

                y = railY;
                queue.addElement(Point.of(x, y));

                if (x < target.x) {
                    for (; x < target.x; x += 7) {
                        queue.addElement(Point.of(x, railY));
                    }
                } else {
                    for (; x > target.x; x -= 7) {
                        queue.addElement(Point.of(x, railY));
                    }
                }

                x = target.x;
                queue.addElement(Point.of(x, y));
            }

            // The last vertical leg ends with the exact target.y, so the path finishes on the
            // target even when the distance is not a multiple of 7.
            if (y < target.y) {
                for (; y < target.y; y += 7) {
                    queue.addElement(Point.of(x, y));
                }
            } else {
                for (; y > target.y; y -= 7) {
                    queue.addElement(Point.of(x, y));
                }
            }

            int targetY = target.y;
            queue.addElement(Point.of(x, targetY));
        }
    }

    /**
     * Must come before buildQueue to get the stepped path; the flag stays set until flushQueue.
     */
    public static final void startBuild() {
        building = true;
    }

    /**
     * Drops the remaining path and leaves only the start slot's point, so the next state-4 move
     * puts the cursor back where the build began. It also requests a full redraw, and the queue
     * must already exist since it serves as the lock.
     */
    public static final void flushQueue() {
        building = false;
        synchronized (queue) {
            queue.removeAllElements();
            queueIndex = 0;
            Point startPoint = pointFor(startSlot);
            queue.addElement(startPoint);
            GameCanvas.requestFullRedraw();
        }
    }

    /**
     * Scans upward from the slot after currentSlot to 23, then wraps from 0 up to currentSlot
     * itself, returning currentSlot when the side has no checkers on 0 to 23. Example: with
     * checkers only on 4 and 9, starting from 9 it returns 4.
     */
    private static final int findNextOwn(int currentSlot, int side) {
        int slot;
        for (slot = currentSlot + 1; slot <= 23; ++slot) {
            if (Board.getCountForSide(slot, side) > 0) {
                return slot;
            }
        }

        for (slot = 0; slot <= currentSlot; ++slot) {
            if (Board.getCountForSide(slot, side) > 0) {
                return slot;
            }
        }

        return currentSlot;
    }

    /**
     * Mirror of findNextOwn: scans downward, then wraps from 23 down to currentSlot.
     */
    private static final int findPrevOwn(int currentSlot, int side) {
        int slot;
        for (slot = currentSlot - 1; slot >= 0; --slot) {
            if (Board.getCountForSide(slot, side) > 0) {
                return slot;
            }
        }

        for (slot = 23; slot >= currentSlot; --slot) {
            if (Board.getCountForSide(slot, side) > 0) {
                return slot;
            }
        }

        return currentSlot;
    }

    /**
     * Like findNextOwn but over slots listed in legalTargets. The wrap stops before currentSlot,
     * so the result is currentSlot only when no other slot in 0 to 23 is legal.
     */
    private static final int findNextTarget(int currentSlot) {
        int slot;
        int index;
        for (slot = currentSlot + 1; slot <= 23; ++slot) {
            for (index = 0; index < Board.legalTargets.length; ++index) {
                if (Board.legalTargets[index] == slot) {
                    return slot;
                }
            }
        }

        for (slot = 0; slot < currentSlot; ++slot) {
            for (index = 0; index < Board.legalTargets.length; ++index) {
                if (Board.legalTargets[index] == slot) {
                    return slot;
                }
            }
        }

        return currentSlot;
    }

    /**
     * Mirror of findNextTarget: scans downward, then wraps from 23 down to the slot after
     * currentSlot.
     */
    private static final int findPrevTarget(int currentSlot) {
        int slot;
        int index;
        for (slot = currentSlot - 1; slot >= 0; --slot) {
            for (index = 0; index < Board.legalTargets.length; ++index) {
                if (Board.legalTargets[index] == slot) {
                    return slot;
                }
            }
        }

        for (slot = 23; slot > currentSlot; --slot) {
            for (index = 0; index < Board.legalTargets.length; ++index) {
                if (Board.legalTargets[index] == slot) {
                    return slot;
                }
            }
        }

        return currentSlot;
    }

    // Searches the opposite half of the board for the first slot holding checkers of the given side.
    private static final int findAdjacent(int currentSlot, int side) {
        // Slots 0 to 5 scan 23 down to 12, 6 to 11 scan 12 up to 23, and 12 to 17 scan 11 down to
        // 0. Every other slot, including 18 to 23 and 26 up, scans 0 up to 11.
        int step = 1;
        int start = 0;
        int end = 11;
        if (currentSlot >= 0 && currentSlot <= 11) {
            if (currentSlot >= 0 && currentSlot <= 5) {
                start = 23;
                end = 12;
                step = -1;
            } else {
                start = 12;
                end = 23;
            }
        } else if (currentSlot >= 12 && currentSlot <= 23) {
            if (currentSlot >= 12 && currentSlot <= 17) {
                start = 11;
                end = 0;
                step = -1;
            }
        }
        int slot;
        // The loop stops on a slot with checkers or once slot is one step past end; the final test
        // tells these apart and gives currentSlot when nothing matched. Example: from 3 with
        // checkers only on 15, it visits 23, 22 … 15 and returns 15.
        do{
            if ((slot = start) == end + step
                    || Board.getCountForSide(slot, side) != 0){
                break;
            }
            start = slot + step;
        }while(true);
        return step == 1
                ? (slot <= end ? slot : currentSlot)
                : (slot >= end ? slot : currentSlot);
    }

    private static final boolean isTarget(int currentSlot) {
        for (int index = 0; index < Board.legalTargets.length; ++index) {
            if (Board.legalTargets[index] == currentSlot) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the first entry of legalTargets, in array order, that lies between from and to
     * inclusive, or -1 if none does.
     */
    private static final int findTargetInRange(int from, int to) {
        for (int index = 0; index < Board.legalTargets.length; ++index) {
            if (Board.legalTargets[index] >= from && Board.legalTargets[index] <= to) {
                return Board.legalTargets[index];
            }
        }

        return -1;
    }

    // Screen position of the cursor on a slot, shifted along the point by the checkers stacked there.
    private static final Point pointFor(int currentSlot) {
        Point point = Board.getPointPosition(currentSlot);
        if (currentSlot >= 26) {
            return point;
        }

        // overlap becomes the smallest positive overlap between stacked checkers for which twice
        // the height of count + 1 checkers fits in 403 minus one checker; the shift binds looser
        // than the multiplication. Example: 30-pixel frames and 8 checkers give 373 available and
        // overlap 10, since 2 * 20 * 9 = 360 fits but 2 * 21 * 9 = 378 does not.
        int overlap = 0;
        int count = Board.getPointCount(currentSlot);
        int available = 403 - Board.checkerSprite.frameHeight;

        do {
            ++overlap;
        } while (available < (Board.checkerSprite.frameHeight - overlap) * (count + 1) <<
                1);

        // States 2, 3 and 4 fall through to the shared code with offset 0, which places the cursor
        // one stacked step further along the point than the -1 used in other states.
        int offset = -1;
        switch (GameLogic.getState()) {
            case 2:
            case 3:
            case 4:
                offset = 0;
            default:
                // On a flipped board the slot is mapped through pointOrder[1], so the shift
                // follows the half the point is drawn in. Slots 0 to 11 shift up, 12 to 23 shift
                // down, and 24 and 25 are not shifted.
                if (Board.flipped
                        && currentSlot >= 0
                        && currentSlot <= 23) {
                    currentSlot = Board.pointOrder[1][currentSlot];
                }

                if (currentSlot >= 0 && currentSlot <= 11) {
                    point.y -= (count + offset)
                            * (Board.checkerSprite.frameHeight - overlap);
                }

                if (currentSlot >= 12 && currentSlot <= 23) {
                    point.y += (count + offset)
                            * (Board.checkerSprite.frameHeight - overlap);
                }

                return point;
        }
    }

    /**
     * Tells whether the cursor may rest on a slot. In state 1 the side to move must have checkers
     * there; in state 2 the slot must be a legal target; in any other state it is false.
     */
    public static final boolean isAvailable(int currentSlot) {
        switch (GameLogic.getState()) {
            case 1:
                if (Board.getCountForSide(currentSlot, GameLogic.turnColor) > 0) {
                    return true;
                }

                return false;
            case 2:
                for (int index = 0; index < Board.legalTargets.length; ++index) {
                    if (Board.legalTargets[index] == currentSlot) {
                        return true;
                    }
                }
        }

        return false;
    }

    /**
     * Draws once per dirty flag and never while suspended. State 1 uses frame 3 of sprite state 0,
     * and states 2 and 4 use frame 1 of the state matching turnColor. Other states draw nothing
     * but still clear dirty.
     */
    public static void paint(Graphics graphics) {
        if (!suspended && dirty) {
            switch (GameLogic.getState()) {
                case 1:
                    cursorSprite.setState(0);
                    cursorSprite.setFrame(3);
                    cursorSprite.draw(graphics, currentPoint.x, currentPoint.y);
                    break;
                case 2:
                case 4:
                    cursorSprite.setState(GameLogic.turnColor);
                    cursorSprite.setFrame(1);
                    cursorSprite.draw(graphics, currentPoint.x, currentPoint.y);
            }

            dirty = false;
        }
    }
}
