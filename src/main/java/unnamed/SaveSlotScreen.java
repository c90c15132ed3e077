package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Lets the player pick one of up to six save slots, which are records 1 to 6 of an RMS record
 * store whose name depends on the game mode; record 6 is used as the autosave. The static methods
 * share storeName, slotIndex and the open store handle, so a slot is chosen through handleCommand
 * or saveAutosave before saveGame writes to it. saveGame packs game and board state into one byte
 * record, and loadGame reads the same layout back and then restores board markers for the loaded
 * state.
 */
public final class SaveSlotScreen extends CustomList implements Constants {

    private static GameLogic game;
    private static RecordStore store = null;
    /**
     * Chosen from GameLogic.gameMode in the constructor and in saveAutosave; for any other mode
     * the previous name is kept.
     */
    private static String storeName = "";

    /**
     * In mode 2, empty slots are marked and a selection calls game.newGame; in mode 1, a selection
     * sends a command over the connection.
     */
    private static int screenMode;
    /**
     * Record id used by writeRecord and by readRecord(-1); it is the list position plus one, or 6
     * for the autosave.
     */
    private static int slotIndex;

	public SaveSlotScreen(GameLogic parent, String title, int mode) {
		super(title);

        screenMode = mode;
        game = parent;


        switch (GameLogic.gameMode) {
            case 0:
                storeName = "sg_s.db";
                break;
            case 2:
                storeName = "sg_hs.db";
                break;
            case 4:
            case 7:
                storeName = "sg_bt.db";
                break;
        }



        // Each of records 1 to 5 is listed under its saved label, or as an empty slot numbered
        // from 1.
        for (int i = 1; i <= 5; i++) // check saved games existence
            if (hasRecord(i))
                appendItem(slotName(i), 1);
            else {
                appendItem(Localization.get("empty")+" "+i, 1);
                // markItem takes the zero-based list position, so slot i is item i-1.
                if (screenMode == 2)
                    markItem(i-1);
                }

        // Mode 2 adds the autosave as list item 5, which handleCommand maps to record 6.
        if (screenMode == 2) { // autosave
            appendItem(Localization.get("autosave"), 1);
            if (!hasRecord(6))
                markItem(5);
            else if (!hasRecord(1)) {
                    setSelectedIndex(5, true);
                    scrollOffset = 0;
            }
        }

		setStartY(240);
		setOffset(-1);

        setCommand(new Command(Localization.get("back"), Command.BACK, 2), 1);
        setCommand(new Command(Localization.get("select"), Command.SCREEN, 1), 2);

     }

     /**
     * saves current data to the save positions container
     */
     public static void saveGame() {
        // Record layout, in write order: version string, date string, two player names in mode 4,
        // a settings version byte in mode 0, state, sub state, a flag byte, cube level, board
        // length and board bytes, point states, dice, die-used flags, and a four-byte conventions
        // length of 0. loadGame must read the fields in this same order.
        byte[] recordData = null;
        byte[] buffer = new byte[1];

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        String dateAndTime = Utils.formatDate(System.currentTimeMillis());

        try {
            //version
            Utils.writeString(bos, "1.2.0");

            //date and time
            Utils.writeString(bos, dateAndTime);

            if (GameLogic.gameMode == 4)   {
                Utils.writeString(bos, ChunkConnection.userName);
                Utils.writeString(bos, ChunkConnection.opponentNick);
            }

            if (GameLogic.gameMode == 0) {
                buffer[0] = (byte)SettingsStore.getVersion();
                bos.write(buffer);
            }

            //state number
            buffer[0] = (byte)GameLogic.getState();
            bos.write(buffer);

            //sub state number
            buffer[0] = (byte)GameLogic.getSubState();
            bos.write(buffer);

            //flags byte
            buffer[0] = 0;

            //turnColor + myColor + diceRolled
            buffer[0] |= (byte)(GameLogic.turnColor | (GameLogic.myColor<<1) | ((GameLogic.diceRolled? 1:0)<<2));

            //cubeOwner
            if (GameLogic.cubeOwner == 1) buffer[0] |= (byte)(GameLogic.cubeOwner<<3);

            //diecount
            if (Board.dieCount != 0)
                buffer[0] |= (byte)((Board.dieCount>>>1)-1<<4);

            //movesMade
            buffer[0] |= (byte)(Board.movesMade<<5);

            // Flag byte bits: 0 turn colour, 1 my colour, 2 dice rolled, 3 cube owner (set only
            // when the owner is 1), 4 die count (2 gives 0, 4 gives 1), 5 to 7 moves made.
            // Example: turn 1, my colour 0, dice rolled, owner 1, four dice and two moves give
            // 1+4+8+16+64 = 93.
            bos.write(buffer);

            //cubeLevel
            buffer[0] = GameLogic.cubeLevel;
            bos.write(buffer);

            //write board Byte Array
            buffer[0] = (byte)GameLogic.boardState.length;
            // The board length goes in one byte ahead of the board bytes, so loadGame knows how
            // many to read.
            bos.write(buffer);
            bos.write(GameLogic.boardState);

            //write pointStates array
            bos.write(Board.pointStates);

            //write dice array
            bos.write(Board.dice);

            //write dieUsed
            bos.write(Board.dieUsed);


            //empty conventions block
            dos.writeInt(0);



            //prepare saving
            recordData = bos.toByteArray();
            // recordData was taken before closing; DataOutputStream passes each write straight to
            // bos, so it already holds the conventions length.
            dos.close();
            bos.close();
        } catch (IOException e){
            DebugLog.addMessage("Can't save game's data!");
        }


        //write to the record store
        try {
            writeRecord(recordData);
        }  catch (RecordStoreException e) {
            DebugLog.addMessage("Can't save game's data!");
        }



	}

