/*
 * Keeps win, loss, gammon and point counters for the current game mode in the static array c, and
 * persists them in an RMS record store. load must run first: it picks the counter count, sid and
 * store name from GameLogic.gameMode, then fills c from the given bytes or from the store.
 * recordResult updates c after each match and saves, reset zeroes and saves, and buildReport
 * formats c into "label|value" lines. The store holds a version header, a CRC16 of the data and
 * the data record, opened and closed around each read or write.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Statistics implements Constants
{
    /**
     * Statistics counters
     */
    public static int[] c;
    /**
     * Set by load; modes other than 0, 2, 4 and 7 keep the previous name and sid.
     */
    private static String sFile = "";
    /**
     * With 2, white and black are tracked in one store with 16 persisted counters; with any other
     * value, 8 are persisted.
     */
    private static int sid;
    private static RecordStore rs = null;

    public static void load(byte[] data)
    {
        int counterAmount;
        boolean online = false;
        
        // Mode 2 needs 16 slots, the online server case needs 9 (an extra c[8]), and every other
        // mode needs 8.
        if(GameLogic.gameMode == 2) {
            counterAmount = 16;
        } else {
            if(GameLogic.connection != null && GameLogic.connection.getChannelType() == 4 && GameLogic.gameMode == 4)  { //server
                online = true;
                counterAmount = 9;
            } else {
                counterAmount = 8;
            }
        }
        
        c = new int[counterAmount];
        
        //statistics type
        switch(GameLogic.gameMode) {
            case 0:
                sid = 0;
                sFile = "stat_s.db";
                break;
            case 4:
            case 7:
                sid = 7;
                sFile = "stat_bt.db";
                break;
            case 2:
                sid = 2;
                sFile = "stat_hs.db";
                break;
        }
        
        // Null data means read from the store; a store that is missing, empty or rejected leaves
        // all counters at zero.
        if(data == null)
            data = readRecord();
        if(data == null || data.length <= 0)
            return;
        // load data
        ByteArrayInputStream bi = null;
        DataInputStream is = null;
        try {
            bi = new ByteArrayInputStream(data);
            is = new DataInputStream(bi);
            
            // Counters are read as big-endian ints in index order 0 to n, matching save. If the
            // data ends early, the IOException is swallowed and the counters read so far are kept.
            int n = ( sid == 2 ? 15 : 7 );
            for( int i=0; i<=n; i++ )
                c[i] = is.readInt();
            if(online)
                c[n+1] = (int)is.readLong();
            
            is.close();
            bi.close();
        } catch(IOException e) {}
    }

    public static String[] buildReport()
    {
        boolean online = false;
        int counterAmount;
        
        if(sid == 2) {
            counterAmount = 19;
        } else {
            if(GameLogic.session != null  && GameLogic.connection.getChannelType() == 4 && GameLogic.gameMode == 4)  { //server
                online = true;
                counterAmount = 9;
            } else {
                counterAmount = 8;
            }
        }
        
        String[] lines = new String[counterAmount];
        
        // Each line is a localized label and a value joined by '|'; c[3] and c[6] are not shown.
        int c_index = 0;
        if( sid == 2 )
            lines[c_index++] = Localization.get("white")+"| ";
        lines[c_index++] = Localization.get("s_g_amount") + "|" + c[0];
        lines[c_index++] = Localization.get("s_win") + "|" + c[1];
        lines[c_index++] = "   "+Localization.get("s_gammon") + "|" + c[2];
        lines[c_index++] = Localization.get("s_loose") + "|" + c[4];
        lines[c_index++] = "   "+Localization.get("s_gammon") + "|" + c[5];
        // Online, the points slot c[7] is shown as rating, followed by c[8].
        if(online) {
            lines[c_index++] = Localization.get("s_rating")+"|"+c[7];
            lines[c_index++] = Localization.get("jm_total")+"|" + c[8];
        } else
            lines[c_index++] = Localization.get("s_points")+"|" + c[7];
        
        if( sid == 2 ) {
            lines[c_index++] = " | ";
            lines[c_index++] = Localization.get("black")+"| ";
            lines[c_index++] = Localization.get("s_g_amount") + "|" + c[8];
            lines[c_index++] = Localization.get("s_win") + "|" + c[9];
            lines[c_index++] = "   "+Localization.get("s_gammon") + "|" + c[10];
            lines[c_index++] = Localization.get("s_loose") + "|" + c[12];
            lines[c_index++] = "   "+Localization.get("s_gammon") + "|" + c[13];
            lines[c_index]   = Localization.get("s_points") + "|" + c[15];
        }
        return lines;
    }
	
    /**
     * Record match result
     * @param result Game result
     */
    public static void recordResult(byte winner, int result)
    {
        // winner 0 is white and 1 is black. Layout: c[0] games, c[1] wins, c[2] gammon wins, c[4]
        // losses, c[5] gammon losses, c[7] points. With sid 2, c[8] to c[15] hold the same for
        // black. c[0] counts every call.
        c[0]++;
        // A win is worth 1, or 2 for a gammon (result 2), while a loss costs result itself. Either
        // amount is then multiplied by Utils.power(2, cubeLevel + 1) unless cubeLevel is -1.
        int points = 1;
        
        switch(winner) {
            // For sid 7, counters are kept from the local player's side: white winning counts as a
            // win only when myColor is 0.
            case 0:
                // White win
                if(sid==0 || sid==2 || (sid==7 && winner==GameLogic.myColor)) {
                    c[1]++;
                    switch(result) {
                        case 2: // gammon
                            c[2]++;
                            points = 2;
                            break;
                    }
                    if(GameLogic.cubeLevel!=-1)
                        points *= Utils.power(2, GameLogic.cubeLevel+1);
                    c[7] = c[7]+points;
                } else if(sid==7) {
                    c[4]++;
                    switch(result) {
                        case 2: // gammon
                            c[5]++;
                            break;
                    }
                    points = result;
                    if(GameLogic.cubeLevel!=-1)
                        points *= Utils.power(2, GameLogic.cubeLevel+1);
                    c[7] = c[7]-points;
                }
                
                
                // With sid 2, the same match is also booked as a loss for black, using the points
                // already computed for white.
                if(sid==2) {
                    c[8]++;
                    c[12]++;
                    switch(result) {
                        case 2: // gammon
                            c[13]++;
                            break;
                    }
                    c[15] = c[15]-points;
                }
                break;
                
            // With sid 2, white's loss is booked in c[4], c[5] and c[7], and black's win in c[8],
            // c[9], c[10] and c[15].
            case 1:
                // Black win
                if(sid==0 || (sid==7 && winner!=GameLogic.myColor)) {
                    c[4]++;
                    switch(result) {
                        case 2: // gammon
                            c[5]++;
                            break;
                    }
                    points = result;
                    if(GameLogic.cubeLevel != -1)
                        points *= Utils.power(2, GameLogic.cubeLevel + 1);
                    c[7] = c[7]-points;
                } else if(sid==7) {
                    c[1]++;
                    switch(result) {
                        case 2: // gammon
                            c[2]++;
                            points = 2;
                            break;
                    }
                    if(GameLogic.cubeLevel!=-1)
                        points *= Utils.power(2, GameLogic.cubeLevel+1);
                    c[7] = c[7]+points;
                }
                
                if(sid==2) {
                    c[8]++;
                    c[4]++;
                    c[9]++;
                    switch(result) {
                        case 2: // gammon
                            c[5]++;
                            c[10]++;
                            points = 2;
                            break;
                    }
                    if(GameLogic.cubeLevel!=-1)
                        points *= Utils.power(2, GameLogic.cubeLevel+1);
                    c[15] += points;
                    c[7] = c[7]-points;
                }
                break;
        }
        
        //save statistics
        save();
    }
	
    public static void reset()
    {
        // Clears the same index range that save writes, then stores the zeros.
        int n = ( sid == 2 ? 15 : 7 );
        for(int i = 0; i <= n; i++)
            c[i] = 0;
        save();
    }
	
    /**
     * Save statistics to RMS
     */
    private static void save()
    {
        // save data
        ByteArrayOutputStream bo = null;
        DataOutputStream os = null;
        byte[] data = null;
        try {
            bo = new ByteArrayOutputStream();
            os = new DataOutputStream(bo);
            
            // Writes 16 ints for sid 2 and 8 otherwise; any I/O or store error below is swallowed
            // without notice.
            int n = ( sid == 2 ? 15 : 7 );
            for( int i=0; i<=n; i++ )
                os.writeInt(c[i]);
            
            data = bo.toByteArray();
            os.close();
            bo.close();
        } catch(IOException e) {}
        try {
            if(data != null)
                writeRecord(data);
        } catch(RecordStoreException e) {
        } catch(Exception e) {
        }
    }
	
    /**
     * Writes statistics data to rms storage
     * @param data data stream
     * @throws javax.microedition.rms.RecordStoreException
     */
    private static void writeRecord(byte[] data) throws RecordStoreException, Exception
    {
        // The store is created if absent and is always closed in finally, so rs is null after a
        // normal return.
        rs = RecordStore.openRecordStore(sFile, true);
        try {
            // An existing store gets its data replaced in record 3, while a new one gets header,
            // checksum and data added in that order. The boolean passed to SettingsStore is true
            // in the first case and false in the second, matching setRecord versus addRecord.
            if(rs.getNumRecords() != 0) {
                SettingsStore.writeHeader(rs, 1, true); //RMS Version
                SettingsStore.writeShort(rs, Utils.crc16(data), true, 2); //checksum
                rs.setRecord(3, data, 0, data.length);
            } else {
                SettingsStore.writeHeader(rs, 1, false); //RMS Version
                SettingsStore.writeShort(rs, Utils.crc16(data), false, 2); //checksum
                rs.addRecord(data, 0, data.length);
            }
        } finally {
            closeStore();
        }
    }
	
    /**
     * Reads statistics data from rms storage
     * @return data stream
     */
    private static byte[] readRecord()
    {
        byte[] data = null;
        try {
            // Opening with create set to true means a missing store is created empty and yields
            // null.
            rs = RecordStore.openRecordStore(sFile, true);
            if(rs.getNumRecords() == 0)
                return null;
            // A header version other than 1 deletes the whole store, so old-format statistics are
            // discarded rather than misread.
            if(SettingsStore.readHeaderByte(rs) != 1) {
                closeStore();
                RecordStore.deleteRecordStore(sFile);
                DebugLog.addMessage("Statistics.loadData(): Invalid RMS version!\nOld RMS has been deleted.");
                return null;
            }
            data = rs.getRecord(3);
            // A checksum mismatch only rejects the data; unlike the version case, the store is
            // kept.
            if(Utils.crc16(data)!=SettingsStore.readShort(rs, 2)) {
                DebugLog.addMessage("Statistics.loadData(): Invalid RMS data checksum!");
                data = null;
            }
        } catch(Exception e) {
            // Any other failure while reading also deletes the store.
            try {
                closeStore();
                RecordStore.deleteRecordStore(sFile);
            } catch(RecordStoreException ey) {}
            DebugLog.addMessage("Load saved data error! Old RMS has been deleted.");
            data = null;
        } finally {
            // Closing here covers every exit, and returning from finally means no exception leaves
            // this method.
            closeStore();
            return data;
        }
    }
	
    /**
     * Close rms storage
     */
    private static void closeStore()
    {
        try {
            // Setting rs to null makes repeated calls do nothing; a close error is only logged,
            // and rs then stays set.
            if (rs != null) {
                rs.closeRecordStore();
                rs = null;
            }
        } catch(RecordStoreException e) {
            DebugLog.addMessage("Statistics: Error closing RMS!");
        }
    }
	
}
