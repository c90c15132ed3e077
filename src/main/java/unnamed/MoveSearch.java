package unnamed;

public final class MoveSearch implements Constants {
    /** abort flag remembered from the last search, reused for the swapped dice order. */
    private static boolean abortRequested = false;
    /** flag that says we are finished with current search. */
    private boolean       finished = false;
    /** depth level in case searches are terminated early. */
    private int           depth;
    /** depth level we bottomed out on. */
    public  int           maxDepth;
    /** depth limit trigger. */
    private int           limit;
    /** dice for this search. */
    private byte[]        state;
    
    /** constructor.
     * @param maxMoves the depth limit to hit.
     * */
    public MoveSearch(final int maxMoves) {
        limit = maxMoves;
        depth = 0;
        maxDepth = 0;
        finished = false;
        state = new byte[Board.dice.length];
        System.arraycopy(Board.dice, 0, state, 0, state.length);
    }
    
    /** determine whether or not making this move will force a 
     * win.
     *  @param moveDie the die the move will be made with.
     *  @param start starting point.
     *  @param end ending point.
     *  @return boolean indicating forcing a win.
     *  */
    public static final boolean isWinningMove(final int moveDie, final int start, final int end) {
        byte[] copy;
        MoveSearch search;
        byte side = GameLogic.turnColor;
        
        if (GameLogic.doubleAvailable && (Board.dice[0] == Board.dice[1])) {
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
        copy = new byte[Board.pointStates.length];
        System.arraycopy(Board.pointStates, 0, copy, 0, Board.pointStates.length);

        Board.setCount(copy, start, Board.getCount(copy, start) + 1, side);
        Board.moveChecker(copy, start, end, side);

        if (Board.getCountIfOwner(copy, 24 + side, side) == 15) {
            return true;
        }
        if (Board.movesMade == Board.dieCount - 1) {
            if (hasSixInRow(copy, side, (byte) (1 - side))) {
                return false;
            }
        }
        
        search = new MoveSearch(0);
        search.limit = Board.totalMoves - Board.movesMade - 1;
        if (search.state[0] != moveDie) {
            search.state[2] = search.state[0];
            search.state[0] = search.state[1];
            search.state[1] = search.state[2];
        }
        
        search.search(copy, Board.movesMade + 1, false, Board.canMove);
        if (search.maxDepth == Board.totalMoves - Board.movesMade - 1) {
            return true;
        }
        return false;
    }
    
    /** search.
     * @param b game state to search.
     * @param depth current search depth.
     * @param movesMade whether a move has already been made on this line.
     * @param abort special flag for remembering press move case. */
    public final void search(final byte[] b, final int depth, 
                               final boolean movesMade, 
                               boolean abort) {
        boolean first = false;
        
        int t1 = 0;
        int t2 = 0;
        int pointState, checkerState;
        Point pt;
        if (limit == 0) {
            finished = true;
            maxDepth = 0;
            return;
        }
        pointState = 0;
        byte turn = GameLogic.turnColor;
        byte nonTurn = (byte) (turn == 0 ? 1 : 0);
        
        
        byte[] board = new byte[b.length];
        
        for (int i = 0; i <= 23; i++) { // find moves and save them off.
            if (Board.getCountIfOwner(b, i, turn) > 0) { 
                t1 = t1 | Board.bitMasks[Board.pointOrder[turn][i]];
            }
            if (Board.getCountIfOwner(b, i, nonTurn) > 0) {
                t2 = t2 | Board.bitMasks[Board.pointOrder[turn][i]];
            }
        }
        
        // keep only origins whose destination point is not held by the opponent
        t1 = t1 >>> this.state[depth];
        int t3 = t1 & (t2 | 0xff000000);
        int t4 = (t1 << this.state[depth]) & ~(t3 << this.state[depth]);
        for (int i = 0; i <= 23; i++) {
            if ((pt = findThreat(b, i, turn, this.state[depth])) != null) {
                System.arraycopy(b, 0, board, 0, b.length);
                Board.moveChecker(board, pt.x, pt.y, turn);
                first = recordResult(board, depth, movesMade, first, abort);
            } else {
                checkerState = (t4 & Board.bitMasks[Board.pointOrder[turn][i]]) >>> Board.pointOrder[turn][i];
                if (checkerState == 1) {
                    pointState = Board.pointOrder[turn][i]; 
                    if (pointState == 23) {
                        if (abort) {
                            continue;
                        }
                        abort = true;
                    }
                    System.arraycopy(b, 0, board, 0, b.length);
                    Board.moveChecker(board, i, Board.pointOrder[turn][pointState - this.state[depth]], turn);

                    if (depth == Board.dieCount - 1) {
                        if (hasSixInRow(board, turn, nonTurn)) {
                            continue;
                        }
                    }
                    pt = Point.of(i, Board.pointOrder[turn][pointState - this.state[depth]]);
                    first = recordResult(board, depth, movesMade, first, abort);
                }
            }
            
            if (finished) {
                abortRequested = abort;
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
        
        this.state[2] = this.state[0];
        this.state[0] = this.state[1];
        this.state[1] = this.state[2];
        search(b, 0, false, false);
    }
    
    /** choose the move with the highest depth. 
     * @return determines which dice selected.
     * */
    public final int chooseMove() {
        search(Board.pointStates, 1, false, false);
        if (!finished) {
            return 1;
        }
        this.state[2] = this.state[0];
        this.state[0] = this.state[1];
        this.state[1] = this.state[2];
        finished = false;
        search(Board.pointStates, 1, false, abortRequested);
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
     * @param abort flag for remembering if we should stop searching.
     * @return value for the first flag (true). */ 
    private boolean recordResult(final byte[] b, final int depth, 
                                 final boolean movesMade,
                                 final boolean first, final boolean abort) {
        boolean temp = first;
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
        if (this.depth == limit) {
            finished = true;
        } else if (depth < (Board.dieCount - 1)) {
            this.search(b, depth + 1, true, abort);
        }
        
        return temp;
    }
    
    /** check for threats after move.
     * @param b board to check for threats.
     * @param p point to check.
     * @param turn turn color.
     * @param max_moves die value to move with.
     * @return the point. */
    public static final Point findThreat(final byte[] b, final int p, final byte turn,
                                 final byte max_moves) {
        int home;
        int endPoint;
        if (Board.getCountIfOwner(b, p, turn) == 0) {
            return null;
        }
        int checker = Board.pointOrder[turn][p];
        if (!Board.isAllHome(turn, b)) {
            return null;
        }
        home = 0;
        if (turn == 0) { 
            home = 24;
        } else { 
            home = 25;
        }
        if (checker > 5) {
            return null;
        }
        
        endPoint = max_moves - 1;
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
        int b4 = 0;
        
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
                if (Board.pointOrder[opp][Board.pointOrder[turn][i]] == 0) {
                    return true;
                }
                for (int j = Board.pointOrder[opp][Board.pointOrder[turn][i]] - 1; j >= 0; j--) {
                    if (Board.getCountIfOwner(b, Board.pointOrder[opp][j], opp) > 0) {
                        i = point - 1;
                        countInRow = 0;
                        b4 = 1;
                        break;
                    }
                }
                if (b4 == 0) {
                    return true;
                } else {
                    b4 = 0;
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
                    for (int l = i - 1; l >= Board.pointOrder[turn][12]; l--) {                                
                        if (Board.getCountIfOwner(b, l, opp) > 0) {
                            i = (point == 0) ? 23 : point - 1;
                            countInRow = 0;
                            b4 = 1;
                            break;
                        }
                    }
                    if (b4 == 0) {
                        return true;
                    } else {
                        b4 = 0;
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
            return false;
        }
    }
}