    /**
     * Opens or creates the store and fills an empty store with six empty records, so setRecord can
     * overwrite a slot by id. It then writes the record for slotIndex, and the store is closed
     * even when a write throws.
     */
    private static void writeRecord(byte[] recordData) throws RecordStoreException  {
        store = RecordStore.openRecordStore(storeName, true);
        try {
            if (store.getNumRecords() == 0) {
                byte b[] = new byte[0];
                for (int i = 1; i <= 6; i++)
                    store.addRecord(b, 0, b.length);
            }

            store.setRecord(slotIndex, recordData, 0, recordData.length);
        } finally {
            closeStore();
        }

    }

    /**
     * Picks the store for the current mode in the same way as the constructor, then writes the
     * current game to record 6.
     */
    public static void saveAutosave(GameLogic gameLogic) {
        game = gameLogic;
        switch (GameLogic.gameMode) {
            case 0:
                storeName = "sg_s.db";
                break;
            case 2:
                storeName = "sg_hs.db";
                break;
            case 4:
            case 7:
                storeName = "sg_bt.db";
                break;
        }

        slotIndex = 6;
        saveGame();
    }


	/**
     * gets the data from the binary table
     */
    public static void loadGame(GameLogic gameLogic, byte[] recordData) {
        // Reads the fields in saveGame's order; reading a field out of order shifts every later
        // field.
        game = gameLogic;
        byte[] buffer = null;
        ByteArrayInputStream bis = new ByteArrayInputStream(recordData);
        DataInputStream dis = new DataInputStream(bis);


        try {

            //type of the store
            String storeVersion = Utils.readString(dis);

            new String("loadGame(): ver: " + storeVersion);

            // A record that does not start with either accepted version string is read again from
            // its first byte, so the next readInt takes its first four bytes as the date length.
            if (!(storeVersion.equals("1.2.0") || storeVersion.equals("...some old version..."))) {
                dis = new DataInputStream(new ByteArrayInputStream(recordData));
            }


            //read and skip the date and time
            dis.skipBytes(dis.readInt());


            //read specific for network play saving info
            if (GameLogic.gameMode == 4) {
                // An IOException while reading the names is logged, and loading continues with the
                // next field.
                try {
                    // Channel 7 with variant 1 takes both stored names. Channel 4 reads two names
                    // and keeps as opponent whichever differs from the local user name. Any other
                    // channel reads the names and discards them.
                    if (GameLogic.connection.getChannelType() == 7 && GameLogic.gameVariant == 1)   {
                        ChunkConnection.userName = Utils.readString(dis);
                        ChunkConnection.opponentNick = Utils.readString(dis);
                    } else if (GameLogic.connection.getChannelType() == 4) {
                        for (int i = 0; i < 2; i++) {
                            String name = Utils.readString(dis);
                            if (!(name.equals(ChunkConnection.userName))) {
                                ChunkConnection.opponentNick = name;
                                new String("loadGame(): init enemyName: " + name);
                            }
                        }

                    } else {
                        Utils.readString(dis);
                        Utils.readString(dis);
                    }
                }
                catch (IOException e) {DebugLog.addMessage("Error: can't load players' names!");}
            }

            if (GameLogic.gameMode == 0) {
                // Discards the settings version byte that saveGame writes in mode 0.
                dis.readByte();
            }

            //state number
            GameLogic.setState(dis.readByte());

            //sub state number
            GameLogic.setSubState(dis.readByte());

            //turnColor + myColor + diceRolled
            byte tempByte = dis.readByte();
            // Splits the flag byte back into fields: bit 0 turn colour, bit 1 my colour, bit 2
            // dice rolled, bit 3 cube owner, bit 4 die count as (bit+1)*2 so 0 gives 2 and 1 gives
            // 4, bits 5 to 7 moves made. Example: 93 gives turn 1, colour 0, rolled, owner 1, four
            // dice, two moves.
            GameLogic.turnColor = (byte)(tempByte & 0x01);
            GameLogic.myColor = (byte)((tempByte & 0x02)>>>1);
            GameLogic.diceRolled = ((((tempByte & 0x04)>>>2) == 1)? true:false);

            //cubeOwner
            GameLogic.cubeOwner = (byte)((tempByte & 0x08)>>>3);

            //diecount
            Board.dieCount = (byte)((((tempByte & 0x10)>>>4)+1)<<1);


            //movesMade
            Board.movesMade = (byte)((tempByte & 0xE0)>>>5);
            new String("moveCounter: " + Board.movesMade);


            //read cubeLevel
            GameLogic.cubeLevel = dis.readByte();
            // A cube level of -1 marks no cube owner, overriding the owner bit.
            if (GameLogic.cubeLevel == -1)
                GameLogic.cubeOwner = -1;

            //read boardState
            byte boardLength = dis.readByte();
            // The array is two bytes longer than the stored board; only the stored length is
            // filled, and the last two bytes stay 0.
            GameLogic.boardState = new byte[boardLength+2];
            dis.readFully(GameLogic.boardState,0,boardLength);
            // Byte 1 of the loaded board is taken as the total move count.
            Board.totalMoves = GameLogic.boardState[1];


            //read pointStates
            dis.readFully(Board.pointStates,0,26);

            //read DICE array
            dis.readFully(Board.dice,0,4);

            //read DieUsed array
            dis.readFully(Board.dieUsed,0,2);

            //recount pip values
            Board.recountPips();


            // Only records of the current version carry the trailing conventions block; for
            // channel type 4, a long and a byte are skipped before its length is read.
            if (storeVersion.equals("1.2.0")) {
                //skip channel-specific info
                if (GameLogic.connection.getChannelType() == 4 )   {
                    dis.readLong();
                    dis.readByte();
                }


                int buffSize = dis.readInt();
                new String("convensions byte array length: " + buffSize);

                // saveGame always writes a length of 0, so parseConventions runs only for records
                // that hold a non-empty block.
                if (buffSize > 0) {
                    buffer = new byte[buffSize];
                    dis.readFully(buffer);
                    GameLogic.parseConventions(buffer);
                }

            }

            //close streams
            dis.close();
            bis.close();

        } catch (IOException e) {
            DebugLog.addMessage("Error: SavingScreen: can't load the game!");
        }

        // On channel 7 with variant 2 the loaded state is remapped: states 1 and 10 become 3 with
        // sub state 0, and state 3 becomes 1 when the dice were rolled or 10 otherwise, with sub
        // state 1.
        if ((GameLogic.connection.getChannelType() == 7)
                && (GameLogic.gameVariant == 2)) {
            switch (GameLogic.getState()) {
                case 1:
                case 10:
                    GameLogic.setState(3);
                    GameLogic.setSubState(0);
                    break;
                case 3:
                    GameLogic.setState(GameLogic.diceRolled ? 1 : 10);
                    GameLogic.setSubState(1);
                    break;
            }
        }


        //restore board markers depending on game state
        int state = GameLogic.getState();
        // Restores cursor, bar markers, dice and prompt to match the loaded state; other states
        // leave the board as loaded.
        switch (state) {
                case 1:
                    SlotNavigator.setSlot(Board.getHighestPoint(GameLogic.turnColor));
                    if (Board.movesMade > 0)
                        Board.setBarCount(26, (byte)0);
                    Board.announceMove();
                    return;
                case 3:
                    Board.setDie(-1, (byte)1);
                    Board.announceMove();
                    break;

                case 7:
                case 10:
                    Board.setBarCount(28, (byte)2);
                    // Only in state 10, and only when cubeOwner differs from 1 - turnColor, bar 27
                    // is set to 0, or to 1 in jag game type 2 when myStake equals getMaxStake(1).
                    if (GameLogic.cubeOwner != 1-GameLogic.turnColor && state != 7) {
                        Board.setBarCount(27, (byte)0);
                        if (GameLogic.jagGameType == 2 && GameLogic.myStake-GameLogic.getMaxStake(1) == 0)
                            Board.setBarCount(27, (byte)1);
                    }
                    SlotNavigator.setSlot(28);
                    Board.setDie(-1, (byte)1);
                    if (state == 10)
                        Board.setMessage(Localization.get("rolldices"), "");
                    else
                        Board.setMessage(Localization.get("rolldices1"), "");
                    return;
            }
    }

