/*
 * Drives the running MIDlet through the Phone and Play helpers to test play inside a game: each
 * test writes a position with Play.save, opens a mode from the menu, loads it, then presses keys
 * or taps and checks the static state in Board, GameLogic and SlotNavigator. All tests share one
 * MIDlet and its record stores, started once by start, so each test saves its own position before
 * loading instead of relying on what an earlier test left.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** In game (keys, touch, buttons, the in-game menu), save and load, and statistics. */
public class InGameTest {
    /**
     * The position passed last to Play.save; after loading, Board.pointStates must equal
     * Play.board(MIDGAME).
     */
    static final int[] MIDGAME = {20, 5, 16, 5, 13, 5, 8, -5, 4, -5, 1, -5};

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        // Reset once per class, since the MIDlet and its static counters outlive each test.
        GameLogic.localGames = 0;
    }

    static void waitState(final int state) throws Exception {
        // Waiting only on the state is not enough: the substate, ProgressPopup state 4 and
        // GameCanvas on screen must also hold before the next key reaches a settled board.
        Play.await("game state " + state, () -> GameLogic.getState() == state && GameLogic.getSubState() != 0
                && ProgressPopup.getState() == 4 && Phone.screen() instanceof GameCanvas);
    }

    static void inGameMenu(String item) throws Exception {
        Play.key(Phone.RIGHT);
        Phone.choose(item);
    }

    @Test
    public void keysTouchButtonsAndMenu() throws Exception {
        Play.save(0, 10, 0, -1, -1, 1, 2, 0, MIDGAME);
        Play.toMenu("single_game");
        Play.load();
        // Key '1' flips auto-roll and stores it; if the flip turned it on, a second press turns it
        // off, so the test always continues with auto-roll off and the roll below is manual.
        boolean auto = GameLogic.autoRoll;
        Play.key('1');   // auto-roll, stored
        assertEquals(!auto, GameLogic.autoRoll);
        assertEquals(!auto, SettingsStore.isAutoRollOn());
        if (GameLogic.autoRoll) {
            Play.settle();
            Play.key('1');
        }
        assertFalse(GameLogic.autoRoll);
        Play.settle();
        Play.key(Phone.FIRE);   // roll
        waitState(1);
        int from = SlotNavigator.currentSlot;
        // Kept before the checker is lifted so both the keyed move and its undo can be compared
        // with it.
        byte[] before = Board.pointStates.clone();
        Play.key(Phone.FIRE);   // lifts the checker under the cursor
        waitState(2);
        Play.key('4');   // to a target
        // Key '4' counts as reaching a target only once the cursor has left the lifted checker's
        // slot.
        Phone.waitFor("cursor on a target", () -> SlotNavigator.currentSlot != from);
        int to = SlotNavigator.currentSlot;
        Play.key(Phone.FIRE);
        Phone.waitFor("a move by keys", () -> Board.movesMade == 1);
        assertEquals(before[from] - 1, Board.pointStates[from]);
        assertEquals(before[to] + 1, Board.pointStates[to]);
        Play.tap(26);   // undo
        assertEquals(0, Board.movesMade);
        // Undo must restore the whole board exactly, not just the two slots touched.
        assertArrayEquals(before, Board.pointStates);
        Play.key('0');   // flip
        assertTrue(Board.flipped);
        Play.step();   // a move by touch on the flipped board
        assertEquals(1, Board.movesMade);
        Play.key('0');
        assertFalse(Board.flipped);
        // Plays touch moves until the turn leaves colour 0 or the game leaves state 1, which hands
        // the dice to the computer.
        while (GameLogic.getState() == 1 && GameLogic.turnColor == 0) {
            Play.step();
        }
        Phone.waitFor("the computer's replay", () -> GameLogic.getState() == 4);
        // Timed so skipping with '2' is shown to cut the replay short: state 10 must come within a
        // second, with one entry left queued.
        long t = System.currentTimeMillis();
        Play.key('2');   // skip it
        assertEquals(1, SlotNavigator.queue.size());
        waitState(10);   // no auto-roll
        assertTrue("replay skipped", System.currentTimeMillis() - t < 1000);
        // After 400 ms the state must still be 10, since auto-roll is off and nothing rolls
        // without the tap below.
        Thread.sleep(400);
        assertEquals(10, GameLogic.getState());
        Play.tap(28);   // roll
        waitState(1);

        // Visits instructions, settings and statistics from the in-game menu, each returning with
        // RIGHT, then minimizes; startApp resumes at MainMenu, and RIGHT returns to the same game
        // in state 1.
        inGameMenu("instr");
        Phone.choose("control");
        Phone.waitScreen(TextForm.class);
        Phone.key(Phone.RIGHT);
        Phone.waitScreen(MainMenu.class);
        Phone.key(Phone.RIGHT);
        Phone.choose("settings");
        Phone.waitScreen(SettingsList.class);
        Phone.key(Phone.RIGHT);
        Phone.choose("stat");
        Phone.waitScreen(ScrollableList.class);
        Phone.key(Phone.RIGHT);
        Phone.choose("minimize");
        Phone.waitFor("minimized", () -> GameView.visible);
        MIDletBridge.getMIDletAccess(GameLogic.getInstance().midlet).startApp();
        Phone.waitScreen(MainMenu.class);
        Phone.key(Phone.RIGHT);   // back to the game
        waitState(1);
    }

    /**
     * Index is zero-based in the slot list; the load counts as done once the game reaches state 1.
     */
    static void loadSlot(int index) throws Exception {
        Phone.choose("load_game");
        ((CustomList) Phone.waitScreen(SaveSlotScreen.class)).setSelectedIndex(index, true);
        Phone.key(Phone.FIRE);
        waitState(1);
    }

    @Test
    public void saveLoadAndAutosave() throws Exception {
        String[] modes = {"single_game", "hot_seat"};
        // Runs for both modes, saving under 2 * m (0, then 2) as the first argument of Play.save.
        for (int m = 0; m < 2; m++) {
            Play.save(2 * m, 1, 0, -1, -1, 2, 2, 4, MIDGAME);
            Play.toMenu(modes[m]);
            Play.load();
            Play.step();
            byte[] saved = Board.pointStates.clone();
            inGameMenu("save_game");
            ((CustomList) Phone.waitScreen(SaveSlotScreen.class)).setSelectedIndex(1, true);
            Phone.key(Phone.FIRE);
            waitState(1);
            Play.step();
            byte[] finished = Board.pointStates.clone();
            inGameMenu("finish");
            // Confirms finishing with LEFT on dialog 2, then waits for the game to be over and the
            // menu shown.
            LocalGameTest.dialog(2);
            Phone.key(Phone.LEFT);
            Play.await("the menu", () -> Play.over() && Phone.screen() == GameLogic.getInstance().menu);
            // Index 5 holds the autosave, which must carry the position as it stood when the game
            // was finished, not the slot 1 save.
            loadSlot(5);   // autosave
            assertArrayEquals(finished, Board.pointStates);
            Play.toMenu(modes[m]);
            loadSlot(1);
            assertArrayEquals(saved, Board.pointStates);
            // The loaded game keeps its one move, which undo takes back to MIDGAME.
            assertEquals(1, Board.movesMade);
            Play.tap(26);   // the loaded move can be taken back
            assertArrayEquals(Play.board(MIDGAME), Board.pointStates);
        }
    }

    @Test
    public void loadSkipsEmptySlots() throws Exception {
        Play.save(0, 10, 0, -1, -1, 1, 2, 0, MIDGAME);
        // RecordStore ids start at 1, so record 2 is slot index 1 and record 6 the autosave;
        // record 1 is emptied after its game is copied to record 2.
        RecordStore rs = RecordStore.openRecordStore("sg_s.db", false);   // the game in slot 2, no autosave
        byte[] game = rs.getRecord(1);
        rs.setRecord(2, game, 0, game.length);
        rs.setRecord(1, new byte[0], 0, 0);
        rs.setRecord(6, new byte[0], 0, 0);
        rs.closeRecordStore();
        Play.toMenu("single_game");
        Phone.choose("load_game");
        CustomList slots = (CustomList) Phone.waitScreen(SaveSlotScreen.class);
        // Keys 4 and 6 must leave the selection alone, and FIRE on the empty slot must keep the
        // list on screen; only '8' moves it to index 1.
        assertEquals(0, slots.selectedIndex);   // slot 1, empty
        Phone.key('4');
        Phone.key('6');
        Phone.key(Phone.FIRE);
        assertEquals(slots, Phone.screen());
        Phone.key('8');
        assertEquals(1, slots.selectedIndex);
        Phone.key(Phone.FIRE);
        Phone.waitScreen(GameCanvas.class);
        assertArrayEquals(Play.board(MIDGAME), Board.pointStates);
    }

    /** The figures of a mode's statistics screen. */
    static String stats(String mode) throws Exception {
        Play.toMenu(mode);
        Phone.choose("stat");
        return figures();
    }

    static String figures() throws Exception {
        StringBuffer b = new StringBuffer();
        Object[] rows = ((MenuScreen) Phone.waitScreen(ScrollableList.class)).items.toArray();
        for (int i = 0; i < rows.length; i++) {
            // The greedy pattern removes everything up to the last '|' in each row, so "Wins|3"
            // gives "3," and rows without '|' stay whole.
            b.append(((String) rows[i]).replaceAll(".*\\|", "")).append(',');
        }
        return b.toString();
    }

    @Test
    public void statisticsPerModeAndClear() throws Exception {
        String single = stats("single_game");
        Play.save(2, 10, 0, -1, -1, 1, 2, 0, 0, 1, 12, -15);   // White's last checker against 15: a gammon
        Play.toMenu("hot_seat");
        Play.load();
        Play.playOn(true);
        assertTrue(LocalGameTest.text(Phone.screen()).indexOf(Localization.get("win_gammon")) > 0);
        Phone.key(Phone.RIGHT);
        // The hot-seat gammon updates only hot-seat figures; the single-game figures read before
        // must come back unchanged.
        assertEquals(" ,1,1,1,0,0,2, , ,1,0,0,1,1,-2,", stats("hot_seat"));   // White, then Black
        assertEquals(single, stats("single_game"));
        Play.toMenu("hot_seat");
        Phone.choose("stat");
        Phone.waitScreen(ScrollableList.class);
        // LEFT on the statistics screen asks through dialog 11, and LEFT again clears; the zeros
        // must show at once and after reopening.
        Phone.key(Phone.LEFT);   // Clear
        assertEquals(Localization.get("clear_stat"), LocalGameTest.text(LocalGameTest.dialog(11)));
        Phone.key(Phone.LEFT);
        assertEquals(" ,0,0,0,0,0,0, , ,0,0,0,0,0,0,", figures());
        assertEquals(" ,0,0,0,0,0,0, , ,0,0,0,0,0,0,", stats("hot_seat"));
    }
}
