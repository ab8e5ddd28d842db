package unnamed;

import game.engine.core.Core;
import java.util.Vector;

/**
 * The level's script and camera: runs the level's things and the world each frame, keeps the
 * camera box (world units) on the active unit, and the effects and messages on screen.
 */
public final class Brain {
	/** Background colours, and the theme each belongs to. */
	public static int[] backgrounds = { 0x9ec9e0, 0x2a2633, 0x6d8fa8, 0xb7d9c2 };
	public static int[] backgroundThemes = { 0, 1, 2, 0 };

	public int backgroundIndex;
	public int theme;
	public int loadedTheme = -1;
	public int frameCount;
	public int slowFrameCount;
	public int achievementFlags;
	public int hintCount;
	public int phase;
	/** Effect detail: 0 none, 1 splashes, 2 everything. */
	public int level = 2;
	public int style;
	/** A blink clock for the overlays: bit 0x10 hides them, bits 1..4 pick the frame. */
	public int inputBits;
	public int bubbleX, bubbleY;
	public boolean suppressed;
	public int[] camera = new int[4];
	/** Effects on screen: {kind (0 burst, 1 score, 2 ripple), x, y, a, b, age}, in pixels. */
	public Vector effects = new Vector();
	/** The message said last and the frames it stays. */
	public byte[][] message;
	public int messageTimer;

	private Core engine;
	private GameSession session;
	private int[] focus;
	private int focusTimer;
	private int fallenFrames;

	/** The view's size in pixels. */
	public static final int VIEW_WIDTH = 480, VIEW_HEIGHT = 320;

	public Brain(Core engine, GameSession session) {
		this.engine = engine;
		this.session = session;
	}

	/**
	 * One frame of a running level. The side that simulates runs units, doors, mobiles, beams,
	 * triggers and world joints, fills the view boxes and steps the world.
	 */
	public final void update() {
		long begin = System.currentTimeMillis();
		if (session.units == null)
			return;
		frameCount++;
		session.ticks++;
		inputBits = frameCount & 31;
		GameSession s = session;
		// Linked play runs in step: the host takes the peer's input before it simulates and sends
		// the result after; the client sends its input and draws the host's snapshot.
		if (s.requestedMode == 2 || s.requestedMode == 4)
			s.syncState();
		if (s.requestedMode == 4)
			s.transferState();
		// A match holds everything still while its countdown runs.
		if ((s.requestedMode & 3) != 0 && !((s.mode == 4 || s.mode == 5) && s.wave >= 0)) {
			// A boss waits in phase 0 until it comes on screen; in slot 32 it starts by itself.
			for (int i = 0; phase == 0 && s.slot != 32 && i < s.doors.length; i++) {
				Entity boss = s.doors[i];
				if ((boss.kind == 4 || boss.kind == 5) && !boss.isInactive() && MathUtil.overlaps(camera, boss.getBounds()))
					phase = 1;
			}
			Unit[] units = s.units;
			for (int i = 0; i < units.length; i++)
				units[i].update();
			Entity[] doors = s.doors;
			for (int i = 0; i < doors.length; i++)
				doors[i].update();
			Mobile[] mobiles = s.mobiles;
			for (int i = 0; i < mobiles.length; i++)
				mobiles[i].update();
			for (int i = 0; i < s.beams.length; i++)
				s.beams[i].update();
			for (int i = 0; i < s.triggers.length; i++)
				s.triggers[i].update();
			for (int i = 0; i < s.effects.length; i++) {
				if (s.effects[i] != null && s.effects[i].first != null && s.effects[i].solve(true)) {
					s.effects[i].release();
					s.effects[i] = null;
				}
			}
			// The level ends when a live unit reaches the goal (matches end by their count).
			for (int i = 0; i < units.length && s.nextState == 0 && s.mode != 4 && s.mode != 5; i++) {
				if (units[i].atGoal && units[i].state == 0)
					s.nextState = 4;
			}
			// The introduction: once the unit is past the creatures it waits (phase 2) while they
			// run off; with none left the script is done (phase 3).
			if (s.slot == 0 && (phase == 1 || phase == 2)) {
				boolean ahead = false, alive = false;
				for (int i = 0; i < s.doors.length; i++) {
					if (!s.doors[i].isInactive()) {
						alive = true;
						ahead |= s.doors[i].body.particle.position.x >= units[s.activeUnit].cloth.getCentroid().x;
					}
				}
				if (phase == 1 && !ahead)
					phase = 2;
				else if (phase == 2 && !alive)
					phase = 3;
			}
			// Level 34 opens with the unit held still (phase 0) for a moment.
			if (s.slot == 34 && phase == 0 && frameCount > 60)
				phase = 1;
			// The flying boss (slots 20, 23) fights for 10 s (phase 1), tires for 10 s (2), and
			// then can be ended (3): over a trap mark in slot 20, on screen in slot 23.
			if ((s.slot == 20 || s.slot == 23) && (phase == 1 || phase == 2) && frameCount > phase * 200)
				phase++;
			int margin = 2 << 15;
			s.viewBoxes[0][0] = camera[0] - margin;
			s.viewBoxes[0][1] = camera[1] - margin;
			s.viewBoxes[0][2] = camera[2] + margin;
			s.viewBoxes[0][3] = camera[3] + margin;
			if (s.viewBoxes.length > 1)
				System.arraycopy(s.viewport != null ? s.viewport : s.viewBoxes[0], 0, s.viewBoxes[1], 0, 4);
			if (s.physics.ready)
				s.physics.step();
			// In linked play with every unit fallen, both sides load the level again.
			boolean fallen = s.requestedMode == 2;
			for (int i = 0; i < units.length; i++)
				fallen &= units[i].isDead();
			if (fallen && ++fallenFrames > 100 && s.nextState == 0) {
				s.nextState = 2;
				s.pendingCommand = 1;
			}
		}
		if (s.requestedMode == 2)
			s.transferState();
		follow(false);
		for (int i = effects.size() - 1; i >= 0; i--) {
			int[] e = (int[]) effects.elementAt(i);
			if (++e[5] > 20)
				effects.removeElementAt(i);
		}
		if (messageTimer > 0 && --messageTimer == 0)
			message = null;
		if (System.currentTimeMillis() - begin > Core.frameInterval)
			slowFrameCount++;
	}

