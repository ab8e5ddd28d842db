package game.engine.core;

import java.awt.Frame;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.Beam;
import unnamed.CellListener;
import unnamed.Collider;
import unnamed.Constraint;
import unnamed.GameSession;
import unnamed.Menu;
import unnamed.Mobile;
import unnamed.Network;
import unnamed.Particle;
import unnamed.SaveSlots;
import unnamed.Trigger;
import unnamed.Unit;
import unnamed.Entity;
import unnamed.Vec2;

/**
 * The engine and the program's start: the window, the loop, the keys, the records (files in the
 * folder of the setting "records") and the level files (text under /levels/ in the jar).
 * Settings are Java system properties: records, slot, level, effects, and for linked play link,
 * port, host and match.
 */
public final class Core {
	/** Milliseconds per frame of the loop. */
	public static int frameInterval = 50;
	public static int frameMillis = 50;
	public static int hurtDuration = 200;
	public static int vibrationTime = 200;
	public static boolean lagging;
	/** The code each single-player level shows in its dialog. */
	public static String[] levelCodes = { "GO", "AXE", "BOW", "CUP", "DEN", "EEL", "FOX", "GUM", "HAT", "INK", "JAR", "KEY",
			"LOG", "MAP", "NET", "OAK", "PEG", "RAY", "SUN", "TOP", "URN", "VAN", "WAX", "YAK", "ZIP", "ARC", "BAY", "COG", "DOT",
			"ELM", "FIG", "GEM", "HEN", "ICE", "JET", "KIT" };
	/** Tile size in world units. */
	private static final int TILE = 1 << 15;

	public boolean running;
	public int screenMode;
	public CellListener view;
	public SaveSlots saveSlots;
	public Network link;
	public Menu menu;
	public GameSession session;
	public DataInputStream in;
	public DataOutputStream out;
	/** {column, row, reveal column, reveal row} per secret of the level. */
	public int[][] spawnPoints = new int[0][];

	private File records;
	private String writing;
	private ByteArrayOutputStream written;
	private boolean[] held = new boolean[7];
	private boolean pressed;
	private Hashtable keysDown = new Hashtable();
	private int menuKey;
	private boolean leave, leaving;
	private int levelEnd;
	private byte stanceKey = -1;
	private String[] levelLines;

	public Core(File records) {
		this.records = records;
		records.mkdirs();
	}

	public static void prepareLoad() {
		lagging = false;
	}

	/* Records */

	public final void openWrite(String record) {
		writing = record;
		written = new ByteArrayOutputStream();
		out = new DataOutputStream(written);
	}

	public final void openRead(String record) throws java.io.IOException {
		in = new DataInputStream(new FileInputStream(new File(records, record)));
	}

	/**
	 * Ends the open record; a written one replaces the file only when write is true.
	 */
	public final void closeRecord(boolean write) {
		try {
			if (in != null)
				in.close();
			if (out != null && write) {
				FileOutputStream file = new FileOutputStream(new File(records, writing));
				file.write(written.toByteArray());
				file.close();
			}
		} catch (Exception e) {
		}
		in = null;
		out = null;
		written = null;
	}

	public final void deleteRecord(String record) {
		new File(records, record).delete();
	}

	/**
	 * The first int of a record, or -1 when it is missing.
	 */
	public final int readFirstInt(String record) {
		int value = -1;
		try {
			openRead(record);
			value = in.readInt();
		} catch (Exception e) {
		}
		closeRecord(false);
		return value;
	}

	/* Device outputs */

	public final void playSound(int id, boolean loop) {
		Device.play(id, loop);
	}

	public final void vibrate(int millis) {
		Device.vibrate(millis);
	}

	/* The level */

	/**
	 * A cell changed: it is drawn again, and its shape follows its neighbours as they are now, so a
	 * face opens toward a cell that opened (and an opened cell has no shape).
	 */
	public final void markDirty(int x, int y) {
		view.fullRedraw = true;
		GameSession s = session;
		if (x < 0 || y < 0 || x >= s.mapWidth || y >= s.mapHeight)
			return;
		boolean[][] solid = new boolean[s.mapWidth][s.mapHeight];
		for (int i = 0; i < s.mapWidth; i++)
			for (int k = 0; k < s.mapHeight; k++)
				solid[i][k] = tileAt(i, k) == 0;
		s.tileTypes[x][y] = (byte) (solid[x][y] ? shapeOf(solid, x, y) : -1);
	}

