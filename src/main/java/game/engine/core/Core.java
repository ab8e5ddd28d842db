package game.engine.core;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import unnamed.CellListener;
import unnamed.GameSession;
import unnamed.Menu;
import unnamed.Network;
import unnamed.SaveSlots;

/**
 * The engine and the program's start.
 */
public final class Core {
	public static int frameInterval = 50;
	public static int frameMillis = 50;
	public static int hurtDuration = 200;
	public static int vibrationTime = 200;
	public static boolean lagging;
	public static String[] levelCodes = new String[36];

	public boolean running;
	public int screenMode;
	public CellListener view;
	public SaveSlots saveSlots;
	public Network link;
	public Menu menu;
	public GameSession session;
	public DataInputStream in;
	public DataOutputStream out;
	public int[][] spawnPoints = new int[0][];

	public static void prepareLoad() {
	}

	public final void openWrite(String record) {
	}

	public final void openRead(String record) {
	}

	public final void closeRecord(boolean write) {
	}

	public final void deleteRecord(String record) {
	}

	public final void poll() {
	}

	public final void playSound(int id, boolean loop) {
	}

	public final void vibrate(int millis) {
	}

	public final void markDirty(int x, int y) {
	}

	public final int tileAt(int x, int y) {
		return 0;
	}

	public final DataInputStream openLevel(String name, byte[] key) {
		return null;
	}

	public final void readLevel(DataInputStream in) {
	}

	public final void startLevel() {
	}

	public final int[] spawnAt(int level, int point) {
		return null;
	}

	public static void main(String[] args) {
	}
}
