package unnamed;

import game.engine.core.Core;

/**
 * The level's script and camera: runs the world each frame, keeps the camera box and the
 * effects on screen.
 */
public final class Brain {
	public static int[] backgrounds = { 0 };
	public static int[] backgroundThemes = { 0 };

	public int backgroundIndex;
	public int theme;
	public int loadedTheme = -1;
	public int frameCount;
	public int slowFrameCount;
	public int achievementFlags;
	public int hintCount;
	public int phase;
	public int level;
	public int style;
	public int inputBits;
	public int bubbleX, bubbleY;
	public boolean suppressed;
	public int[] camera = new int[4];

	private Core engine;
	private GameSession session;

	public Brain(Core engine, GameSession session) {
		this.engine = engine;
		this.session = session;
	}

	public final void update() {
	}

	public final void begin() {
	}

	public final void clear() {
	}

	public final void restart() {
	}

	public final void advance() {
	}

	public final void say(int message) {
	}

	public final void spawnEffect(int x, int y, int kind) {
	}

	public final void spawnDebris(int x, int y, int a, int b) {
	}

	public final void spawnRipple(int x, int y, int a, int b) {
	}

	public final void reveal(int[] tile) {
	}

	public final boolean canSee(int[] bounds) {
		return false;
	}

	public final boolean lineClear(int x0, int y0, int x1, int y1) {
		return false;
	}
}