	/**
	 * 0 for a solid cell, as the world meets it (outside the map counts as one), -1 for an open one.
	 * The joining side steps no world and has no cell flags: any cell with a shape and a value is solid.
	 */
	public final int tileAt(int x, int y) {
		if (x < 0 || y < 0 || x >= session.mapWidth || y >= session.mapHeight)
			return 0;
		int kind = session.terrainFlags[1][x][y];
		boolean[] active = session.physics.cellActive;
		return session.tileTypes[x][y] >= 0 && kind >= 0 && (active == null || active[kind]) ? 0 : -1;
	}

	/**
	 * The level file as a stream, or null when there is none. Custom files are looked for on disk
	 * first, then in the jar. Its theme is known from here on, before the level is read.
	 */
	public final DataInputStream openLevel(String name, byte[] key) {
		if (name == null)
			return null;
		try {
			File file = new File(name);
			InputStream stream = file.isFile() ? new FileInputStream(file) : Core.class.getResourceAsStream("/levels/" + name);
			if (stream == null)
				return null;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = stream.read(buffer)) > 0;)
				bytes.write(buffer, 0, n);
			stream.close();
			levelLines = lines(new String(bytes.toByteArray(), "UTF-8"));
			for (int i = 0; i < levelLines.length; i++) {
				String[] t = split(levelLines[i]);
				if (t[0].equals("theme"))
					session.agent.theme = Integer.parseInt(t[1]);
			}
			return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		} catch (Exception e) {
			return null;
		}
	}

	/** The lines of a level's text that are neither empty nor comments (';'). */
	private static String[] lines(String text) {
		Vector lines = new Vector();
		int start = 0;
		for (int i = 0; i <= text.length(); i++) {
			if (i == text.length() || text.charAt(i) == '\n') {
				String line = text.substring(start, i).trim();
				if (line.length() > 0 && line.charAt(0) != ';')
					lines.addElement(line);
				start = i + 1;
			}
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Reads the map from the level's lines that openLevel kept. Format: "size W H", "theme T", then
	 * "map" and H rows of W characters, then one object a line (see the README's level format).
	 */
	public final void readLevel(DataInputStream stream) throws java.io.IOException {
		stream.close();
		GameSession s = session;
		int w = 0, h = 0;
		for (int i = 0; i < levelLines.length; i++) {
			String[] t = split(levelLines[i]);
			if (t[0].equals("size")) {
				w = Integer.parseInt(t[1]);
				h = Integer.parseInt(t[2]);
			} else if (t[0].equals("map")) {
				readMap(s, w, h, i + 1);
				i += h;
			}
		}
	}

	private static String[] split(String line) {
		Vector parts = new Vector();
		int start = -1;
		for (int i = 0; i <= line.length(); i++) {
			boolean space = i == line.length() || line.charAt(i) == ' ' || line.charAt(i) == '\t';
			if (space && start >= 0) {
				parts.addElement(line.substring(start, i));
				start = -1;
			} else if (!space && start < 0) {
				start = i;
			}
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/**
	 * Map characters: '.' air, '#' ground, 'B' breakable, '^' spikes, 'H' health, '$' coin, 'G' goal,
	 * 'D' dialog, 'S' secret, 'X' a damaging block, '~' water, '%' hurting water, 'o' a target mark,
	 * 'T' a trap mark (layer 0 value 30).
	 * Layer 1 holds what a tile does, layer 2 what fills it, layer 0 the background (0, or the
	 * pickup a unit's eyes look for).
	 */
	private void readMap(GameSession s, int w, int h, int first) {
		s.mapWidth = w;
		s.mapHeight = h;
		s.tileTypes = new byte[w][h];
		s.terrainFlags = new byte[3][w][h];
		s.triggerColumns = new boolean[w];
		s.triggerRows = new boolean[h];
		s.markColumns = new boolean[w];
		s.markRows = new boolean[h];
		boolean[][] solid = new boolean[w][h];
		for (int y = 0; y < h; y++) {
			String row = levelLines[first + y];
			for (int x = 0; x < w; x++) {
				char c = x < row.length() ? row.charAt(x) : '.';
				int layer1 = -1, layer2 = -1, layer0 = 0;
				switch (c) {
				case '#': layer1 = 0; break;
				case 'B': layer1 = 14; break;
				case '^': layer1 = 7; break;
				case 'X': layer1 = 10; break;
				case 'H': layer1 = 8; break;
				case '$': layer1 = 9; break;
				case 'G': layer1 = 13; break;
				case 'D': layer1 = 70; break;
				case 'S': layer1 = 43; break;
				case '~': layer2 = 6; break;
				case '%': layer2 = 36; break;
				case 'o': layer2 = 37; break;
				case 'T': layer0 = 30; break;
				}
				s.terrainFlags[1][x][y] = (byte) layer1;
				s.terrainFlags[2][x][y] = (byte) layer2;
				s.terrainFlags[0][x][y] = (byte) (layer1 == 8 || layer1 == 9 ? layer1 : layer0);
				solid[x][y] = c == '#' || c == 'B' || c == '^' || c == 'X';
			}
		}
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++)
				s.tileTypes[x][y] = (byte) (solid[x][y] ? shapeOf(solid, x, y) : -1);
		s.tileNodes = tileNodes();
	}

	/** Tile shape by exposed faces (bit 1 top, 2 west, 4 east, 8 south), as tileBits reads them. */
	private static final byte[] SHAPES = { 0, 13, 3, 7, 1, 4, 9, 9, 2, 8, 6, 12, 5, 10, 11, 14 };

	private static int shapeOf(boolean[][] solid, int x, int y) {
		int faces = 0;
		if (y > 0 && !solid[x][y - 1])
			faces |= 1;
		if (x > 0 && !solid[x - 1][y])
			faces |= 2;
		if (x < solid.length - 1 && !solid[x + 1][y])
			faces |= 4;
		if (y < solid[0].length - 1 && !solid[x][y + 1])
			faces |= 8;
		return SHAPES[faces];
	}

	/**
	 * The tile-local outline of each shape: its exposed faces, clockwise (so the normals point into
	 * the tile), split by null where faces do not meet.
	 */
	public static Vec2[][] tileNodes() {
		Vec2[][] nodes = new Vec2[29][];
		// Corner order top-left, top-right, bottom-right, bottom-left; face i runs corner i to i+1.
		for (int faces = 0; faces < 16; faces++) {
			int shape = SHAPES[faces];
			if (nodes[shape] != null)
				continue;
			// Faces clockwise: top 1, east 4, south 8, west 2.
			boolean[] on = { (faces & 1) != 0, (faces & 4) != 0, (faces & 8) != 0, (faces & 2) != 0 };
			if (shape == 9)
				on[0] = true;
			Vector points = new Vector();
			int begin = 0;
			while (begin < 4 && on[(begin + 3) % 4] && on[begin])
				begin++;
			if (begin == 4)
				begin = 0;
			boolean open = false;
			for (int k = 0; k < 4; k++) {
				int f = (begin + k) % 4;
				if (on[f]) {
					if (!open) {
						if (points.size() > 0)
							points.addElement(null);
						points.addElement(corner(f));
					}
					points.addElement(corner(f + 1));
					open = true;
				} else {
					open = false;
				}
			}
			nodes[shape] = new Vec2[points.size()];
			points.copyInto(nodes[shape]);
		}
		return nodes;
	}

	private static Vec2 corner(int i) {
		i %= 4;
		return new Vec2(i == 1 || i == 2 ? TILE : 0, i >= 2 ? TILE : 0);
	}

	/**
	 * Builds the level's objects from the lines read: units, doors, mobiles, beams, triggers,
	 * effects, marks and secrets.
	 */
	public final void startLevel() {
		GameSession s = session;
		Vector units = new Vector(), doors = new Vector(), mobiles = new Vector(), beams = new Vector(), triggers = new Vector(),
				effects = new Vector(), marks = new Vector(), secrets = new Vector();
		for (int i = 0; i < levelLines.length; i++) {
			String[] t = split(levelLines[i]);
			int[] v = new int[t.length];
			for (int k = 1; k < t.length; k++)
				v[k] = t[k].equals("free") ? 0 : Integer.parseInt(t[k]);
			if (t[0].equals("unit")) {
				Unit unit = new Unit(s, (byte) v[3], (byte) v[4], v[1], v[2]);
				unit.slot = units.size();
				units.addElement(unit);
			} else if (t[0].equals("door")) {
				Entity door = new Entity(s);
				if (!t[1].equals("free"))
					door.configure((byte) v[1], new Vec2(v[2] << 10, v[3] << 10));
				doors.addElement(door);
			} else if (t[0].equals("mobile")) {
				mobiles.addElement(Mobile.box(s, mobiles.size(), v[1], v[2], v[3], v[4], v[5]));
			} else if (t[0].equals("beam")) {
				int bw = v[3] << 10, bh = v[4] << 10;
				Collider shape = new Collider(s.physics, new Vec2[] { new Vec2(0, 0), new Vec2(bw, 0), new Vec2(bw, bh), new Vec2(0, bh), new Vec2(0, 0) }, new Vec2(v[1] << 10, v[2] << 10));
				if (s.physics.ready)
					s.physics.addLink(shape);
				beams.addElement(new Beam(shape, v[5] << 10, v[6] << 10, v[7]));
			} else if (t[0].equals("trigger")) {
				triggers.addElement(new Trigger(v[1], v[2], v[3]));
			} else if (t[0].equals("effect")) {
				Mobile m = (Mobile) mobiles.elementAt(v[1]);
				Particle p = m.body.particles[v[2]];
				effects.addElement(new Constraint(p, new Vec2(v[3] << 10, v[4] << 10), 1024, -1536, -1));
			} else if (t[0].equals("mark")) {
				marks.addElement(new short[] { (short) v[1], (short) v[2], (short) v[3] });
			} else if (t[0].equals("secret")) {
				secrets.addElement(new int[] { v[1], v[2], v[3], v[4] });
			}
		}
		s.units = new Unit[units.size()];
		units.copyInto(s.units);
		s.doors = new Entity[doors.size()];
		doors.copyInto(s.doors);
		s.mobiles = new Mobile[mobiles.size()];
		mobiles.copyInto(s.mobiles);
		s.beams = new Beam[beams.size()];
		beams.copyInto(s.beams);
		s.triggers = new Trigger[triggers.size()];
		triggers.copyInto(s.triggers);
		for (int i = 0; i < s.triggers.length; i++) {
			s.triggers[i].target = s.beams[s.triggers[i].beam];
			s.triggers[i].target.enabled = false;
			s.triggerColumns[s.triggers[i].column] = true;
			s.triggerRows[s.triggers[i].row] = true;
		}
		s.effects = new Constraint[effects.size()];
		effects.copyInto(s.effects);
		s.marks = new short[marks.size()][];
		marks.copyInto(s.marks);
		s.markCount = s.marks.length;
		for (int i = 0; i < s.markCount; i++) {
			s.markColumns[s.marks[i][0]] = true;
			s.markRows[s.marks[i][1]] = true;
		}
		spawnPoints = new int[secrets.size()][];
		secrets.copyInto(spawnPoints);
		levelLines = null;
	}

	/**
	 * A secret of the level was found: its reveal cell opens and is returned. Point -1 (the dialog
	 * tile) reveals nothing.
	 */
	public final int[] spawnAt(int level, int point) {
		if (point < 0 || point >= spawnPoints.length)
			return null;
		int x = spawnPoints[point][2], y = spawnPoints[point][3];
		if (x < 0 || y < 0 || x >= session.mapWidth || y >= session.mapHeight)
			return null;
		session.tileTypes[x][y] = -1;
		session.terrainFlags[1][x][y] = -1;
		for (int i = x - 1; i <= x + 1; i++)
			for (int k = y - 1; k <= y + 1; k++)
				markDirty(i, k);
		return new int[] { x, y };
	}

	/* Input and the loop */

	private static final int KEY_LEFT = 0, KEY_RIGHT = 1, KEY_JUMP = 2, KEY_DROP = 3, KEY_ATTACK = 4;

	private int keyIndex(int code) {
		switch (code) {
		case KeyEvent.VK_LEFT: case KeyEvent.VK_A: return KEY_LEFT;
		case KeyEvent.VK_RIGHT: case KeyEvent.VK_D: return KEY_RIGHT;
		case KeyEvent.VK_UP: case KeyEvent.VK_W: case KeyEvent.VK_SPACE: return KEY_JUMP;
		case KeyEvent.VK_DOWN: case KeyEvent.VK_S: return KEY_DROP;
		case KeyEvent.VK_X: case KeyEvent.VK_CONTROL: return KEY_ATTACK;
		}
		return -1;
	}

	/**
	 * Called by the window for each key; the loop applies it in poll. Keys 1, 2 and 3 pick stance 0
	 * (stand), 1 (slide) and 2 (stick).
	 */
	public final synchronized void key(int code, boolean down) {
		int i = keyIndex(code);
		if (i >= 0)
			held[i] = down;
		if (down && code >= KeyEvent.VK_1 && code <= KeyEvent.VK_3)
			stanceKey = (byte) (code - KeyEvent.VK_1);
		if (down) {
			// The window repeats a held key's press; only a fresh one (pressed) closes a dialog or a notice.
			pressed |= keysDown.put(Integer.valueOf(code), Boolean.TRUE) == null;
			menuKey = code;
			if (code == KeyEvent.VK_ESCAPE)
				leave = true;
		} else {
			keysDown.remove(Integer.valueOf(code));
		}
	}

	/**
	 * Hands pending input to the active unit; a key closes the paused dialog.
	 */
	public final synchronized void poll() {
		GameSession s = session;
		if (leave && screenMode == 0) {
			// Escape leaves the level for the level list; in linked play the peer is told first.
			if (s.requestedMode == 1) {
				// The level ends as state 8 ends one, and nothing of it runs on behind the list.
				s.reset();
				s.state = s.nextState = 8;
				screenMode = 1;
				menu.setScreen((byte) 4);
			} else {
				s.pendingCommand = 2;
				leaving = true;
			}
		}
		leave = false;
		if (screenMode == 1 && menuKey != 0) {
			int code = menuKey;
			menuKey = 0;
			menu.key(code, pressed);
		} else if (s.state == 6 && pressed) {
			s.nextState = 0;
		} else if (s.state == 0 && s.units != null && screenMode == 0) {
			Unit unit = s.units[s.activeUnit];
			unit.wantLeft = held[KEY_LEFT];
			unit.wantRight = held[KEY_RIGHT];
			unit.wantJump = held[KEY_JUMP];
			unit.wantDrop = held[KEY_DROP];
			unit.attacking = held[KEY_ATTACK];
			if (stanceKey >= 0)
				unit.stance = stanceKey;
		}
		stanceKey = -1;
		pressed = false;
		menuKey = 0;
	}

	/**
	 * One frame: input, the session, the picture.
	 */
	public final void frame() {
		poll();
		// Outside a running level only the host's queued command goes out, so the level's end
		// (held until the peer is told) can go on.
		if (session.requestedMode == 2 && session.state != 0 && session.pendingCommand != 0)
			session.transferState();
		if (leaving && session.pendingCommand == 0) {
			leaving = false;
			menu.finish(false);
			menu.setScreen((byte) 4);
		}
		// A match's countdown sends command 5 in place of any other, so a leave's 2 waits for its end.
		boolean countdown = leaving && session.requestedMode == 4 && session.wave >= 0;
		session.tick();
		if (countdown)
			session.pendingCommand = 2;
		// A level's end: its banner stays a while (state 4), then the bests are kept (5) and the
		// next level or screen follows (8). The host tells the peer with the setup command.
		if (session.state == 4 && session.nextState == 4) {
			if (++levelEnd >= 40) {
				levelEnd = 0;
				session.nextState = 5;
				if (session.requestedMode == 2)
					session.pendingCommand = 3;
			}
		} else if (session.state == 5 && session.nextState == 5) {
			session.nextState = 8;
		}
		view.repaint();
	}

	public static void main(String[] args) throws Exception {
		final Core core = new Core(new File(System.getProperty("records", "records")));
		core.view = new CellListener(core);
		core.saveSlots = new SaveSlots();
		core.menu = new Menu(core);
		core.link = new Network();
		core.session = new GameSession(core);
		core.view.session = core.session;
		String effects = System.getProperty("effects");
		if (effects != null)
			core.session.agent.level = Integer.parseInt(effects);

		Frame frame = new Frame("Program");
		frame.add(core.view);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				core.running = false;
			}
		});
		// Every key of the window reaches the engine, whichever component has the focus.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {
			public boolean dispatchKeyEvent(KeyEvent e) {
				if (e.getID() == KeyEvent.KEY_PRESSED)
					core.key(e.getKeyCode(), true);
				else if (e.getID() == KeyEvent.KEY_RELEASED)
					core.key(e.getKeyCode(), false);
				return false;
			}
		});
		frame.pack();
		frame.setResizable(false);
		frame.setVisible(true);
		core.view.requestFocus();

		core.running = true;
		core.start();
		while (core.running) {
			long begin = System.currentTimeMillis();
			core.frame();
			long rest = frameInterval - (System.currentTimeMillis() - begin);
			if (rest > 0)
				Thread.sleep(rest);
		}
		frame.dispose();
		System.exit(0);
	}

	/**
	 * The first level: the file of the setting "level" (slot -1), else the slot of the setting
	 * "slot", else the slot stored in the "save" record, else slot 0.
	 */
	public final void start() throws java.io.IOException {
		// The bests: single, linked, achievement flags, and the 200-byte tail GameSession copies back.
		if (readFirstInt("achi") == -1) {
			openWrite("achi");
			try {
				out.writeInt(0);
				out.writeInt(0);
				out.writeInt(0);
				out.write(new byte[200]);
			} catch (java.io.IOException e) {
			}
			closeRecord(true);
		}
		String linked = System.getProperty("link");
		int port = Integer.parseInt(System.getProperty("port", "47800"));
		if ("host".equals(linked)) {
			link.listen(port);
			int slot = System.getProperty("slot") != null ? Integer.parseInt(System.getProperty("slot")) : readFirstInt("msave");
			session.slot = slot > SaveSlots.LAST_SINGLE ? slot : SaveSlots.LAST_SINGLE + 1;
			screenMode = 0;
			startLinked((byte) (System.getProperty("match") != null ? 4 : 2));
			return;
		}
		if ("join".equals(linked)) {
			// With no host to join the link stays closed, and join shows that.
			try {
				link.connect(System.getProperty("host", "127.0.0.1"), port);
			} catch (java.io.IOException e) {
			}
			join();
			return;
		}
		String file = System.getProperty("level");
		int slot = readFirstInt("save");
		if (System.getProperty("slot") != null)
			slot = Integer.parseInt(System.getProperty("slot"));
		if (file != null) {
			session.fileName = file;
			slot = -1;
		} else if (slot < 0 || slot >= SaveSlots.levelFiles.length) {
			slot = 0;
		}
		session.slot = slot;
		screenMode = 0;
		// A custom level is played on its own (mode 1); a slot goes on through the campaign (0).
		// One that cannot be opened leaves the player at the level list.
		if (!session.loadLevel((byte) 1, (byte) (file != null ? 1 : 0))) {
			screenMode = 1;
			menu.setScreen((byte) 4);
		}
	}

	/**
	 * The client: waits for the host's slot and mode, then loads that level to be drawn from the
	 * host's snapshots.
	 */
	public final void join() throws java.io.IOException {
		while (!link.hasMessage()) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
		java.io.ByteArrayInputStream message = link.receive();
		if (message == null) {
			screenMode = 1;
			menu.setScreen((byte) 10);
			return;
		}
		DataInputStream setup = new DataInputStream(message);
		session.slot = setup.readInt();
		byte mode = setup.readByte();
		session.finished = false;
		screenMode = 0;
		session.loadLevel((byte) 4, mode);
	}

	/**
	 * The host starts a slot of linked play (mode 2 the linked campaign, 3 a single level, 4 a
	 * match): the peer is told the slot and mode, then both sides load it.
	 */
	public final void startLinked(byte mode) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream setup = new DataOutputStream(bytes);
			setup.writeInt(session.slot);
			setup.writeByte(mode);
			session.finished = false;
			link.write(bytes.toByteArray());
		} catch (java.io.IOException e) {
		}
		session.loadLevel((byte) 2, mode);
	}
}
