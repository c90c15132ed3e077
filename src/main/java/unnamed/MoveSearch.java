package unnamed;

/**
 * Depth-limited search that counts how many dice moves can still be played, trying both dice
 * orders.
 */
public final class MoveSearch implements Constants {
    /** head-used flag remembered from the last search, reused for the swapped dice order. */
    private static boolean lastHeadUsed = false;
    /** flag that says we are finished with current search. */
    private boolean       finished = false;
    /** depth level in case searches are terminated early. */
    private int           depth;
    /** depth level we bottomed out on. */
    public  int           maxDepth;
    /** depth limit trigger. */
    private int           limit;
    /** dice for this search. */
    private byte[]        dice;
    
    /** constructor.
     * @param maxMoves the depth limit to hit.
     * */
    public MoveSearch(final int maxMoves) {
        limit = maxMoves;
        depth = 0;
        maxDepth = 0;
        finished = false;
        // The dice are copied so that swapping their order here leaves Board.dice unchanged. Index
        // 2 serves as the swap slot.
        dice = new byte[Board.dice.length];
        System.arraycopy(Board.dice, 0, dice, 0, dice.length);
    }
    
    /** determine whether this move still lets the player use all the
     * remaining moves, without an illegal six-prime.
     *  @param moveDie the die the move will be made with.
     *  @param start starting point.
     *  @param end ending point.
     *  @return boolean indicating a legal move.
     *  */
    public static final boolean isLegalMove(final int moveDie, final int start, final int end) {
        byte[] copy;
        MoveSearch search;
        byte side = GameLogic.turnColor;
        
        // Special case for doubles while allOnHead is set. For 3 or 4, the move is legal only if
        // more than 12 of the side's checkers are still on its point 23. For 5, it is legal if the
        // opponent holds its point 15 or 20, and otherwise the general search decides. For 6, it
        // is always legal.
        if (GameLogic.allOnHead && (Board.dice[0] == Board.dice[1])) {
            switch (Board.dice[0]) {
                case 3: 
                case 4: 
                {
                    int point = Board.pointOrder[side][23];
                    return Board.getCountForSide(point, side) > 12;
                }
                case 5:
                {
                    int p15 = Board.pointOrder[1 - side][15];
                    int p20 = Board.pointOrder[1 - side][20];
                    int point15 = Board.getCountForSide(p15, 1 - side);
                    int point20 = Board.getCountForSide(p20, 1 - side);

                    if (point15 > 0 || point20 > 0) {
                        return true;
                    }
                    break;
                }
                case 6:
                    return true;
                default: break;
            }
        }
        // The move is tried on a copy, so Board.pointStates is not changed.
        copy = new byte[Board.pointStates.length];
        System.arraycopy(Board.pointStates, 0, copy, 0, Board.pointStates.length);

        Board.setCount(copy, start, Board.getCount(copy, start) + 1, side);
        Board.moveChecker(copy, start, end, side);

        // If all 15 checkers are in the bear-off slot (24 for side 0, 25 for side 1), the move is
        // legal at once.
        if (Board.getCountIfOwner(copy, 24 + side, side) == 15) {
            return true;
        }
        // The six-in-a-row rule is checked only on the last die of the turn.
        if (Board.movesMade == Board.dieCount - 1) {
            if (hasSixInRow(copy, side, (byte) (1 - side))) {
                return false;
            }
        }
        
        search = new MoveSearch(0);
        // The limit is the number of moves that must still be playable after this one.
        search.limit = Board.totalMoves - Board.movesMade - 1;
        // Swaps so that dice[0] is the die used now. The search then starts at depth movesMade+1
        // and uses the remaining dice.
        if (search.dice[0] != moveDie) {
            search.dice[2] = search.dice[0];
            search.dice[0] = search.dice[1];
            search.dice[1] = search.dice[2];
        }
        
        search.search(copy, Board.movesMade + 1, false, Board.headBlocked);
        // The move is legal only if every remaining move can still be made. For example, with
        // totalMoves 2 and movesMade 0, the search must reach a depth of 1.
        if (search.maxDepth == Board.totalMoves - Board.movesMade - 1) {
            return true;
        }
        return false;
    }
    
