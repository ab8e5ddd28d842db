package unnamed;

import app.gfx.render.Graphics;
import game.engine.core.Core;
import java.awt.event.KeyEvent;

/**
 * The menu screens shown while the engine's screenMode is 1. Screens 4, 20 and 47 list levels to
 * start (single play, the linked campaign, single levels played linked); the others are notices
 * that a key leaves for the level list.
 */
public final class Menu {
	public byte screen;
	public int selection;
	private Core engine;
	/** Pixels the screen still has to slide in. */
	private int slide;

	public Menu(Core engine) {
		this.engine = engine;
	}

	public final void setScreen(byte screen) {
		this.screen = screen;
		slide = 0;
	}

	/**
	 * The linked game is over: the session stops sending and waiting, and the link closes unless
	 * keep is set. A notice stays; over a list or the level (screen 0) the "other player left"
	 * notice shows.
	 */
	public final void finish(boolean keep) {
		engine.session.finished = true;
		if (!keep)
			engine.link.close();
		engine.screenMode = 1;
		if (isList() || screen == 0)
			setScreen((byte) 9);
	}

	/** The menu is on screen, so waiting loops keep drawing it. */
	public final boolean isActive() {
		return engine.screenMode == 1;
	}

	/**
	 * Both campaigns are won: the achievements record holds a best past the last single level and
	 * past the last linked one.
	 */
	public final boolean isComplete() {
		boolean complete = false;
		try {
			engine.openRead("achi");
			complete = engine.in.readInt() > SaveSlots.levelNumber(SaveSlots.LAST_SINGLE) && engine.in.readInt() > SaveSlots.multiLevelNumber(SaveSlots.LAST_LINKED);
		} catch (Exception e) {
		}
		engine.closeRecord(false);
		return complete;
	}

	/** Transition 1 slides the screen in from the right. */
	public final void setTransition(int transition) {
		slide = transition == 1 ? CellListener.screenWidth : 0;
	}

	private boolean isList() {
		return screen == 4 || screen == 20 || screen == 47;
	}

	private int count() {
		return screen == 20 ? SaveSlots.LAST_LINKED - SaveSlots.LAST_SINGLE : SaveSlots.LAST_SINGLE;
	}

	/**
	 * A key on a menu screen (on the engine's thread): arrows move through a list, jump or push
	 * starts the level chosen; on a notice a fresh press (not a held key's repeat) goes back to the
	 * level list.
	 */
	public final void key(int code, boolean fresh) {
		if (!isList()) {
			if (fresh) {
				setScreen((byte) 4);
				selection = 0;
			}
			return;
		}
		int n = count();
		if (code == KeyEvent.VK_UP || code == KeyEvent.VK_LEFT || code == KeyEvent.VK_W || code == KeyEvent.VK_A) {
			selection = (selection + n - 1) % n;
		} else if (code == KeyEvent.VK_DOWN || code == KeyEvent.VK_RIGHT || code == KeyEvent.VK_S || code == KeyEvent.VK_D) {
			selection = (selection + 1) % n;
		} else if (code == KeyEvent.VK_ENTER || code == KeyEvent.VK_SPACE || code == KeyEvent.VK_X) {
			GameSession session = engine.session;
			if (screen == 4) {
				session.slot = selection + 1;
				session.loadLevel((byte) 1, (byte) 1);
			} else if (screen == 20) {
				session.slot = SaveSlots.LAST_SINGLE + 1 + selection;
				engine.startLinked((byte) 2);
			} else {
				session.slot = selection + 1;
				engine.startLinked((byte) 3);
			}
		}
	}

	private String title() {
		switch (screen) {
		case 4: return "Choose a level";
		case 9: return "The other player has left";
		case 10: return "The link to the other player was lost";
		case 17: return "The match is over";
		case 20: return "Choose a level to play together";
		case 26: return "Every level of both campaigns is won!";
		case 31: return "The campaign is over. Well played!";
		case 47: return "Choose a single level to play together";
		case 61: return "Your level is done";
		}
		return "";
	}

	public final void draw(Graphics g) {
		int x = slide;
		if (slide > 0)
			slide -= slide >> 2 > 8 ? slide >> 2 : slide;
		g.setColor(0x101828);
		g.fillRect(0, 0, CellListener.screenWidth, CellListener.screenHeight);
		g.setColor(0xffffff);
		g.drawString(title(), 20 + x, 30);
		if (!isList()) {
			g.drawString("Press a key", 20 + x, 60);
			return;
		}
		int first = selection - 5 < 0 ? 0 : selection - 5;
		for (int i = first; i < first + 12 && i < count(); i++) {
			g.setColor(i == selection ? 0xffd700 : 0xa0a0a0);
			g.drawString((i == selection ? "> " : "  ") + "Level " + (i + 1), 30 + x, 60 + (i - first) * 18);
		}
	}
}