    /**
     * Returns the record at index, or at slotIndex when index is -1; returns null for an empty
     * store or any record store error, including an id that does not exist.
     */
    public static byte[] readRecord(int index)   {
        byte[] recordData = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);

            if (store.getNumRecords() != 0)
                recordData = store.getRecord((index == -1)? slotIndex:index);
            else
                recordData = null;

            closeStore();
        } catch(RecordStoreException e) {
            DebugLog.addMessage("Load saved data error!");
            recordData = null;
        }

        return recordData;
    }

    /**
     * True only when the record exists and is non-empty, so the empty records that writeRecord
     * creates count as absent.
     */
    private static boolean hasRecord(int index)  {
        boolean present = false;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() != 0) {
                byte[] recordData = store.getRecord(index);
                if ((recordData != null) && (recordData.length > 0)) {
                    present = true;
                }
            }

            closeStore();
        } catch(RecordStoreException e) {
            present = false;
        }

        return present;
     }

    /**
     * True when the named store holds at least one record; opening with create set to true makes a
     * missing store, which then reports false.
     */
    public static boolean hasStore(String storeName)  {
        boolean present = false;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() != 0) {
                present = true;
            } else {
                present = false;
            }

            closeStore();
        } catch(RecordStoreException e) {
            present = false;
        }

        return present;
     }

    /**
     * Closes and clears the shared store handle; a null handle is ignored.
     */
    private static void closeStore() throws RecordStoreException {
        if (store != null) {
            store.closeRecordStore();
            store = null;
        }
    }

    /**
     * Label for a filled slot: for a current-version record, the second string, which is the save
     * date written by saveGame; otherwise the first string read; on a read error, whatever was
     * read so far.
     */
    private static String slotName(int index)   {
        byte recordData[] = readRecord(index);
        ByteArrayInputStream bis = new ByteArrayInputStream(recordData);
        DataInputStream dis = new DataInputStream(bis);
        String version = "";

        try {
            version = Utils.readString(dis);

            if (!version.equals("1.2.0"))
                return version;
            else
                return Utils.readString(dis);
        } catch (IOException e) {
            return version;
        }
    }

	/**
	 * Select, implicit select or the left command act on the highlighted slot; any other command
	 * returns to the menu.
	 */
	public final void handleCommand(Command command) {
		if (command == List.SELECT_COMMAND || command==leftCommand) {

            // List positions 0 to 5 become record ids 1 to 6, so the autosave item at position 5
            // maps to record 6.
            slotIndex = selectedIndex+1;

			// Mode 2 starts a game whose newGame argument depends on the game mode (0 gives 1, 2
			// gives 3, 4 and 7 give 8) and returns without action for any other mode; mode 1 sends
			// the single byte 7 over the connection.
			switch (screenMode) {
                case 2:
                    switch (GameLogic.gameMode) {
                        case 0:
                            game.newGame(1);
                            break;
                        case 2:
                            game.newGame(3);
                            break;
                        case 7:
                        case 4:
                            game.newGame(8);
                            break;
                        default:
                            return;
                    }
                    break;
                case 1:
                    byte[] buffer = {7};
                    GameLogic.connection.sendCommand(buffer);
                    break;
			}
		} else { //back to the menu
            game.setScreen(game.menu);
        }
	}
}
