package unnamed;

/** The computer opponent (local game): picks the play for GameLogic.turnColor under the
 *  rules Board.getLegalTargets holds the human to, and sends it like an online opponent's move. */
final class Sensor {
   private static byte[] play = new byte[4];   // board packet {13,n,(die,head,from,to)*n,crc}
   private static byte[] seq = new byte[12];   // current line: (die,from,to) per step
   private static byte[] dice;
   private static byte side, opp;
   private static int steps, bestScore, total, headMax, sixAt;
   private static boolean dbl;

   private Sensor() {   }

   static void plan(byte[] states, byte[] d) {
      dice = d;
      side = GameLogic.turnColor;
      opp = (byte)(1 - side);
      dbl = d[0] == d[1];
      // First move: all 15 checkers are still on the head, which is point 23 in the side's own
      // order.
      boolean first = Board.getCountIfOwner(states, Board.pointOrder[side][23], side) == 15;
      // Two checkers may leave the head only on a first move with double 3s, 4s or 6s, or double
      // 5s when the opponent has a checker on its point 15 or 20. Otherwise only one may leave.
      headMax = first && dbl && (d[0] == 3 || d[0] == 4 || d[0] == 6 || d[0] == 5
            && (Board.getCountIfOwner(states, Board.pointOrder[opp][15], opp) > 0
            || Board.getCountIfOwner(states, Board.pointOrder[opp][20], opp) > 0)) ? 2 : 1;
      try {   // the count as Board.computeMoveCount makes it
         MoveSearch s = new MoveSearch(Board.dieCount);
         // First-move doubles of 3 or more get a fixed step count: 2 for 6-6, otherwise 4.
         if (first && dbl && d[0] >= 3)
            total = d[0] == 6 ? 2 : 4;
         else {
            if (dbl)
               s.search(states, 0, false, false);
            else
               s.searchRoot(states);
            total = s.maxDepth;
         }
      } catch (Exception e) {
         // If the count fails, total stays 0, and the search below records an empty packet with n
         // = 0.
         total = 0;
      }
      // Starting at -1 lets the first leaf be recorded even when it has zero steps.
      steps = -1;
      // big is the index of the larger die, or 0 when the dice are equal.
      int big = d[0] < d[1] ? 1 : 0;
      boolean one = total == 1 && !dbl;
      // a single step takes the larger die where it can without a 6-prime (as MoveSearch.chooseMove)
      sixAt = one ? 0 : Board.dieCount - 1;
      // For a single step, used = 2 - big marks the smaller die as spent, so only the larger die
      // is tried first.
      search(states, 0, one ? 2 - big : 0, 0, 23);
      // In the fallback the prime check never fires: with total 1, k never reaches 1.
      sixAt = 1;
      // Only when the larger die gave no step is the smaller one tried: used = 1 + big marks the
      // larger die as spent.
      if (steps == 0 && one)
         search(states, 0, 1 + big, 0, 23);
   }

   static int stepCount() {
      return steps;
   }

   static void activate() {
      // The packet is captured now, because a later plan() puts a new array into play.
      final byte[] p = play;
      new Thread() {
         public final void run() {
            try {
               // The computer's move is shown only after a 700 ms pause.
               Thread.sleep(700L);
            } catch (InterruptedException e) {
            }
            // The packet is rewritten and applied under GameLogic.instance, the same lock other
            // game updates use.
            synchronized (GameLogic.instance) {
               for(int i = 2; i < p.length - 2; i += 4)   // die value -> index in the (maybe swapped) dice
                  p[i] = (byte)(Board.dice[0] == p[i] ? 0 : 1);
               GameLogic.instance.handleBoardUpdate(p);
            }
         }
      }.start();
   }

   static void record(byte[] states, byte[] d) {
      // measure() needs nothing beyond the position it is given
   }

   static int measure(byte[] states) {
      // Positive when side 0 has more pips to go than side 1.
      return pips(states, 0) - pips(states, 1);
   }

   /**
    * Weighted by distance: 15 checkers on the head (q = 23) give 15 * 24 = 360.
    */
   private static int pips(byte[] b, int c) {
      int sum = 0;
      for(int q = 0; q < 24; ++q)
         sum += (q + 1) * Board.getCountIfOwner(b, Board.pointOrder[c][q], c);
      return sum;
   }

