/*
 * Loads key/value strings from a language file and its "-mg" companion into one shared table, with
 * each file falling back to its "ru" version when missing; get then looks keys up.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class Localization {
	private static Hashtable strings = new Hashtable();

	private Localization() {
	}

	public static void load(final GameLogic gamelogic, String language) {
		String lang = "ru";
		if (language != null) {
			// Only the first two characters are kept; a string shorter than that makes substring
			// throw.
			lang = language.substring(0, 2);
		}

		// load the language file, falling back to the default language
		if (!loadFile(gamelogic, Resources.resourcePath(lang
				+ ".lang"))) {
			loadFile(gamelogic, Resources.resourcePath("ru"
					+ ".lang"));
		} // same for the "-mg" file
		if (!loadFile(gamelogic, Resources.resourcePath(lang + "-mg"
				+ ".lang"))) {
			loadFile(gamelogic, Resources.resourcePath("ru"
					+ "-mg" + ".lang"));
		}

	}

	private static boolean loadFile(GameLogic gamelogic, final String filename) {
		InputStream is = gamelogic.getClass().getResourceAsStream(filename);
		String key, val;

		if (is == null) {
			return false;
		}

		try {
			DataInputStream dis = new DataInputStream(is);
			// readUTF never returns null, so the loop ends on EOFException; with an odd number of
			// strings the last key has no value and is dropped.
			while (((key = dis.readUTF()) != null)
					&& ((val = dis.readUTF()) != null)) {
				strings.put(key, val);
			}
		} catch (EOFException e) {
		} catch (IOException e1) {
		} finally {
			try {
				is.close();
			} catch (IOException e2) {
			}
		}
		// True whenever the resource opened, even if reading stopped on an error.
		return true;
	}

	public static String get(final String key) {
		String str;
		if ((str = (String) strings.get(key)) == null)
			return "NOTFOUND";
		return str;
	}
}
