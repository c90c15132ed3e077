/*
 * Keeps the board model for a two-player dice board game in static fields and draws it on a 360 by
 * 640 canvas. Checker counts and owners are packed into pointStates, and pointOrder maps between
 * board indices and each colour's own numbering, where own index 23 is the starting head point and
 * moves count down toward 0. A turn runs startTurn, then selectDestinations when a checker is
 * lifted and makeMove when it is dropped, while undoMove reverses the last move. Each of these
 * steps logs into GameLogic.boardState as four-byte move records. Drawing is lazy: changes set
 * dirty flags or queue slot numbers in pendingRedraws, paintDirty repaints only those regions, and
 * paintFull redraws everything.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Board implements Constants {
   private static boolean statusDirty = false;           // Player name labels
   private static boolean messageDirty = false;          // HUD message bar
   private static boolean diceDirty = false;            // Triggers paintDice
   private static boolean barDirty = false;              // Bottom icon row
   private static boolean legalDirty = false;            // Legal move target markers
   private static boolean panelsDirty = false;           // Score panel backgrounds
   private static boolean cubeDirty = false;             // Doubling cube
   private static boolean timesDirty = false;           // Time labels at button row
   private static boolean countsDirty = false;          // Pip counts on panels
   /**
    * When true, the view is rotated so that the two rows and the two bear-off trays swap places on
    * screen. getPointPosition, paintTargets, paintCube, paintPoint and layoutLabels all test it.
    */
   public static boolean flipped = false;
   /**
    * Set by updateHeadBlocked. When true, getLegalTargets returns no destinations for a checker
    * lifted from the mover's own point 23.
    */
   public static boolean headBlocked;
   // pointStates[0..23] = checker count on each point (high bit = owner color)
   // pointStates[24 + color] = checkers borne off by that color
   public static byte[] pointStates;
   /**
    * Holds four entries. Entries 0 and 1 are the rolled faces. Entries 2 and 3 hold copies for a
    * double, and entry 2 also serves as the swap temporary when startTurn sorts the two dice.
    */
   public static byte[] dice;
   /**
    * Holds one state per shown die. 0 means free, 1 means used, and 2 means chosen for the move in
    * progress. The value 3 in entry 0 makes paintDice draw both dice with drawAndAdvance.
    */
   public static byte[] dieUsed;
   public static int[] bitMasks;
   /**
    * Filled by getLegalTargets. Entry 0 is the board index the checker was lifted from, and the
    * other entries are reachable board indices, including 24 or 25 for bearing off. It is null
    * while no checker is held.
    */
   public static byte[] legalTargets;
   /**
    * Holds the sprite state of each bottom icon, indexed by element number minus 26, so elements
    * 26, 27 and 28 map to entries 0 to 2.
    */
   private static byte[] barCounts;
   /**
    * Set to how many whole checker frames fit in 201 pixels. paintPoint uses stackSpacing + 1
    * frames as the clip height of a point.
    */
   private static int stackSpacing;
   /**
    * Set to 2, or to 4 on a double, by startTurn. computeMoveCount passes it to MoveSearch.
    */
   public static int dieCount;
   /**
    * Counts the moves completed this turn. Move record k sits at boardState[4k-2 .. 4k+1], so
    * movesMade also indexes the last record.
    */
   public static int movesMade;
   /**
    * Holds the number of moves the roll allows, from Sensor or computeMoveCount. A value of -1
    * means the search threw an exception.
    */
   public static int totalMoves;
   /**
    * Holds the x coordinates of the two drawn dice, set by updateDiePositions and read by
    * paintDice.
    */
   private static int[] positionX;
   /**
    * Row 0 is the identity. Row 1 rotates by 12, so row 1 index 23 is board point 11. Applying row
    * 1 twice gives the identity, so the same row converts board to own numbering and own to board
    * numbering.
    */
   public static int[][] pointOrder = new int[2][24];
   /**
    * topY and bottomY are the label baselines computed by layoutLabels. Black's name and the top
    * pip count use topY.
    */
   private static int topY;
   private static int bottomY;
   private static int fontHeight;
   /**
    * Pip totals kept by recountPips and decreased by subtractPips. A checker on own index i counts
    * i + 1 pips.
    */
   public static int pipWhite;
   public static int pipBlack;
   public static String whiteName = "";
   public static String blackName = "";
   private static String message = "";
   private static String messageDetail = "";
   /**
    * Queue of slot numbers to repaint. Values below 26 are points or trays, and 26 or above
    * repaint the whole icon row.
    */
   public static Vector pendingRedraws = null;
   public static AnimatedImage checkerSprite = null;
   public static AnimatedImage numberSprite = null;
   public static AnimatedImage barSprite = null;
   private static FontRenderer font = null;

   private Board() {   }

   /**
    * Must run before any other method. It allocates every array, loads sprites and font, and fills
    * pointOrder. The dice start as 6 and 6, and every icon starts in state 1. The font is loaded
    * only while null, so after release clears it the next initialize loads it again.
    */
   public static void initialize() {
      pointStates = new byte[26];
      dice = new byte[4];
      dice[0] = 6;
      dice[1] = 6;
      positionX = new int[2];
      dieUsed = new byte[2];
      barCounts = new byte[3];

      for(int i = 0; i < barCounts.length; ++i)
         barCounts[i] = 1;

      pendingRedraws = new Vector();
      bitMasks = new int[24];

      for(int i = 0; i <= 23; ++i)
         bitMasks[i] = 1 << i;

      headBlocked = false;
      flipped = false;
      CanvasScreen.setBackground(Resources.getSplash(2));
      checkerSprite = Resources.getSprite(2);
      numberSprite = Resources.getSprite(3);
      barSprite = Resources.getSprite(4);
      // Integer division, so any remainder of the 201 pixels is dropped.
      stackSpacing = 201 / checkerSprite.frameHeight;
      if (font == null) {
         font = Resources.getFont(2);
         fontHeight = font.baseHeight();
      }

      for(int i = 0; i <= 23; ++i)
         pointOrder[0][i] = i;

      // Own indices 0..11 of black map to board 12..23, and own indices 12..23 map to board 0..11.
      for(int i = 0; i < 12; ++i)
         pointOrder[1][i] = 12 + i;

      for(int i = 12; i <= 23; ++i)
         pointOrder[1][i] = i - 12;

   }

   /**
    * Both colours start with 15 checkers on their own index 23. For black that is board point 11,
    * because pointOrder[1][23] is 11.
    */
   public static void placeStartingCheckers() {
      setPointCount(23, 15, (byte)0);
      setPointCount(11, 15, (byte)1);
      recountPips();
   }

   /**
    * Rebuilds both totals from the board. At the start each side has 15 checkers on own index 23,
    * so each total is 15 * 24 = 360. Black's counts are read through pointOrder[1], so both
    * colours are weighted by their own distance from bearing off.
    */
   public static void recountPips() {
      pipBlack = 0;
      pipWhite = 0;

      for(int i = 23; i >= 0; --i) {
         int blackCount = getCountForSide(pointOrder[1][i], 1);
         int whiteCount = getCountForSide(i, 0);
         pipBlack += (i + 1) * blackCount;
         pipWhite += (i + 1) * whiteCount;
      }

      markCountsDirty();
   }

   /**
    * Applies to the colour in GameLogic.turnColor only. Callers pass a negative value to add pips
    * back, as undoMove does.
    */
   private static void subtractPips(int pips) {
      switch(GameLogic.turnColor) {
      case 0:
         pipWhite -= pips;
         break;
      case 1:
         pipBlack -= pips;
      }

      markCountsDirty();
   }

   /**
    * bar must be 26, 27 or 28, otherwise the index falls outside barCounts.
    */
   public static final byte getBarCount(int bar) {
      return barCounts[bar - 26];
   }

   public static final void setBarCount(int bar, byte value) {
      barCounts[bar - 26] = value;
      markBarDirty();
   }

   /**
    * Reads the source count before incrementing the destination. Both points are then stamped with
    * the given colour, or have the owner bit cleared when their count reaches zero.
    */
   public static final void moveChecker(byte[] states, int from, int to, byte color) {
      int fromCount = getCount(states, from);
      setCount(states, to, getCount(states, to) + 1, color);
      setCount(states, from, fromCount - 1, color);
   }

   /**
    * Same packing as setCount but writes the live pointStates. The count occupies the low bits,
    * and the owner bit is set only when the count is non-zero, so an empty point always reads as
    * owned by colour 0.
    */
   private static void setPointCount(int point, int count, byte owner) {
      pointStates[point] = (byte)count;
      if (count != 0) {
         pointStates[point] = (byte)(pointStates[point] | owner << 7);
      } else {
         pointStates[point] = (byte)(pointStates[point] | 0);
      }

   }

   /**
    * Only the low four bits are read back through the & 15 mask, so counts above 15 do not
    * round-trip.
    */
   public static final void setCount(byte[] states, int point, int count, byte owner) {
      states[point] = (byte)count;
      if (count != 0) {
         states[point] = (byte)(states[point] | owner << 7);
      } else {
         states[point] = (byte)(states[point] | 0);
      }

   }

   public static final int getPointCount(int point) {
      return pointStates[point] & 15;
   }

   public static final int getCount(byte[] states, int point) {
      return states[point] & 15;
   }

   /**
    * Returns 0 for an empty point or a point owned by the other colour. Callers can therefore test
    * "no opposing checkers" as getCountForSide(point, opponent) == 0.
    */
   public static final int getCountForSide(int point, int side) {
      if (getOwner(point) == side)
         return pointStates[point] & 15;
      else
         return 0;
   }

   public static final int getCountIfOwner(byte[] states, int point, int side) {
      if (getOwnerOf(states, point) == side)
         return states[point] & 15;
      else
         return 0;
   }

   private static byte getOwner(int point) {
      return (byte)((pointStates[point] & 128) >>> 7);
   }

   private static byte getOwnerOf(byte[] states, int point) {
      return (byte)((states[point] & 128) >>> 7);
   }

   /**
    * Entries 24 and 25 hold the borne-off totals for colours 0 and 1.
    */
   public static final int getBorneOffCount(byte[] states, byte color) {
      return states[24 + color] & 15;
   }

   /**
    * Takes a board index. The home board is board 0..5 for colour 0 and board 12..17 for colour 1,
    * which is own indices 0..5 for both colours.
    */
   private static boolean isInHomeBoard(int point, byte color) {
      int start;
      int end;
      if (color == 0) {
         start = 0;
         end = 5;
      } else {
         start = 12;
         end = 17;
      }

      int boundary = end;
      if (point >= start && point <= boundary)
         return true;
      return false;
   }

   /**
    * True when the colour's checkers in its home board plus those already borne off add up to all
    * 15, so no checker remains outside home.
    */
   public static final boolean isAllHome(byte color, byte[] states) {
      int start;
      int end;
      if (color == 0) {
         start = 0;
         end = 5;
      } else {
         start = 12;
         end = 17;
      }

      int boundary = end;
      int sum = 0;

      for(int i = start; i <= boundary; ++i)
         sum += getCountIfOwner(states, i, color);

      if (sum + getBorneOffCount(states, color) == 15)
         return true;
      return false;
   }

   /**
    * Flips the view, then recomputes the dice x positions for the new orientation. It re-applies
    * the current slot so the cursor follows, then asks for a full repaint.
    */
   public static void switchTurn() {
      flipped = !flipped;
      updateDiePositions();
      SlotNavigator.setSlot(SlotNavigator.currentSlot);
      GameCanvas.requestFullRedraw();
   }

   /**
    * Prepares a new turn from the values already in dice. A double expands to four dice. The
    * number of playable moves comes from Sensor when colour 1 moves in game mode 0, and from
    * computeMoveCount otherwise.
    */
   public static final void startTurn() {
      GameLogic.diceRolled = true;
      // Records whether the mover still has all 15 checkers on its head. updateHeadBlocked uses
      // this to allow a second checker off the head on some doubles.
      GameLogic.allOnHead = getCountForSide(pointOrder[GameLogic.turnColor][23], GameLogic.turnColor) == 15;
      movesMade = 0;
      dieCount = 2;
      if (dice[0] == dice[1]) {
         dieCount = 4;
         dice[3] = dice[0];
         dice[2] = dice[0];
      }

      int moveCount;
      if (GameLogic.turnColor == 1 && GameLogic.gameMode == 0) {
         Sensor.plan(pointStates, dice);
         moveCount = Sensor.stepCount();
      } else {
         moveCount = computeMoveCount();
      }

      totalMoves = moveCount;
      // Lays out a 4-byte header, with type 13 at [0] and the move total at [1], followed by one
      // 4-byte record per move. Move k stores the die index at 4k-2, the head flag at 4k-1, the
      // origin at 4k and the destination at 4k+1. For 2 moves the array has 12 bytes, and the last
      // index written is 9.
      GameLogic.boardState = new byte[4 + (totalMoves << 2)];
      GameLogic.boardState[0] = 13;
      GameLogic.boardState[1] = (byte)totalMoves;
      int dieIndex;
      // With no legal move, both dice are shown as used.
      if (totalMoves == 0) {
         setDie(0, (byte)1);
         dieIndex = 1;
         setDie(dieIndex, (byte)1);
      } else if (totalMoves == 1) {
         if (dice[0] == dice[1]) {
            dieIndex = 0;
         } else {
            if (dice[0] > dice[1]) {
               dice[2] = dice[0];
               dice[0] = dice[1];
               dice[1] = dice[2];
            }

            MoveSearch search;
            dieIndex = (search = new MoveSearch(totalMoves)).chooseMove();
         }

         setDie(dieIndex, (byte)1);
      }

      numberSprite.setFrame(dice[0] - 1);
      numberSprite.setFrame(dice[1] - 1);
   }

   /**
    * Asks MoveSearch for the deepest playable sequence. If the search throws, it returns -1.
    */
   private static int computeMoveCount() {
      try {
         MoveSearch search = new MoveSearch(dieCount);
         if (dieCount == 4) {
            if (getCountForSide(pointOrder[GameLogic.turnColor][23], GameLogic.turnColor) != 15) {
               search.search(pointStates, 0, false, false);
               return search.maxDepth;
            }

            // When all 15 checkers are still on the head and a double is rolled, the count is
            // fixed: 4 moves for 3-3, 4-4 and 5-5, and 2 moves for 6-6. Any other double runs the
            // full search.
            switch(dice[0]) {
            case 3:
            case 4:
            case 5:
               search.maxDepth = 4;
               return 4;
            case 6:
               search.maxDepth = 2;
               return 2;
            default:
               search.search(pointStates, 0, false, false);
               return search.maxDepth;
            }
         } else {
            search.searchRoot(pointStates);
            return search.maxDepth;
         }
      } catch (Exception e) {
         return -1;
      }
   }

   /**
    * target is a board index, or 24/25 for a tray. Board points are turned into the mover's own
    * numbering, and pointOrder also turns the held checker's origin into own numbering, so the
    * distance between them matches a die value.
    */
   public static final void markLegal(int target) {
      if (target <= 23)
         target = pointOrder[GameLogic.turnColor][target];

      int from = pointOrder[GameLogic.turnColor][legalTargets[0]];
      if (target <= 23 && from <= 23) {
         // When a checker is dropped back where it came from, any die in state 2 returns to 0 and
         // used dice stay at 1.
         if (from == target) {
            for(int i = 0; i < dice.length >> 1; ++i)
               setDie(i, dieUsed[i] == 1 ? (byte)1 : (byte)0);
         } else {
            // The die equal to the distance is highlighted as 2 unless it is already used.
            // Example: from own 20 to own 16 with dice 4 and 2 highlights die 0 and leaves die 1
            // at 0. On a double, a die is skipped if the other die is already highlighted, so only
            // one shows as chosen.
            int dist = Math.abs(from - target);

            for(int i = 0; i < dice.length >> 1; ++i) {
               int state;
               if (dice[i] == dist) {
                  if (dice[0] == dice[1] && dieUsed[i == 0 ? 1 : 0] == 2)
                     continue;

                  state = dieUsed[i] == 1 ? 1 : 2;
               } else {
                  state = dieUsed[i] == 1 ? 1 : 0;
               }

               setDie(i, (byte)state);
            }
         }
      } else {
         // This handles bearing off, where a die needs to be at least the origin's own index + 1.
         // The two dice are scanned starting with the smaller one, so the smallest unused die that
         // suffices is chosen. Example: from own 2 with dice 5 and 4, extra is 3, the scan starts
         // at index 1, and the 4 is selected.
         int extra = from + 1;
         int start = 0;
         int end = dice.length >> 1;
         int step = 1;
         if (dice[1] < dice[0]) {
            start = (dice.length >> 1) - 1;
            end = -1;
            step = -1;
         }

         for(int i = start; i != end; i += step) {
            if (dice[i] >= extra && dieUsed[i] != 1) {
               setDie(i, (byte)2);
               setDie(i == 0 ? 1 : 0, dieUsed[i == 0 ? 1 : 0] == 1 ? (byte)1 : (byte)0);
               break;
            }
         }
      }

      markDiceDirty();
   }

   /**
    * Reverses move record movesMade. The checker goes back from the recorded destination to the
    * recorded origin. The head flag is cleared before updateHeadBlocked recounts, and the die
    * named in the record is freed.
    */
   public static void undoMove() {
      byte from = GameLogic.boardState[4 * movesMade + 1];
      byte to = GameLogic.boardState[4 * movesMade];
      GameLogic.boardState[4 * movesMade - 1] = 0;
      updateHeadBlocked();
      moveChecker(pointStates, from, to, GameLogic.turnColor);
      dieUsed[GameLogic.boardState[4 * movesMade - 2]] = 0;
      addRedraw(from);
      addRedraw(to);
      SlotNavigator.setSlot(to);
      // A checker taken back from a tray counts as own index -1. Example: undoing a bear-off from
      // own 2 calls subtractPips(-1 - 2), which adds back the 3 pips recountPips gives that point.
      int playerFrom = from > 23 ? -1 : pointOrder[GameLogic.turnColor][from];
      subtractPips(playerFrom - pointOrder[GameLogic.turnColor][to]);
      --movesMade;
      if (dice[0] == dice[1])
         setMessage("", Localization.get("move") + " " + movesMade + "/" + totalMoves);

      int barIndex;
      byte barValue;
      // Icon 26 returns to state 1 once every move of the turn has been undone, and state 0
      // otherwise.
      if (movesMade == 0) {
         barIndex = 26;
         barValue = 1;
      } else {
         barIndex = 26;
         barValue = 0;
      }

      setBarCount(barIndex, barValue);
   }

   /**
    * Lifts one checker from the current slot by lowering its count. The next record's head flag is
    * set when the checker comes from own index 23, so isHeadLimitReached counts it. Legal targets
    * are then computed for the held checker.
    */
   public static void selectDestinations() {
      setPointCount(SlotNavigator.currentSlot, getPointCount(SlotNavigator.currentSlot) - 1, GameLogic.turnColor);
      int state = pointOrder[GameLogic.turnColor][SlotNavigator.currentSlot] == 23 ? 1 : 0;
      GameLogic.boardState[4 * (movesMade + 1) - 1] = (byte)state;
      legalTargets = getLegalTargets(SlotNavigator.currentSlot);
      markTargetsDirty();
      int subState;
      // In state 1 the player chooses the destination interactively through state 2. In any other
      // state, the navigator is instead given the destination already stored in the next record,
      // via buildQueue, and the state becomes 4.
      if (GameLogic.getState() == 1) {
         GameLogic.setState(2);
         subState = 2;
      } else {
         SlotNavigator.setSlot(SlotNavigator.currentSlot);
         SlotNavigator.buildQueue(GameLogic.boardState[4 * (movesMade + 1) + 1]);
         GameLogic.setState(4);
         subState = 0;
      }

      GameLogic.setSubState(subState);
      SlotNavigator.setSlot(SlotNavigator.currentSlot);
      addRedraw(SlotNavigator.currentSlot);
   }

   /**
    * Drops the held checker onto the current slot and charges the pips for the move. A drop on a
    * tray counts as own index -1, so bearing off from own 2 costs 3 pips. Dropping back on the
    * origin cancels the pick-up, because selectDestinations already removed the checker there.
    */
   public static void makeMove() {
      int slot = SlotNavigator.currentSlot;
      int count = getCount(pointStates, slot);
      setCount(pointStates, slot, count + 1, GameLogic.turnColor);
      byte player = slot > 23 ? -1 : (byte)pointOrder[GameLogic.turnColor][(byte)slot];
      int pips = pointOrder[GameLogic.turnColor][legalTargets[0]] - player;
      subtractPips(pips);
      if (slot == legalTargets[0]) {
         GameLogic.setState(1);
         GameLogic.setSubState(1);
         legalTargets = null;
         // Clears the head flag set by selectDestinations, because the checker never left the
         // head.
         if (pointOrder[GameLogic.turnColor][slot] == 23) {
            GameLogic.boardState[4 * (movesMade + 1) - 1] = 0;
         }

         updateHeadBlocked();
         SlotNavigator.setSlot(slot);
         markPanelsDirty();
         markCubeDirty();
         addRedraw(slot);
      } else {
         setBarCount(26, (byte)0);
         ++movesMade;
         if (dice[0] == dice[1])
            setMessage("", Localization.get("move") + " " + movesMade + "/" + totalMoves);

         // In state 2 the die marked 2 and the origin and destination are stored into the record.
         // In state 4 the dice are instead re-marked from the replayed destination.
         if (GameLogic.getState() == 2) {
            for(byte i = 0; i < dieUsed.length; ++i) {
               if (dieUsed[i] == 2) {
                  GameLogic.boardState[4 * movesMade - 2] = i;
                  break;
               }
            }

            GameLogic.boardState[4 * movesMade] = legalTargets[0];
            GameLogic.boardState[4 * movesMade + 1] = (byte)slot;
         } else if (GameLogic.getState() == 4) {
            markLegal(slot);
         }

         // When all 15 checkers of the mover are borne off, the game ends. On channel type 4 the
         // mover's own side sends the board with its CRC. The other side processes a game-over
         // payload already received. Any other channel shows the winner locally.
         if (getPointCount(24 + GameLogic.turnColor) == 15) {
            if (GameLogic.connection.getChannelType() == 4) {
               GameLogic.setState(0);
               GameLogic.setSubState(0);
               if (GameLogic.turnColor == GameLogic.myColor) {
                  ProgressPopup.show(Localization.get("wait_ans"), false);
                  GameLogic.writeBoardCrc();
                  GameLogic.connection.sendData(GameLogic.boardState);
               } else if (GameLogic.instance.pendingPayload != null) {
                  GameLogic.instance.handleGameOver(GameLogic.instance.pendingMsgType, GameLogic.instance.pendingPayload);
               }
            } else {
               GameLogic.showWinner(GameLogic.turnColor, false);
            }
         } else {
            // If moves remain, chosen dice are retired. In replay (not state 2) the next recorded
            // origin is selected and selectDestinations runs straight away, so the whole recorded
            // sequence plays out through this recursion.
            if (movesMade < totalMoves) {
               clearUsedDice();
               if (GameLogic.getState() != 2) {
                  SlotNavigator.setSlot(GameLogic.boardState[4 * (movesMade + 1)]);
                  GameLogic.setState(3);
                  selectDestinations();
                  addRedraw(slot);
                  return;
               }

               GameLogic.setState(1);
               GameLogic.setSubState(1);
               // After bearing off there is no checker on the tray to keep selected, so the cursor
               // jumps to the mover's furthest remaining checker.
               if (slot == 24 + GameLogic.turnColor) {
                  int highest;
                  SlotNavigator.setSlot(highest = getHighestPoint(GameLogic.turnColor));
                  addRedraw(highest);
               } else {
                  SlotNavigator.setSlot(slot);
               }

               addRedraw(slot);
            } else {
               // When the last move is made, every chosen die becomes used before control passes
               // to GameLogic.switchTurn.
               for(int i = 0; i < dieUsed.length; ++i) {
                  if (dieUsed[i] == 2) {
                     dieUsed[i] = 1;
                  }
               }

               GameLogic.switchTurn();
            }

            legalTargets = null;
            markPanelsDirty();
            markCubeDirty();
            addRedraw(slot);
         }
      }
   }

   /**
    * Without auto-roll, the turn waits in state 10. The doubling icon is enabled only while
    * cubeLevel is below 5 and the cube is centred or owned by the mover, and it is disabled again
    * in game type 2 when myStake equals getMaxStake(1). The roll icon is highlighted and selected.
    * Otherwise it falls through to GameCanvas.declineOffer.
    */
   public static final void rollDice() {
      if (!GameLogic.autoRoll) {
         GameLogic.setState(10);
         GameLogic.setSubState(1);
         if (GameLogic.cubeLevel < 5 && (GameLogic.cubeOwner == -1 || GameLogic.cubeOwner == GameLogic.turnColor)) {
            setBarCount(27, (byte)0);
            if (GameLogic.jagGameType == 2 && GameLogic.myStake - GameLogic.getMaxStake(1) == 0) {
               setBarCount(27, (byte)1);
            }

            setBarCount(28, (byte)2);
            setMessage(Localization.get("rolldices"), "");
            SlotNavigator.setSlot(28);
            SlotNavigator.resume();
            return;
         }

         setBarCount(27, (byte)1);
      }

      GameCanvas.declineOffer();
   }

   /**
    * On a non-double, any die in state 2 becomes used after each move. With three or more moves,
    * the two dieUsed entries stand for four dice, so die 0 is marked used only after the second
    * move.
    */
   private static final void clearUsedDice() {
      int i;
      if (totalMoves < 3) {
         for(i = 0; i < dieUsed.length; ++i) {
            if (dieUsed[i] == 2) {
               dieUsed[i] = 1;
            }
         }

      } else {
         if (movesMade == 2)
            dieUsed[0] = 1;

      }
   }

   /**
    * Returns 2 when the opponent of color has borne off no checker, and 1 otherwise.
    */
   public static final int getWinType(byte color) {
      if (getPointCount(24 + (color == 0 ? 1 : 0)) == 0)
         return 2;
      else
         return 1;
   }

   /**
    * Takes the origin as a board index and returns it first, followed by every reachable
    * destination. A destination is valid only if it stays on the board and holds no opposing
    * checker, so a single enemy checker blocks a point. Equal results for the two dice are written
    * twice.
    */
   private static byte[] getLegalTargets(int from) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write(from);
      byte color;
      int opponent = (color = GameLogic.turnColor) == 0 ? 1 : 0;
      // A checker taken from the head yields no destinations once the head limit for this turn is
      // used up.
      if (pointOrder[color][from] == 23) {
         if (headBlocked) {
            return out.toByteArray();
         }

         updateHeadBlocked();
      }

      // On a double only one die value is tried, because every die has the same face.
      if (dice[0] == dice[1]) {
         int targetIndex = pointOrder[color][from] - dice[0];
         int destination = targetIndex >= 0 ? pointOrder[color][targetIndex] : -1;
         if (destination >= 0 && destination <= 23 && getCountForSide(destination, opponent) == 0) {
            if (MoveSearch.isLegalMove(dice[0], from, destination)) {
               out.write(destination);
            }
         }

         // For bearing off, the lifted checker is put back on a copy of the board so
         // MoveSearch.findBearOff sees the position from before the pick-up. The live board stays
         // unchanged, and the returned point's y is taken as the destination.
         if (isInHomeBoard(from, color)) {
            byte[] tempBoard = new byte[pointStates.length];
            System.arraycopy(pointStates, 0, tempBoard, 0, pointStates.length);
            setCount(tempBoard, from, getCount(tempBoard, from) + 1, color);
            Point cover;
            if ((cover = MoveSearch.findBearOff(tempBoard, from, color, dice[0])) != null) {
               if (MoveSearch.isLegalMove(dice[0], cover.x, cover.y)) {
                  out.write(cover.y);
               }
            }
         }
      } else {
         // Used dice are skipped, and each free die is tried once for a normal step and once for
         // bearing off.
         for(int i = 0; i < dice.length >> 1; ++i) {
            int target;
            if (dieUsed[i] != 1) {
               target = pointOrder[color][from] - dice[i];
               int newTarget = target >= 0 ? pointOrder[color][target] : -1;
               if (newTarget >= 0 && newTarget <= 23 && getCountForSide(newTarget, opponent) == 0 && MoveSearch.isLegalMove(dice[i], from, newTarget)) {
                  out.write(newTarget);
               }
            }

            if (isInHomeBoard(from, color) && dieUsed[i] != 1) {
               byte[] tempBoard = new byte[pointStates.length];
               System.arraycopy(pointStates, 0, tempBoard, 0, pointStates.length);
               setCount(tempBoard, from, getCount(tempBoard, from) + 1, color);
               Point cover;
               if ((cover = MoveSearch.findBearOff(tempBoard, from, color, dice[i])) != null) {
                  if (MoveSearch.isLegalMove(dice[i], cover.x, cover.y)) {
                     out.write(cover.y);
                  }
               }
            }
         }
      }

      return out.toByteArray();
   }

   /**
    * Sums the head flags of records 1 to movesMade + 1, which includes the move in progress. With
    * single, one head checker reaches the limit. Otherwise two are allowed.
    */
   private static boolean isHeadLimitReached(boolean single) {
      int used = 0;

      for(int i = 1; i <= movesMade + 1; ++i) {
         used += GameLogic.boardState[4 * i - 1];
      }

      if (single) {
         if (used > 0)
            return true;
      } else if (used > 1) {
         return true;
      }

      return false;
   }

   /**
    * Normally only one checker may leave the head per turn. When all 15 are still there and a 3-3,
    * 4-4, 5-5 or 6-6 is rolled, the limit is two, except that 5-5 keeps the limit of one unless
    * the opponent has a checker on its own point 15 or 20.
    */
   private static void updateHeadBlocked() {
      boolean single;
      if (GameLogic.allOnHead && dice[1] == dice[0] && (dice[0] == 3 || dice[0] == 4 || dice[0] == 6 || dice[0] == 5)) {
         if (dice[0] == 5) {
            int oppOn15 = getCountForSide(pointOrder[1 - GameLogic.turnColor][15], 1 - GameLogic.turnColor);
            int oppOn20 = getCountForSide(pointOrder[1 - GameLogic.turnColor][20], 1 - GameLogic.turnColor);
            headBlocked = isHeadLimitReached(oppOn15 <= 0 && oppOn20 <= 0);
            return;
         }

         single = false;
      } else {
         single = true;
      }

      headBlocked = isHeadLimitReached(single);
   }

   public static final void setWhiteLabel() {
      switch(GameLogic.gameMode) {
      case 0:
      case 2:
         whiteName = Localization.get("white");
         break;
      case 4:
         whiteName = ChunkConnection.userName;
      }

      markStatusDirty();
   }

   /**
    * In game mode 4, the opponent's nickname gets a prefix from ChunkConnection.roomState: "+" for
    * 2 and "*" for 3. For 1 it gets "-", or nothing when the current label is empty.
    */
   public static final void setBlackLabel() {
      switch(GameLogic.gameMode) {
      case 0:
      case 2:
         blackName = Localization.get("black");
         break;
      case 4:
         switch(ChunkConnection.roomState) {
         case 1:
            blackName = blackName.length() == 0 ? "" : "-";
            break;
         case 2:
            blackName = "+";
            break;
         case 3:
            blackName = "*";
         }

         blackName = blackName + ChunkConnection.opponentNick;
      }

      markStatusDirty();
   }

   /**
    * Passing -1 sets both dice at once.
    */
   public static final void setDie(int die, byte value) {
      if (die == -1) {
         dieUsed[0] = value;
         dieUsed[1] = value;
      } else {
         dieUsed[die] = value;
      }

   }

   /**
    * Drops references to arrays and sprites. initialize must run again before the board is used or
    * painted.
    */
   public static void release() {
      pointStates = null;
      dieUsed = null;
      positionX = null;
      pendingRedraws = null;
      font = null;
      checkerSprite = null;
      numberSprite = null;
      barSprite = null;
   }

   /**
    * An empty msg keeps the previous main text, while the detail text is always replaced. This
    * lets move counters update without losing the headline.
    */
   public static final synchronized void setMessage(String msg, String detail) {
      if (msg.length() > 0)
         message = msg;

      messageDetail = detail;
      messageDirty = true;
   }

   /**
    * Doubles also show a "move k/total" counter, which makeMove and undoMove keep updated.
    */
   public static final void announceMove() {
      setMessage(Localization.get(GameLogic.turnColor == 0 ? "move_white" : "move_black"), "");
      if (dice[0] == dice[1]) {
         setMessage("", Localization.get("move") + " " + movesMade + "/" + totalMoves);
      }

   }

   private static synchronized void markStatusDirty() {
      statusDirty = true;
   }

   private static synchronized void markBarDirty() {
      barDirty = true;
   }

   private static synchronized void markTargetsDirty() {
      legalDirty = true;
   }

   public static final synchronized void markDiceDirty() {
      diceDirty = true;
   }

   public static final synchronized void markPanelsDirty() {
      panelsDirty = true;
   }

   public static final synchronized void markCubeDirty() {
      cubeDirty = true;
   }

   private static synchronized void markCountsDirty() {
      countsDirty = true;
   }

   /**
    * Ignores -1, the value getHighestPoint returns when no checker is left.
    */
   public static synchronized void addRedraw(int element) {
      if (element != -1) {
         pendingRedraws.addElement(new Integer(element));
      }
   }

   public static synchronized void markTimesDirty() {
      timesDirty = true;
   }

   /**
    * Clears and redraws the 340 by 20 message strip. The text is offset by Utils.absDiff of the
    * strip width and the text width.
    */
   private static void paintMessage(Graphics g) {
      int centering = Utils.absDiff(340, font.stringWidth(message + " " + messageDetail));
      g.setClip(12, 27, 340, 20);
      CanvasScreen.drawBackground(g);
      font.drawString(g, 12 + centering, 27, message + " " + messageDetail);
      messageDirty = false;
   }

   /**
    * The clip covers the span from the left to the right dice layout, so both positions are erased
    * before drawing. Each die's state comes from dieUsed and its frame from its face value minus
    * one.
    */
   public static void paintDice(Graphics g) {
      g.setClip(138 + checkerSprite.frameWidth - 156, 301, 327 + checkerSprite.frameWidth, 31);
      CanvasScreen.drawBackground(g);
      int i;
      if (dieUsed[0] != 3) {
         for(i = 0; i < 2; ++i) {
            numberSprite.setState(dieUsed[i]);
            numberSprite.setFrame(dice[i] - 1);
            numberSprite.draw(g, positionX[i], 301);
         }
      } else {
         numberSprite.setState(0);
         numberSprite.drawAndAdvance(g, positionX[0], 301);
         numberSprite.drawAndAdvance(g, positionX[1], 301);
      }

      diceDirty = false;
   }

   /**
    * Wipes the two score bands. The mover's tray is then queued for redraw, because its checkers
    * sit in the wiped area.
    */
   private static void paintPanels(Graphics g) {
      Point whiteTop = Point.of(8, 91);
      g.setClip(whiteTop.x - 1, whiteTop.y, 360, 100 - whiteTop.y);
      CanvasScreen.drawBackground(g);
      Point blackON = Point.of(8, 538);
      g.setClip(blackON.x, blackON.y, 360, 552 - blackON.y);
      CanvasScreen.drawBackground(g);
      addRedraw(24 + GameLogic.turnColor);
      g.setClip(0, 0, 360, 640);
      panelsDirty = false;
   }

   /**
    * States 7, 8 and 12 use a fixed pair of positions. Otherwise the dice go to the right side or
    * the left side depending on whether the flip state matches white being on turn.
    */
   public static void updateDiePositions() {
      if (GameLogic.getState() != 7 && GameLogic.getState() != 8 && GameLogic.getState() != 12) {
         if (flipped == (GameLogic.turnColor == 0))
            layoutDiceBottom();
         else
            layoutDiceTop();
      } else {
         positionX[1] = 138 + checkerSprite.frameWidth - 156;
         positionX[1] += Utils.absDiff(156, 31);
         positionX[0] = 327 + checkerSprite.frameWidth - 156;
         positionX[0] += Utils.absDiff(156, 31);
      }
   }

   /**
    * Die 1 sits 46 pixels to the left of die 0: one 31-pixel die plus a 15-pixel gap.
    */
   private static final void layoutDiceTop() {
      positionX[1] = 327 + checkerSprite.frameWidth - 25 - 31 - 31;
      positionX[1] -= 15;
      positionX[0] = 327 + checkerSprite.frameWidth - 25 - 31;
   }

   private static final void layoutDiceBottom() {
      positionX[1] = 138 + checkerSprite.frameWidth - 25 - 31 - 31;
      positionX[1] -= 15;
      positionX[0] = 138 + checkerSprite.frameWidth - 25 - 31;
   }

   /**
    * Draws the three icons with 16-pixel gaps. Icon i uses frame i and takes its state from
    * barCounts.
    */
   private static void paintBar(Graphics g) {
      g.setClip(102, 599, barSprite.frameWidth * 3 + 16 * 2, barSprite.frameHeight);

      for(int i = 0; i < 3; ++i) {
         barSprite.setState(getBarCount(26 + i));
         barSprite.setFrame(i);
         barSprite.draw(g, 102 + i * barSprite.frameWidth + i * 16, 599);
      }

      barDirty = false;
   }

   /**
    * Draws markers only while a destination is being chosen, which is state 2. Tray targets are
    * outlined with white rectangles and swap sides when flipped. Point targets show frame 4 at the
    * top row for displayed points 12..23 and at the bottom row for 0..11.
    */
   private static void paintTargets(Graphics g) {
      if (GameLogic.getState() == 2) {
         for(int i = 0; i < legalTargets.length; ++i) {
            byte slot;
            if ((slot = legalTargets[i]) == 24 || slot == 25)
               if (flipped)
                  slot = (byte)(slot == 25 ? 24 : 25);

            if (slot == 24) {
               g.setColor(16777215);
               g.drawRect(194, 551, 157, 24);
            } else if (slot == 25) {
               g.setColor(16777215);
               g.drawRect(194, 58, 157, 24);
            } else {
               Point pos = getPointPosition(legalTargets[i]);
               int player;
               if ((player = flipped ? pointOrder[1][legalTargets[i]] : legalTargets[i]) <= 23 && player >= 12) {
                  checkerSprite.setState(0);
                  pos.y = 92;
               } else if (player >= 0 && player <= 11) {
                  checkerSprite.setState(1);
                  pos.y = 537;
               }

               checkerSprite.setFrame(4);
               checkerSprite.draw(g, pos.x, pos.y);
            }
         }

         legalDirty = false;
      }
   }

   /**
    * A cubeLevel of -1 hides the cube. Owner 0 places it at y 532 and any other owner at y 75, and
    * flipping swaps the two. The cube level selects the frame.
    */
   private static void paintCube(Graphics g) {
      if (GameLogic.cubeLevel != -1) {
         int position = GameLogic.cubeOwner == 0 ? 532 : 75;
         if (flipped) {
            position = position == 532 ? 75 : 532;
         }

         numberSprite.setState(3);
         numberSprite.setFrame(GameLogic.cubeLevel);
         numberSprite.draw(g, 169, position);
      }

      cubeDirty = false;
   }

   /**
    * Black's name goes at topY and white's at bottomY, each in a 157-pixel box at an offset from
    * Utils.absDiff.
    */
   private static void paintNames(Graphics g) {
      layoutLabels();
      int centering;
      centering = Utils.absDiff(157, font.stringWidth(blackName));
      g.setClip(9, topY, 157, 24);
      CanvasScreen.drawBackground(g);
      font.drawString(g, 9 + centering, topY, blackName);
      centering = Utils.absDiff(157, font.stringWidth(whiteName));
      g.setClip(9, bottomY, 157, 24);
      CanvasScreen.drawBackground(g);
      font.drawString(g, 9 + centering, bottomY, whiteName);
      g.setClip(0, 0, 360, 640);
      statusDirty = false;
   }

   /**
    * The opponent's clock is drawn on the right and the user's on the left. A missing entry shows
    * 1500000 ms, and a negative remainder is shown as 0.
    */
   private static void paintClocks(Graphics g) {
      g.setClip(221, 581, 92, fontHeight);
      CanvasScreen.drawBackground(g);
      Long clock = (Long)GameLogic.session.clocks.get(ChunkConnection.opponentNick);
      long time = 1500000L;
      if (clock != null) {
         time = clock.longValue();
         if (time < 0L) {
            time = 0L;
         }
      }

      String timeText = Utils.formatDuration(time);
      font.drawString(g, 221 + Utils.absDiff(92, font.stringWidth(timeText)), 581, timeText);
      g.setClip(36, 581, 92, fontHeight);
      CanvasScreen.drawBackground(g);
      clock = (Long)GameLogic.session.clocks.get(ChunkConnection.userName);
      time = 1500000L;
      if (clock != null) {
         time = clock.longValue();
         if (time < 0L) {
            time = 0L;
         }
      }

      timeText = Utils.formatDuration(time);
      font.drawString(g, 36 + Utils.absDiff(92, font.stringWidth(timeText)), 581, timeText);
      g.setClip(0, 0, 360, 640);
      timesDirty = false;
   }

   /**
    * The player's own count goes at the bottom. The clip is as wide as "666", so a previous
    * three-digit value is erased, and the text is right-aligned at x 350.
    */
   private static void paintCounts(Graphics g) {
      layoutLabels();
      String top = String.valueOf(pipBlack);
      String bottom = String.valueOf(pipWhite);
      if (GameLogic.myColor == 1) {
         top = String.valueOf(pipWhite);
         bottom = String.valueOf(pipBlack);
      }

      int left = font.stringWidth(top);
      int maxWidth = font.stringWidth("666");
      g.setClip(350 - maxWidth, topY, maxWidth, fontHeight);
      CanvasScreen.drawBackground(g);
      font.drawString(g, 350 - left, topY, top);
      left = font.stringWidth(bottom);
      g.setClip(350 - maxWidth, bottomY, maxWidth, fontHeight);
      CanvasScreen.drawBackground(g);
      font.drawString(g, 350 - left, bottomY, bottom);
      g.setClip(0, 0, 360, 640);
      countsDirty = false;
   }

   /**
    * Rows are chosen by board index, and columns by the displayed index after flipping. Columns
    * are 26 pixels apart: displayed 0 is at x 327 and 5 at 197, 6 at 138 and 11 at 8, 12 at 8 and
    * 17 at 138, 18 at 197 and 23 at 327. Trays 24 and 25 share x 327, with y swapped when flipped.
    */
   public static final Point getPointPosition(int point) {
      Point pos = Point.of(-1, -1);
      if (point >= 0 && point <= 11) {
         pos.y = flipped ? 100 : 509;
      }

      if (point >= 12 && point <= 23) {
         pos.y = flipped ? 509 : 100;
      }

      if (point <= 23)
         point = flipped ? pointOrder[1][point] : point;

      int column;
      if (point < 6) {
         column = point;
         pos.x = 327 - column * 26;
      } else if (point >= 6 && point <= 11) {
         column = point - 6;
         pos.x = 138 - column * 26;
      } else if (point >= 12 && point < 18) {
         column = 17 - point;
         pos.x = 138 - column * 26;
      } else if (point >= 18 && point <= 23) {
         column = 23 - point;
         pos.x = 327 - column * 26;
      }

      switch(point) {
      case 24:
         pos.x = 327;
         pos.y = flipped ? 59 : 552;
         break;
      case 25:
         pos.x = 327;
         pos.y = flipped ? 552 : 59;
      }

      return pos;
   }

   /**
    * Places black's label at the top unless the layout is mirrored. Games in mode 2 or with
    * myColor 0 use the unflipped order. Other games start mirrored, and flipping swaps the result
    * again.
    */
   private static void layoutLabels() {
      int labelHeight = Utils.absDiff(24, fontHeight);
      int bottomBase;
      if (GameLogic.gameMode == 2 || GameLogic.myColor == 0) {
         if (!flipped) {
            bottomBase = 552;
            topY = 59 + labelHeight;
         } else {
            bottomBase = 59;
            topY = 552 + labelHeight;
         }
      } else if (!flipped) {
         bottomBase = 59;
         topY = 552 + labelHeight;
      } else {
         bottomBase = 552;
         topY = 59 + labelHeight;
      }

      bottomY = bottomBase + labelHeight;
   }

   /**
    * Returns 0 for the bottom row, where stacks grow upward, and 2 for the top row, where they
    * grow downward. Both trays return 1.
    */
   private static int getPointSide(int point) {
      if (point >= 0 && point <= 11) {
         if (flipped) {
            return 2;
         } else {
            return 0;
         }
      } else if (point >= 12 && point <= 23) {
         if (flipped) {
            return 0;
         } else {
            return 2;
         }
      } else {
         return 1;
      }
   }

   /**
    * Walks the owner's numbering from own 23 downward and returns the board index of the first
    * point holding its checkers, or -1 if none remain.
    */
   public static int getHighestPoint(byte owner) {
      int point;
      for(point = 23; point >= 0 && getCountForSide(pointOrder[owner][point], owner) == 0; --point) {
      }

      if (point >= 0)
         return pointOrder[owner][point];
      else
         return -1;
   }

   public static final boolean hasPendingRedraw() {
      if (!pendingRedraws.isEmpty() || statusDirty || diceDirty || messageDirty || barDirty || legalDirty || panelsDirty || cubeDirty || timesDirty || countsDirty) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Redraws one point or tray and then the dice. The cursor is flagged dirty when it sits on this
    * slot, because the background clear erases it.
    */
   private static void paintPoint(Graphics g, int point) {
      if (SlotNavigator.currentSlot == point) {
         SlotNavigator.dirty = true;
      }

      Point pos = getPointPosition(point);
      int side = getPointSide(point);
      int count = getPointCount(point);
      byte state = getOwner(point);
      checkerSprite.setState(state);
      if (point <= 23) {
         int overlap = 0;

         // Shrink the overlap until the stack fits in the available height
         do {
            ++overlap;
         } while(403 - checkerSprite.frameHeight < (checkerSprite.frameHeight - overlap) * (count + 1) << 1);

         checkerSprite.setFrame(0);
         // The clip covers stackSpacing + 1 frames. Bottom-row points extend the clip upward from
         // the base checker, and top-row points extend it downward.
         int clipHeight = (stackSpacing + 1) * checkerSprite.frameHeight;
         switch(side) {
         case 0:
            g.setClip(pos.x, pos.y + checkerSprite.frameHeight - clipHeight, checkerSprite.frameWidth, clipHeight);
            CanvasScreen.drawBackground(g);
            if (count > 0) {
               checkerSprite.draw(g, pos.x, pos.y);
            }

            for(int j = 1; j < count; ++j) {
               checkerSprite.draw(g, pos.x, pos.y - j * (checkerSprite.frameHeight - overlap));
            }
            break;
         case 2:
            g.setClip(pos.x, pos.y, checkerSprite.frameWidth, clipHeight);
            CanvasScreen.drawBackground(g);
            if (count > 0) {
               checkerSprite.draw(g, pos.x, pos.y);
            }

            for(int j = 1; j < count; ++j) {
               checkerSprite.draw(g, pos.x, pos.y + j * (checkerSprite.frameHeight - overlap));
            }
         }
      } else {
         // In the flipped view tray 24 is drawn in tray 25's screen area and the other way round.
         // Borne-off checkers are spaced 10 pixels apart.
         if (flipped) {
            point = point == 25 ? 24 : 25;
         }

         switch(point) {
         case 24:
            g.setClip(194, 551, 158, 25);
            checkerSprite.setFrame(2);
            CanvasScreen.drawBackground(g);
            if (count > 0) {
               for(int x = 1; x <= count; ++x) {
                  checkerSprite.draw(g, 196 + 10 * (x - 1), 552);
               }
            }
            break;
         case 25:
            g.setClip(194, 58, 158, 25);
            checkerSprite.setFrame(2);
            CanvasScreen.drawBackground(g);
            if (count > 0) {
               for(int x = 1; x <= count; ++x) {
                  checkerSprite.draw(g, 196 + 10 * (x - 1), 59);
               }
            }
         }

         paintTargets(g);
         markCountsDirty();
      }

      paintDice(g);
      g.setClip(0, 0, 360, 640);
   }

   /**
    * Queued slots are painted before the flag-driven regions and the queue is then emptied. A slot
    * number of 26 or more repaints the whole icon row. Each painter resets its own flag.
    */
   public static void paintDirty(Graphics graphics) {
      int i;
      if (!pendingRedraws.isEmpty()) {
         for(i = 0; i < pendingRedraws.size(); ++i) {
            int element;
            if ((element = ((Integer)pendingRedraws.elementAt(i)).intValue()) < 26) {
               paintPoint(graphics, element);
            } else {
               paintBar(graphics);
            }
         }

         pendingRedraws.removeAllElements();
         graphics.setClip(0, 0, 360, 640);
      }

      if (statusDirty) {
         paintNames(graphics);
      }

      if (messageDirty) {
         paintMessage(graphics);
      }

      if (diceDirty) {
         paintDice(graphics);
      }

      if (barDirty) {
         paintBar(graphics);
      }

      if (legalDirty) {
         paintTargets(graphics);
      }

      if (panelsDirty) {
         paintPanels(graphics);
      }

      if (cubeDirty) {
         paintCube(graphics);
      }

      if (timesDirty) {
         paintClocks(graphics);
      }

      if (countsDirty) {
         paintCounts(graphics);
      }

      graphics.setClip(0, 0, 360, 640);
   }

   /**
    * Clears the whole canvas, then paints all 24 points and both trays before the overlays. Clocks
    * are drawn only when GameLogic.totalTimeMs is positive.
    */
   public static void paintFull(Graphics graphics) {
      graphics.setClip(0, 0, 360, 640);
      CanvasScreen.drawBackground(graphics);

      for(int i = 0; i < 26; ++i) {
         paintPoint(graphics, i);
      }

      graphics.setClip(0, 0, 360, 640);
      paintDice(graphics);
      paintMessage(graphics);
      paintNames(graphics);
      paintBar(graphics);
      paintTargets(graphics);
      paintCube(graphics);
      if (GameLogic.totalTimeMs > 0L)
         paintClocks(graphics);

      paintCounts(graphics);
   }
}
