/*
 * Keeps user settings in the "Settings" record store, one record per setting, with record 1
 * holding the format version. Every accessor goes through openStore, which fills an empty store
 * with defaults, migrates versions 2 and 3, and rebuilds any other version or an unreadable store.
 * The accessor then closes the store again, so rs is null between calls. The public accessors
 * swallow errors and return a fixed fallback.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Records: 1 format version, 2 vibration, 3 sound level, 4 flip board, 5 language code,
// 6 login (else register), 7 auto-roll, 8 backlight, 9 auto-refresh of contacts, 10-12 games played, 13 referral URL.
public final class SettingsStore implements Constants {
	/**
	 * defaults[0] marks a flag as on and defaults[1] as off; defaults[2] holds the sound level,
	 * which setValue overwrites with the last level set, so a later rebuild writes that level as
	 * the default.
	 */
	private final static byte[] defaults = { 84, 70, 3, 0 };
	private static byte[] cache = null;
	private static RecordStore rs = null;

	private static void openStore() throws RecordStoreException, Exception {
		if (rs == null) {
			rs = RecordStore.openRecordStore("Settings", true);
		}
		if (rs.getNumRecords() == 0) {
			initDefaults();
		}
		try {
			int verFromFile;
			// 4 is the current format; versions 2 and 3 are converted rather than rebuilt, so
			// their values survive.
			if ((verFromFile = readHeaderByte(rs)) == 4) {
				return;
			}
			if (verFromFile == 2) {
				migrateFrom2();
				return;
			}
			if (verFromFile == 3) {
				migrateFrom3();
				return;
			}
			// Any other version, or an exception above, deletes the store and starts again from
			// defaults.
			closeStore();
			RecordStore.deleteRecordStore("Settings");
			rs = RecordStore.openRecordStore("Settings", true);
			initDefaults();
		} catch (Exception e) {
			closeStore();
			RecordStore.deleteRecordStore("Settings");
			rs = RecordStore.openRecordStore("Settings", true);
			initDefaults();
		}
	}

	private static void closeStore() throws RecordStoreException {
		if (rs != null) {
			rs.closeRecordStore();
			rs = null;
		}
	}

	/**
	 * Record ids follow insertion order in a new store, so these calls must stay in this order: 1
	 * version 4, 2 on, 3 sound level, 4 off, 5 locale, 6 and 7 on, 8 off, 9 on.
	 */
	private static void initDefaults() throws Exception {
		writeHeader(rs, 4, false);
		rs.addRecord(defaults, 0, 1);
		rs.addRecord(defaults, 2, 1);
		rs.addRecord(defaults, 1, 1);
		cache = localeBytes();
		rs.addRecord(cache, 0, cache.length);
		rs.addRecord(defaults, 0, 1);
		rs.addRecord(defaults, 0, 1);
		rs.addRecord(defaults, 1, 1);
		rs.addRecord(defaults, 0, 1);
		// Each of these setters reopens the store through openStore, which finds version 4 and
		// returns, and then closes it.
		setIntRecord(10, 0);
		setIntRecord(11, 0);
		setIntRecord(12, 0);
		setStringRecord(13, "");
		rs = RecordStore.openRecordStore("Settings", true); // the record setters above leave it closed
	}

	private static void setIntRecord(int recordId, int amount) throws Exception {
		int am = amount;
		byte[] byteValue = Utils.encodeInt(am);
		openStore();
		// Updates an existing id, otherwise adds; an added record takes the next id, so this lands
		// on recordId only when the store holds exactly recordId minus one records, e.g. 11
		// records and id 12.
		if (rs.getNumRecords() >= recordId) rs.setRecord(recordId, byteValue, 0, byteValue.length);
		else rs.addRecord(byteValue, 0, byteValue.length);
		closeStore();
	}

	private static int getIntRecord(int recordId) throws Exception {
		openStore();
		byte[] intArray;
		int retValue = -1;
		// A missing record, or one that is not exactly 4 bytes long, gives -1.
		if ((intArray = rs.getRecord(recordId)) != null && intArray.length == 4) {
			retValue = Utils.decodeInt(intArray);
		}
		closeStore();
		return retValue;
	}

	private static void setStringRecord(int recordId, final String value) throws Exception {
		byte[] byteValue = Utils.encodeUtf(value);
		setBytesRecord(recordId, byteValue);
	}

	private static String getStringRecord(int recordId) throws Exception {
		openStore();
		final String result = Utils.decodeUtf(rs.getRecord(recordId));
		closeStore();
		return result;
	}

	private static void setBytesRecord(int recordId, byte[] value) throws Exception {
		openStore();
		if (rs.getNumRecords() >= recordId) rs.setRecord(recordId, value, 0, value.length);
		else rs.addRecord(value, 0, value.length);
		closeStore();
	}

	private static void migrateFrom2() throws Exception {
		DebugLog.addMessage("Sett: do import from 2 to 3...");
		// Saves one byte from each of records 2, 3, 4 and 6, plus all of record 5, before the
		// store is deleted.
		byte[] oldSettings = new byte[5];
		int newPos = 0;
		for (int recIndex = 2; recIndex <= 4; recIndex++, newPos++) {
			oldSettings[newPos] = rs.getRecord(recIndex)[0];
			new StringBuffer().append("oldSettings[").append(newPos).append("]=").append(oldSettings[newPos]).toString();
		}

		byte[] lang = rs.getRecord(5);
		new StringBuffer().append("lang: ").append(new String(lang)).toString();
		oldSettings[4] = rs.getRecord(6)[0];
		new StringBuffer().append("oldSettings[REG_ID]=").append(oldSettings[4]).toString();
		closeStore();
		RecordStore.deleteRecordStore("Settings");
		rs = RecordStore.openRecordStore("Settings", true);
		// After the rebuild the saved values overwrite the fresh defaults at the same ids, while
		// records 7 to 13 keep their defaults.
		initDefaults();

		newPos = 0;
		for (int i = 2; i <= 4; i++) {
			rs.setRecord(i, oldSettings, newPos, 1);
			newPos++;
		}

		rs.setRecord(5, lang, 0, lang.length);
		rs.setRecord(6, oldSettings, 4, 1);
		DebugLog.addMessage("Import of settings completed...");
	}

	private static void migrateFrom3() throws Exception {
		DebugLog.addMessage("Sett: do import from 3 to 4...");
		// Version 3 also had records 6 to 8, so six bytes are saved: positions 0 to 2 from records
		// 2 to 4, and 3 to 5 from records 6 to 8.
		byte[] oldSettings = new byte[6];
		int newPos = 0;
		for (int recIndex = 2; recIndex <= 4; recIndex++, newPos++) {
			oldSettings[newPos] = rs.getRecord(recIndex)[0];
			new StringBuffer().append("oldSettings[").append(newPos).append("]=").append(oldSettings[newPos]).toString();
		}

		byte[] lang = rs.getRecord(5);
		new StringBuffer().append("lang: ").append(new String(lang)).toString();
		for (int recIndex = 6; recIndex <= 8; recIndex++, newPos++) {
			oldSettings[newPos] = rs.getRecord(recIndex)[0];
			new StringBuffer().append("oldSettings[").append(newPos).append("]=").append(oldSettings[newPos]).toString();
		}
		closeStore();
		RecordStore.deleteRecordStore("Settings");
		rs = RecordStore.openRecordStore("Settings", true);
		initDefaults();

		newPos = 0;
		for (int i = 2; i <= 4; i++) {
			rs.setRecord(i, oldSettings, newPos++, 1);
		}

		rs.setRecord(5, lang, 0, lang.length);
		for (int i = 6; i <= 8; i++) {
			rs.setRecord(i, oldSettings, newPos++, 1);
		}
		DebugLog.addMessage("Import of settings completed...");
	}

	private static byte[] localeBytes() {
		String locale = System.getProperty("microedition.locale");
		String loc = "ru";
		if (locale != null) {
			// Same two-letter cut as Localization; without a locale property "ru" is used.
			loc = locale.substring(0, 2);
		}
		return loc.getBytes();
	}

	public static boolean isVibraOn() {
		try {
			// Any stored byte other than defaults[0], including the fallback 1 from getValue,
			// reads as off.
			return getValue(2) == defaults[0];
		} catch (Exception e) {
		}
		return false;
	}

	public static boolean isFlipOn() {
		try {
			return getValue(4) == defaults[0];
		} catch (Exception e) {
		}
		return false;
	}

	public static int getSoundLevel() {
		try {
			return getValue(3);
		} catch (Exception e) {
		}
		// A failed read gives 0, which also makes GameLoop skip the confirm screen.
		return 0;
	}

	public static boolean isLoginMode() {
		try {
			return getValue(6) == defaults[0];
		} catch (Exception e) {
		}
		return false;
	}

	public static boolean isAutoRollOn() {
		try {
			return getValue(7) == defaults[0];
		} catch (Exception e) {
		}
		return false;
	}

	public static void setAutoRollOn(boolean flag) {
		try {
			setValue(7, flag, 1);
		} catch (Exception e) {
		}
	}

	public static void setLoginMode(boolean flag) {
		try {
			setValue(6, flag, 1);
		} catch (Exception e) {
		}
	}

	public static String getLanguage() {
		String defaultLang = "ru";
		try {
			openStore();
			byte[] lang;
			// An empty or missing record keeps "ru"; the bytes are decoded with the platform
			// default charset.
			if ((lang = rs.getRecord(5)) != null && lang.length > 0) defaultLang =
					new String(lang);
			closeStore();
		} catch (RecordStoreException e) {
		} catch (Exception unwantedE) {
		} catch (Throwable t) {
		}
		return defaultLang;
	}

	public static void setVibraOn(boolean flag) {
		try {
			setValue(2, flag, 1);
		} catch (Exception e) {
		}
	}

	public static void setFlipOn(boolean flag) {
		try {
			setValue(4, flag, 1);
		} catch (Exception e) {
		}
	}

	public static void setSoundLevel(int level) {
		try {
			setValue(3, false, level);
		} catch (Exception e) {
		}
	}

	public static int getVersion() {
		return 0;
	}

	public static void setReferalURL(final String url) {
		new StringBuffer().append("setReferalURL: ").append(url).toString();
		try {
			setStringRecord(13, url);
		} catch (Exception e) {
		}
	}

	public static String getReferalURL() {
		try {
			String url = getStringRecord(13);
			new StringBuffer().append("getReferalURL: ").append(url).toString();
			return url;
		} catch (Exception e) {
		}
		return "";
	}

	private static void setValue(int key, boolean on, int level) throws RecordStoreException, Exception {
		openStore();
		switch (key) {
		case 2:
		case 4:
		case 6:
		case 7:
		case 8:
		case 9: {
			// Flags store a single byte copied from defaults: index 0 for on, index 1 for off.
			if (on) rs.setRecord(key, defaults, 0, 1);
			else rs.setRecord(key, defaults, 1, 1);
			break;
		}
		case 3:
			// The level is cut to one byte, so values above 127 read back negative through
			// getValue.
			defaults[2] = (byte)(level);
			rs.setRecord(key, defaults, 2, 1);
			break;
		default:
			closeStore();
			throw new IllegalArgumentException("SettingsStore.setValue" + " invalid id: " + key);
		}
		closeStore();
	}

	private static int getValue(int key) throws RecordStoreException, Exception {
		openStore();
		byte[] result;
		// Returned when the record is empty or not exactly one byte long.
		byte retValue = 1;
		switch (key) {
		case 2:
		case 3:
		case 4:
		case 6:
		case 7:
		case 8:
		case 9:
			if ((result = rs.getRecord(key)) != null && result.length == 1) retValue = result[0];
			closeStore();
			return retValue;
		default:
			closeStore();
			throw new IllegalArgumentException("SettingsStore.getValue" + " invalid id: " + key);
		}
	}

	public static int readHeaderByte(RecordStore store) throws Exception {
		return store.getRecord(1)[0];
	}

	public static void writeHeader(RecordStore store, int version, boolean overwrite) throws Exception {
		byte[] buffer = { (byte)version };
		if (overwrite) store.setRecord(1, buffer, 0, 1);
		else store.addRecord(buffer, 0, 1);
	}

	public static int readShort(RecordStore store, int record) throws Exception {
		byte[] buffer;
		// Little-endian: bytes {0x34, 0x12} give 0x34 | 0x1200 = 0x1234; both masks stop a
		// negative byte from spreading sign bits.
		return (buffer = store.getRecord(record))[0] & 0xFF | buffer[1] << 8 & 0xFF00;
	}

	public static void writeShort(final RecordStore store, final int value, final boolean overwrite, final int rec) throws Exception {
		// Low byte first, matching readShort; bits above the lowest 16 are dropped.
		final byte[] buffer = new byte[] {
				(byte)value,
				(byte)(value >>> 8)
		};
		if (overwrite) {
			store.setRecord(rec, buffer, 0, buffer.length);
			return;
		}
		store.addRecord(buffer, 0, buffer.length);
	}

	public static void setBacklightOn(boolean flag) {
		try {
			setValue(8, flag, 1);
		} catch (Exception e) {
		}
	}

	public static void setAutoRefreshOn(boolean on) {
		try {
			setValue(9, on, 1);
		} catch (Exception e) {
		}
	}

	public static boolean isBacklightOn() {
		try {
			return getValue(8) == defaults[0];
		} catch (Exception e) {
		}
		// Backlight and auto-refresh report on when reading fails, whereas the other flags report
		// off.
		return true;
	}

	public static boolean isAutoRefreshOn() {
		try {
			return getValue(9) == defaults[0];
		} catch (Exception e) {
		}
		return true;
	}

	public static int getSingleGamesAmount() {
		try {
			int amount = getIntRecord(10);
			new StringBuffer().append("getSingleGamesAmount: ").append(amount).toString();
			return amount;
		} catch (Exception e) {
		}
		return 0;
	}

	public static int getBluetoothGamesAmount() {
		try {
			int amount = getIntRecord(11);
			new StringBuffer().append("getBluetoothGamesAmount: ").append(amount).toString();
			return amount;
		} catch (Exception e) {
		}
		return 0;
	}

	public static int getNetworkGamesAmount() {
		try {
			int amount = getIntRecord(12);
			new StringBuffer().append("getNetworkGamesAmount: ").append(amount).toString();
			return amount;
		} catch (Exception e) {
		}
		return 0;
	}

	public static void setSingleGamesAmount(int amount) {
		new StringBuffer().append("setSingleGamesAmount: ").append(amount).toString();
		try {
			setIntRecord(10, amount);
		} catch (Exception e) {
		}
	}

	public static void setBluetoothGamesAmount(int amount) {
		new StringBuffer().append("setBluetoothGamesAmount: ").append(amount).toString();
		try {
			setIntRecord(11, amount);
		} catch (Exception e) {
		}
	}

	public static void setNetworkGamesAmount(int amount) {
		new StringBuffer().append("setNetworkGamesAmount: ").append(amount).toString();
		try {
			setIntRecord(12, amount);
		} catch (Exception e) {
		}
	}

}