    /** search.
     * @param b game state to search.
     * @param depth current search depth.
     * @param movesMade whether a move has already been made on this line.
     * @param headUsed whether a checker already left the head on this line. */
    public final void search(final byte[] b, final int depth, 
                               final boolean movesMade, 
                               boolean headUsed) {
        boolean first = false;
        
        int ownMask = 0;
        int oppMask = 0;
        int fromIndex, movable;
        Point pt;
        // A limit of 0 leaves nothing to play, so the search finishes at depth 0.
        if (limit == 0) {
            finished = true;
            maxDepth = 0;
            return;
        }
        fromIndex = 0;
        byte turn = GameLogic.turnColor;
        byte nonTurn = (byte) (turn == 0 ? 1 : 0);
        
        
        byte[] board = new byte[b.length];
        
        // Builds one bit per point, ordered as the turn sees them, for own and opponent checkers.
        for (int i = 0; i <= 23; i++) { // find moves and save them off.
            if (Board.getCountIfOwner(b, i, turn) > 0) { 
                ownMask = ownMask | Board.bitMasks[Board.pointOrder[turn][i]];
            }
            if (Board.getCountIfOwner(b, i, nonTurn) > 0) {
                oppMask = oppMask | Board.bitMasks[Board.pointOrder[turn][i]];
            }
        }
        
        // keep only origins whose destination point is not held by the opponent
        ownMask = ownMask >>> this.dice[depth];
        // After the shift, each origin bit sits on its destination. Destinations held by the
        // opponent count as blocked, and so do bits 24-31. Origins whose index is lower than the
        // die fall off the low end.
        int blockedMask = ownMask & (oppMask | 0xff000000);
        // Shifting back gives the origins whose destination is free. For example, with die 3, a
        // checker at bit 10 is dropped if the opponent holds bit 7.
        int movableMask = (ownMask << this.dice[depth]) & ~(blockedMask << this.dice[depth]);
        for (int i = 0; i <= 23; i++) {
            // A bear-off is tried first for each point. Only if none is possible is a normal move
            // considered.
            if ((pt = findBearOff(b, i, turn, this.dice[depth])) != null) {
                System.arraycopy(b, 0, board, 0, b.length);
                Board.moveChecker(board, pt.x, pt.y, turn);
                first = recordResult(board, depth, movesMade, first, headUsed);
            } else {
                movable = (movableMask & Board.bitMasks[Board.pointOrder[turn][i]]) >>> Board.pointOrder[turn][i];
                if (movable == 1) {
                    fromIndex = Board.pointOrder[turn][i]; 
                    // Only one checker may leave the head (index 23) on a line of moves. Once set,
                    // headUsed stays true for the rest of this loop and deeper levels.
                    if (fromIndex == 23) {
                        if (headUsed) {
                            continue;
                        }
                        headUsed = true;
                    }
                    System.arraycopy(b, 0, board, 0, b.length);
                    Board.moveChecker(board, i, Board.pointOrder[turn][fromIndex - this.dice[depth]], turn);

                    // On the last die, moves that would build a forbidden six-in-a-row are
                    // skipped.
                    if (depth == Board.dieCount - 1) {
                        if (hasSixInRow(board, turn, nonTurn)) {
                            continue;
                        }
                    }
                    pt = Point.of(i, Board.pointOrder[turn][fromIndex - this.dice[depth]]);
                    first = recordResult(board, depth, movesMade, first, headUsed);
                }
            }
            
            // The head flag is saved so that chooseMove can reuse it for the swapped dice order.
            if (finished) {
                lastHeadUsed = headUsed;
                return;
            }
        }
    }
    
    /** get moves for current dice and search those forward.
     * @param b board to pass through search.
     * maintains the original moves for the turn. */
    public final void searchRoot(final byte[] b) {
        search(b, 0, false, false);
        if (finished) {
            return;
        }
        
        // If the first order cannot reach the limit, the same board is searched again with the two
        // dice swapped.
        this.dice[2] = this.dice[0];
        this.dice[0] = this.dice[1];
        this.dice[1] = this.dice[2];
        search(b, 0, false, false);
    }
    
    /** choose the move with the highest depth. 
     * @return determines which dice selected.
     * */
    public final int chooseMove() {
        // The search starts at depth 1, so it begins with dice[1]. It returns 1 when this order
        // does not reach the limit, and every other path returns 0.
        search(Board.pointStates, 1, false, false);
        if (!finished) {
            return 1;
        }
        this.dice[2] = this.dice[0];
        this.dice[0] = this.dice[1];
        this.dice[1] = this.dice[2];
        // finished is cleared so the second pass can report its own result.
        finished = false;
        search(Board.pointStates, 1, false, lastHeadUsed);
        if (!finished) {
            return 0;
        }
        return 0;
    }
    
    /** record the move count and number of moves made.
     * @param b the board state to search.
     * @param depth current search depth.
     * @param movesMade whether a move has already been made on this line.
     * @param first flag for remembering first time through.
     * @param headUsed whether a checker already left the head on this line.
     * @return value for the first flag (true). */ 
    private boolean recordResult(final byte[] b, final int depth, 
                                 final boolean movesMade,
                                 final boolean first, final boolean headUsed) {
        boolean temp = first;
        // The first move on a line counts as depth 1. Later moves count as depth+1.
        if (movesMade) {
            if (!first) {
                temp = true;
                this.depth++;
            } else {
                this.depth = depth + 1;
            }
        } else {
            this.depth = 1;
        }
        if (this.maxDepth < this.depth) {
            this.maxDepth = this.depth;
        }
        // The search stops once the limit is reached, and otherwise recurses while dice remain.
        // For example, with dieCount 2, a move at depth 0 followed by one at depth 1 gives depth
        // 2.
        if (this.depth == limit) {
            finished = true;
        } else if (depth < (Board.dieCount - 1)) {
            this.search(b, depth + 1, true, headUsed);
        }
        
        return temp;
    }
    
