package unnamed;

import app.gfx.render.Graphics;
import app.gfx.render.Sprite;

/**
 * The game's view: draws the level, the units and the menu, and loads the art.
 */
public class CellListener extends java.awt.Canvas {
	public static int screenHeight = 320;

	public boolean frozen;
	public boolean fullRedraw;

	public static int transition(int kind) {
		return kind;
	}

	public static void drawSprite(Graphics g, Sprite[] frames, int x, int y, int frame, boolean mirror, boolean wrap, int anchor) {
	}

	public static void drawFrames(Graphics g, Sprite[] frames, Vec2 position, int angle) {
	}

	public Sprite spriteFor(int id) {
		return null;
	}

	public void loadSprite(int id) {
	}

	public Sprite[] loadSprite(int id, int count, boolean mirrored) {
		return null;
	}

	public Sprite[] loadFrames(int id) {
		return null;
	}

	public void releaseSprite(int id) {
	}

	public void showDialog(byte[][] lines, int y) {
	}

	public void repaint() {
	}

	public void releaseTheme() {
	}

	public void resetScroll() {
	}

	public void resetHud() {
	}

	public void updatePaused() {
	}
}
