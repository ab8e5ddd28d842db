package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * The campaign's slots (0-35 single play, 36-67 linked play), the level file each plays, and the
 * game's texts: resource /text/ID.txt, one line of bytes a line.
 */
public final class SaveSlots {
	public static final int LAST_SINGLE = 35;
	public static final int LAST_LINKED = 67;

	public static String[] levelFiles = {
		"intro.txt", "cavern.txt", "lake.txt", "meadow.txt", "cavern.txt", "lake.txt", "meadow.txt", "cavern.txt",
		"lake.txt", "meadow.txt", "cavern.txt", "lake.txt", "meadow.txt", "cavern.txt", "lake.txt", "meadow.txt",
		"cavern.txt", "lake.txt", "meadow.txt", "cavern.txt", "boss20.txt", "meadow.txt", "cavern.txt", "boss23.txt",
		"meadow.txt", "cavern.txt", "lake.txt", "meadow.txt", "boss28.txt", "lake.txt", "meadow.txt", "cavern.txt",
		"boss32.txt", "meadow.txt", "cavern.txt", "lake.txt", "meadow2.txt", "cavern2.txt", "lake2.txt", "meadow2.txt",
		"cavern2.txt", "lake2.txt", "meadow2.txt", "cavern2.txt", "lake2.txt", "meadow2.txt", "cavern2.txt", "lake2.txt",
		"meadow2.txt", "cavern2.txt", "lake2.txt", "meadow2.txt", "cavern2.txt", "lake2.txt", "meadow2.txt", "cavern2.txt",
		"lake2.txt", "meadow2.txt", "cavern2.txt", "lake2.txt", "meadow2.txt", "cavern2.txt", "lake2.txt", "meadow2.txt",
		"cavern2.txt", "lake2.txt", "meadow2.txt", "cavern2.txt" };

	/**
	 * The slot after this one, or -1 after the last of its campaign.
	 */
	public static int nextLevel(int slot) {
		if (slot < 0 || slot == LAST_SINGLE || slot >= LAST_LINKED)
			return -1;
		return slot + 1;
	}

	/** The level's number in single play: slot 0 is the introduction, 0. */
	public static int levelNumber(int slot) {
		return slot <= LAST_SINGLE ? slot : slot - LAST_SINGLE;
	}

	/** The level's number in linked play, from 1. */
	public static int multiLevelNumber(int slot) {
		return slot - LAST_SINGLE;
	}

	public static boolean isMultiLevel(int slot) {
		return slot > LAST_SINGLE;
	}

	/** The level's index into Core.levelCodes and its secrets; a custom level (-1) uses the first. */
	public static int levelIndex(int slot) {
		return slot < 0 ? 0 : slot <= LAST_SINGLE ? slot : slot - LAST_SINGLE - 1;
	}

	/** Single-play levels carry the teaching messages that linked play keeps in mode 3. */
	public static boolean isSpecial(int slot) {
		return slot >= 0 && slot <= LAST_SINGLE;
	}

	public static byte[] concat(byte[][] parts) {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (int i = 0; i < parts.length; i++)
			all.write(parts[i], 0, parts[i].length);
		return all.toByteArray();
	}

	/** One byte of padding, the character c, in a field of the given width. */
	public static byte pad(int width, char c) {
		return (byte) c;
	}

	/** The text right-aligned in width bytes, spaces in front. */
	public static byte[] pad(int width, String text) {
		byte[] bytes = text.getBytes();
		if (bytes.length >= width)
			return bytes;
		byte[] padded = new byte[width];
		for (int i = 0; i < width; i++)
			padded[i] = i < width - bytes.length ? (byte) ' ' : bytes[i - width + bytes.length];
		return padded;
	}

	/**
	 * The lines of text resource id; a missing resource gives one empty line.
	 */
	public byte[][] loadBytes(int id) {
		Vector lines = new Vector();
		try {
			InputStream in = SaveSlots.class.getResourceAsStream("/text/" + id + ".txt");
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			for (int b; in != null && (b = in.read()) != -1;) {
				if (b == '\n') {
					lines.addElement(line.toByteArray());
					line.reset();
				} else if (b != '\r') {
					line.write(b);
				}
			}
			if (line.size() > 0)
				lines.addElement(line.toByteArray());
			if (in != null)
				in.close();
		} catch (Exception e) {
		}
		if (lines.size() == 0)
			lines.addElement(new byte[0]);
		byte[][] result = new byte[lines.size()][];
		lines.copyInto(result);
		return result;
	}
}
