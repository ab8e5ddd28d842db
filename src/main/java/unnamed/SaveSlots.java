package unnamed;

/**
 * The campaign's slots: which level file each slot plays, and the texts and records around them.
 */
public final class SaveSlots {
	public static String[] levelFiles = new String[68];

	public static int nextLevel(int slot) {
		return -1;
	}

	public static int levelNumber(int slot) {
		return slot;
	}

	public static int multiLevelNumber(int slot) {
		return slot;
	}

	public static boolean isMultiLevel(int slot) {
		return false;
	}

	public static int levelIndex(int slot) {
		return slot;
	}

	public static boolean isSpecial(int slot) {
		return false;
	}

	public static byte[] concat(byte[][] parts) {
		return null;
	}

	public static byte pad(int width, char c) {
		return (byte) c;
	}

	public static byte[] pad(int width, String text) {
		return null;
	}

	public byte[][] loadBytes(int id) {
		return null;
	}
}