   // used: bit i = die i spent (two different dice); last: highest point left to move from (doubles: no reorderings)
   private static void search(byte[] b, int k, int used, int heads, int last) {
      boolean moved = false;
      // Stops once k reaches total. Doubles use only dice[0], because of the break below.
      for(int i = 0; k < total && i < 2; ++i) {
         if ((used & 1 << i) != 0)
            continue;
         byte d = dice[i];
         for(int q = last; q >= 0; --q) {
            int from = Board.pointOrder[side][q];
            // Empty points are skipped, and so is the head once headMax checkers have left it
            // along this line.
            if (Board.getCountIfOwner(b, from, side) == 0 || q == 23 && heads >= headMax)
               continue;
            // An ordinary move needs a target inside the board, q - d >= 0, that the opponent does
            // not hold.
            if (q >= d && Board.getCountIfOwner(b, Board.pointOrder[side][q - d], opp) == 0)
               moved |= step(b, k, used | (dbl ? 0 : 1 << i), heads, q, i, from, Board.pointOrder[side][q - d]);
            byte o = dice[1 - i];   // the human's bear-off spends the smaller die that is enough
            if (MoveSearch.findBearOff(b, from, side, d) != null && (dbl || (used & 2 >> i) != 0 || o > d || o <= q))
               moved |= step(b, k, used | (dbl ? 0 : 1 << i), heads, q, i, from, 24 + side);
         }
         if (dbl)
            break;
      }
      // A leaf is a position where no further step was possible. A longer line always wins; at
      // equal length the higher score wins, and the first line found keeps ties.
      if (!moved && k >= steps) {
         int score = score(b);
         if (k > steps || score > bestScore) {
            steps = k;
            bestScore = score;
            // Packet size is 4 + 4k, e.g. 12 bytes for two steps: header 2, four bytes per step,
            // crc 2.
            play = new byte[4 + 4 * k];
            play[0] = 13;
            play[1] = (byte)k;
            for(int j = 0; j < k; ++j) {
               play[4 * j + 2] = seq[3 * j];
               play[4 * j + 3] = (byte)(Board.pointOrder[side][seq[3 * j + 1]] == 23 ? 1 : 0);
               play[4 * j + 4] = seq[3 * j + 1];
               play[4 * j + 5] = seq[3 * j + 2];
            }
            // The checksum covers the board after the whole line and is stored low byte first.
            int crc = Utils.crc16(b);
            play[4 * k + 2] = (byte)crc;
            play[4 * k + 3] = (byte)(crc >>> 8);
         }
      }
   }

   private static boolean step(byte[] b, int k, int used, int heads, int q, int i, int from, int to) {
      // The board is copied so that sibling branches still see the position before this step.
      byte[] nb = new byte[b.length];
      System.arraycopy(b, 0, nb, 0, b.length);
      Board.moveChecker(nb, from, to, side);
      // A step that builds six points in a row at step sixAt is refused. It does not count as a
      // move, so the line can end as a leaf before it.
      if (k == sixAt && MoveSearch.hasSixInRow(nb, side, opp))
         return false;
      seq[3 * k] = dice[i];
      seq[3 * k + 1] = (byte)from;
      seq[3 * k + 2] = (byte)to;
      // With doubles the next step starts at q or below, so the same set of moves is not tried
      // again in another order. Other dice restart from 23.
      search(nb, k + 1, used, q == 23 ? heads + 1 : heads, dbl ? q : 23);
      return true;
   }

   // higher is better for side: race, checkers off, points held in front of the opponent, no tall stacks
   private static int score(byte[] b) {
      int back = -1;
      // back is the opponent's rearmost checker in its own order, or -1 when it has none left.
      for(int p = 23; p >= 0 && back < 0; --p)
         if (Board.getCountIfOwner(b, Board.pointOrder[opp][p], opp) > 0)
            back = p;
      // Each checker borne off is worth 40, and each remaining pip costs 1.
      int s = 40 * Board.getBorneOffCount(b, side) - pips(b, side);
      int run = 0;
      for(int q = 0; q < 24; ++q) {
         int c = Board.getCountIfOwner(b, Board.pointOrder[side][q], side);
         if (c == 0) {
            run = 0;
            continue;
         }
         ++run;
         // Only points lying ahead of the opponent's rearmost checker score: 3 plus 2 per point in
         // the current run of held points. The third consecutive point adds 9.
         if ((q + 12) % 24 < back)
            s += 3 + 2 * run;
         // A stack above 3 costs 3 per extra checker, e.g. 5 checkers cost 6. The head is exempt.
         if (c > 3 && q != 23)
            s -= 3 * (c - 3);
      }
      return s;
   }
}