	/**
	 * Moves the camera box toward the active unit (or a revealed tile), at once when snap is set,
	 * and keeps it inside the map.
	 */
	private void follow(boolean snap) {
		GameSession s = session;
		if (s.units == null || s.units.length == 0 || s.units[s.activeUnit].cloth == null)
			return;
		int cx, cy;
		if (focusTimer > 0) {
			focusTimer--;
			cx = (focus[0] << 15) + 16384;
			cy = (focus[1] << 15) + 16384;
		} else {
			Vec2 c = s.units[s.activeUnit].cloth.getCentroid();
			cx = c.x;
			cy = c.y;
		}
		int w = VIEW_WIDTH << 10, h = VIEW_HEIGHT << 10;
		int x = cx - (w >> 1), y = cy - (h >> 1);
		if (!snap) {
			x = camera[0] + (x - camera[0] >> 2);
			y = camera[1] + (y - camera[1] >> 2);
		}
		x = Math.max(0, Math.min(x, (s.mapWidth << 15) - w));
		y = Math.max(0, Math.min(y, (s.mapHeight << 15) - h));
		camera[0] = x;
		camera[1] = y;
		camera[2] = x + w;
		camera[3] = y + h;
	}

	/**
	 * A level starts: the script from phase 0, the art, the camera on the active unit.
	 */
	public final void begin() {
		clear();
		phase = 0;
		hintCount = 0;
		loadedTheme = theme;
		style = theme % 3;
		fallenFrames = 0;
		Unit.loadSprites(session.gameView);
		Entity.loadSprites(session.gameView);
		follow(true);
		// Until the peer's camera arrives, the host sends what its own camera shows.
		if (session.requestedMode == 2)
			session.viewport = new int[] { camera[0], camera[1], camera[2], camera[3] };
	}

	/**
	 * The level is dropped: nothing of it stays on screen.
	 */
	public final void clear() {
		effects.removeAllElements();
		message = null;
		messageTimer = 0;
		focusTimer = 0;
	}

	/**
	 * The script goes on from its current phase with the camera back on the unit.
	 */
	public final void restart() {
		focusTimer = 0;
		follow(true);
	}

	/**
	 * The script is done: the level ends as if the goal were reached.
	 */
	public final void advance() {
		if (session.state == 0 && session.nextState == 0)
			session.nextState = 4;
	}

	public final void say(int id) {
		message = session.resources.loadBytes(id);
		messageTimer = 60;
	}

	/** A burst at (x, y) pixels: 1 breaking, 2 splash, 4 coin, 5 health. */
	public final void spawnEffect(int x, int y, int kind) {
		if (level > 0)
			effects.addElement(new int[] { 0, x, y, kind, 0, 0 });
	}

	/** A score of points rising from (x, y), held size frames at most. */
	public final void spawnDebris(int x, int y, int points, int size) {
		effects.addElement(new int[] { 1, x, y, points, size, 0 });
	}

	/** A ring of the radius at (x, y); style 0 breaking, 1 water, 2 a bubble in water. */
	public final void spawnRipple(int x, int y, int radius, int style) {
		if (level > 0)
			effects.addElement(new int[] { 2, x, y, radius, style, 0 });
	}

	/**
	 * Shows a tile for a moment: the camera goes there and comes back.
	 */
	public final void reveal(int[] tile) {
		if (tile != null) {
			focus = tile;
			focusTimer = 40;
		}
	}

	/**
	 * Whether a box is on this side's screen or on the peer's.
	 */
	public final boolean canSee(int[] bounds) {
		return MathUtil.overlaps(camera, bounds) || (session.viewport != null && MathUtil.overlaps(session.viewport, bounds));
	}

	/**
	 * Whether no solid tile lies on the line between two points (world units), in half-tile steps.
	 */
	public final boolean lineClear(int x0, int y0, int x1, int y1) {
		int dx = x1 - x0, dy = y1 - y0;
		int steps = Math.max(Math.abs(dx), Math.abs(dy)) >> 14;
		for (int i = 1; i < steps; i++) {
			int x = x0 + (int) ((long) dx * i / steps) >> 15;
			int y = y0 + (int) ((long) dy * i / steps) >> 15;
			if (x >= 0 && y >= 0 && x < session.mapWidth && y < session.mapHeight && session.tileTypes[x][y] >= 0 && session.terrainFlags[1][x][y] >= 0)
				return false;
		}
		return true;
	}
}
