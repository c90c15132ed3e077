package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * this class provides access to record store "m" (money)
 */

public final class MoneyStore {

    /**
     * Record 1 holds, in order: UTF version string, int buy-in, int stake. Every reader and writer
     * here depends on that order.
     */
    private MoneyStore() {}


    /** record store where money data is stored */
    private static RecordStore rs = null;



    /** opens connection to record store */
    private static void ensureOpen() throws RecordStoreException, Exception {
        // connect to record store "m" (money)
        if (rs == null) {
            // Each public method closes the store after success. After a failure it stays open,
            // and the next call reuses it.
            rs = RecordStore.openRecordStore("m", true);
        } // end of if (rs == null)
        // if record store is empty, then create default records
        if (rs.getNumRecords() == 0) {
            // A fresh store gives its first record id 1, which all reads below depend on.
            createDefaults();
        } // end of if (rs.getNumRecords() == 0)
        // get values [version, buy-in, stake]
        byte[] record;
        String version;
        try {
            // read version
            record = rs.getRecord(1);
            // get money record store version
            version = readVersion(record);
            // Any other version deletes the whole store and recreates defaults, so saved buy-in
            // and stake are lost.
            if (version.equals("1.2.0") || version.equals("..some old version..")) {
                return;
            } else {
                // force reset store
                closeStore();
                // The store must be closed first, since an open store cannot be deleted.
                RecordStore.deleteRecordStore("m");
                rs = RecordStore.openRecordStore("m", true);
                createDefaults();
            } // end of if else
        } catch (Exception ex) {
            // An unreadable record 1, or a missing one, resets the store the same way.
            closeStore();
            RecordStore.deleteRecordStore("m");
            rs = RecordStore.openRecordStore("m", true);
            createDefaults();
        } // end of catch
    } // end of ensureOpen()




    private static void closeStore() throws RecordStoreException {
        if (rs != null) {
            // close connection to rs if opened
            rs.closeRecordStore();
            rs = null;
        } // end of if (rs != null)
    } // end of closeStore()




    /** creates default buyIn and stake records */
    private static void createDefaults() {
        // Values must match the fallbacks in getBuyIn() and getStake(). A failure is only logged
        // and leaves the store empty, so the next ensureOpen() tries again.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // write money rs version to the record store
            dos.writeUTF("1.2.0");
            // add default buyIn and stake to the record store
            dos.writeInt(1000); // buy in
            dos.writeInt(100); // stake
            byte[] data = baos.toByteArray();
            rs.addRecord(data, 0, data.length);
            baos.close();
        } catch (IOException e) { DebugLog.addMessage("MoneyStore.addRecord(): " + e.toString());
        } catch (RecordStoreException e) { DebugLog.addMessage("MoneyStore.addRecord(): " + e.toString());
        } // end of catch
    } // end of createDefaults()




    /** reads money record store version */
    private static String readVersion(byte[] record) {
        // retrieve version
        ByteArrayInputStream bais = new ByteArrayInputStream(record);
        DataInputStream dis = new DataInputStream(bais);
        // read and close stream
        String installedVersion = "";
        try {
            installedVersion = dis.readUTF();
            bais.close();
        } catch (IOException e) {
            DebugLog.addMessage("getMoneyRMSVersion(): " + e.toString());
        } // end of catch
        // return version
        return installedVersion;
    } // end of readVersion()




    /** reads buy-in record store. If error occurs, then returns default buy-in */
    public static int getBuyIn() {
        // Returned on any failure, so it must match the default written by createDefaults().
        int buyIn = 1000;
        try {
            ensureOpen();
            // retrieve version and buyIn
            byte[] record = rs.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(record);
            DataInputStream dis = new DataInputStream(bais);
            // read version, [will be ignored]
            dis.readUTF();
            // read buyIn
            buyIn = dis.readInt();
            // close stream
            bais.close();
            // close rs
            closeStore();
        } catch (Exception ex) {
            DebugLog.addMessage("getBuyIn(): " + ex.toString());
        } // end of catch
        return buyIn;
    } // end of getBuyIn()




    /** reads stake from record store. If error occurs, then returns default stake */
    public static int getStake() { 
        int stake = 100;
        try {
            ensureOpen();
            // retrieve version, buyIn and stake
            byte[] record = rs.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(record);
            DataInputStream dis = new DataInputStream(bais);
            // read version, [will be ignored]
            dis.readUTF();
            // read buyIn, [will be ignored]
            dis.readInt();
            // read stake
            stake = dis.readInt();
            // close stream
            bais.close();
            // close rs
            closeStore();
        } catch (Exception ex) {
            DebugLog.addMessage("getStake(): " + ex.toString());
        } // end of catch
        return stake;
    } // end of getStake()




    /** Use for saving new buy-in */
    public static void storeBuyIn(int buyIn) {
        try {
            ensureOpen();
            // retrieve version, buyIn and stake
            byte[] record = rs.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(record);
            DataInputStream dis = new DataInputStream(bais);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // write version
            dos.writeUTF("1.2.0");
            // read version, [will be ignored]
            dis.readUTF();
            // write new buyIn
            dos.writeInt(buyIn);
            // read buyIn, [will be ignored]
            dis.readInt();
            // write stake 
            dos.writeInt(dis.readInt());
            record = baos.toByteArray();
            // Replaces record 1 as a whole; the stake is copied unchanged from the old record.
            rs.setRecord(1, record, 0, record.length);
            // close streams
            bais.close();
            baos.close();
            // close rs
            closeStore();
        } catch (Exception ex) {
            DebugLog.addMessage("storeBuyIn(): " + ex.toString());
        } // end of catch
    } // end of storeBuyIn()




    /** Use for saving new stake */
    public static void storeStake(int stake) {
        try {
            ensureOpen();
            // retrieve version, buyIn and stake
            byte[] record = rs.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(record);
            DataInputStream dis = new DataInputStream(bais);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // write version
            dos.writeUTF("1.2.0");
            // read version, [will be ignored]
            dis.readUTF();
            // copy buyIn
            dos.writeInt(dis.readInt());
            // write stake 
            dos.writeInt(stake);
            record = baos.toByteArray();
            // The buy-in was copied from the old record above; only the stake changes.
            rs.setRecord(1, record, 0, record.length);
            // close streams
            bais.close();
            baos.close();
            // close rs
            closeStore();
        } catch (Exception ex) {
            DebugLog.addMessage("storeStake(): " + ex.toString());
        } // end of catch
    } // end of storeStake()


} // end of class MoneyStore