    /** the bear-off move of a checker, if it may bear off.
     * @param b board to check for threats.
     * @param p point to check.
     * @param turn turn color.
     * @param die die value to move with.
     * @return the point. */
    public static final Point findBearOff(final byte[] b, final int p, final byte turn,
                                 final byte die) {
        int home;
        int endPoint;
        if (Board.getCountIfOwner(b, p, turn) == 0) {
            return null;
        }
        int checker = Board.pointOrder[turn][p];
        // Bear-off is allowed only when all of the turn's checkers are home and this checker is at
        // position 0 to 5.
        if (!Board.isAllHome(turn, b)) {
            return null;
        }
        home = 0;
        // The bear-off slot is 24 for side 0 and 25 for side 1.
        if (turn == 0) { 
            home = 24;
        } else { 
            home = 25;
        }
        if (checker > 5) {
            return null;
        }
        
        // A die d reaches exactly position d-1. For example, die 4 reaches position 3. A smaller
        // die cannot bear this checker off.
        endPoint = die - 1;
        if (endPoint < checker) {
            return null;
        }
        if (checker == endPoint) {
            if (Board.getCountIfOwner(b, Board.pointOrder[turn][checker], turn) > 0) {
                return Point.of(Board.pointOrder[turn][checker], home);
            } else {
                return null;
            }
        }
        // A larger die may bear off only from the farthest occupied point. For example, die 6
        // takes a checker at 3 only if positions 4 and 5 are empty.
        for (int i = 5; i > checker; i--) {
            if (Board.getCountIfOwner(b, Board.pointOrder[turn][i], turn) > 0) {
                return null;
            }
        }
        return Point.of(Board.pointOrder[turn][checker], home);
    }
    
    /** iterate through the points in search of a six-in-a-row.
     * @param b the board to search through.
     * @param turn the turn color.
     * @param opp the opponent to look for.
     * @return a flag for whether or not there is a six in row. */
    public static final boolean hasSixInRow(final byte[] b, final byte turn, 
                                            final byte opp) {
        int countInRow = 0;
        int point = 0;
        int opponentAhead = 0;
        
        // Counts runs of occupied points from position 23 downward in the turn's order.
        for (int i = 23; i >= 0; i--) {
            if (Board.getCountIfOwner(b, Board.pointOrder[turn][i], turn) > 0) {
                countInRow++;
                if (countInRow == 1) {
                    point = i; 
                }
            } else {
                countInRow = 0;
            }
            if (countInRow == 6) {
                // Opponent position 0 means no point lies ahead of the run for the opponent, so
                // the six is forbidden.
                if (Board.pointOrder[opp][Board.pointOrder[turn][i]] == 0) {
                    return true;
                }
                // If the opponent has a checker ahead of the run, the run is allowed. It is
                // abandoned and the scan resumes below its first point.
                for (int j = Board.pointOrder[opp][Board.pointOrder[turn][i]] - 1; j >= 0; j--) {
                    if (Board.getCountIfOwner(b, Board.pointOrder[opp][j], opp) > 0) {
                        i = point - 1;
                        countInRow = 0;
                        opponentAhead = 1;
                        break;
                    }
                }
                if (opponentAhead == 0) {
                    return true;
                } else {
                    opponentAhead = 0;
                }
            }
        }
        countInRow = 0;
        int[] tempPointOrder = Board.pointOrder[turn];
        int start = 4;
        outerTwo:
        while (true) {
            // find 6 consecutive checkers by raw point index, from the turn's
            // point 4 down to its point 18, wrapping around after its point 0
            int i = tempPointOrder[start];
            while (i != Board.pointOrder[turn][18]) {
                if (Board.getCountIfOwner(b, i, turn) > 0) {
                    countInRow++;
                    if (countInRow == 1) {
                        point = i;
                    }
                } else {
                    countInRow = 0;
                }
                if (countInRow == 6) {
                    // Looks for opponent checkers on raw indices below the run, down to the turn's
                    // point 12.
                    for (int l = i - 1; l >= Board.pointOrder[turn][12]; l--) {                                
                        if (Board.getCountIfOwner(b, l, opp) > 0) {
                            // Index 0 wraps to 23 when resuming after a run that began at point 0.
                            i = (point == 0) ? 23 : point - 1;
                            countInRow = 0;
                            opponentAhead = 1;
                            break;
                        }
                    }
                    if (opponentAhead == 0) {
                        return true;
                    } else {
                        opponentAhead = 0;
                        continue;
                    }
                }
                if ((i == Board.pointOrder[turn][0])) {
                    tempPointOrder = Board.pointOrder[turn];
                    start = 23;
                    continue outerTwo;
                }
                i--;
            }
            // Reached only after a full pass finds no run without an opponent checker ahead.
            return false;
        }
    }
}
