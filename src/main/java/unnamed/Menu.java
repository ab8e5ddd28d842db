package unnamed;

import app.gfx.render.Graphics;
import game.engine.core.Core;

/**
 * The menu screens shown while the engine's screenMode is 1.
 */
public final class Menu {
	public byte screen;
	public int selection;
	private Core engine;
	private int transition;

	public Menu(Core engine) {
		this.engine = engine;
	}

	public final void setScreen(byte screen) {
		this.screen = screen;
		transition = 0;
	}

	public final void finish(boolean keep) {
	}

	public final boolean isActive() {
		return engine.screenMode == 1;
	}

	public final boolean isComplete() {
		return false;
	}

	public final void setTransition(int transition) {
		this.transition = transition;
	}

	public final void key(int code) {
	}

	public final void draw(Graphics g) {
		g.setColor(0x101828);
		g.fillRect(0, 0, CellListener.screenWidth, CellListener.screenHeight);
		g.setColor(0xffffff);
		g.drawString("Screen " + screen, 20, 30);
	}
}
