package unnamed;

import app.gfx.render.Graphics;
import app.gfx.render.Sprite;
import game.engine.core.Core;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

/**
 * The game's view: draws the level (tiles, items, water, beams, mobiles, doors, units, effects),
 * the HUD, the dialog, the loading state and the menu, and keeps the art. There are no image files:
 * every sprite id gets a plain box of its own colour.
 */
public class CellListener extends java.awt.Canvas {
	public static int screenWidth = Brain.VIEW_WIDTH;
	public static int screenHeight = Brain.VIEW_HEIGHT;
	private static final int BOX = 12;

	public boolean frozen;
	public boolean fullRedraw;
	public GameSession session;

	private Core engine;
	private Hashtable sprites = new Hashtable();
	private BufferedImage buffer = new BufferedImage(screenWidth, screenHeight, BufferedImage.TYPE_INT_RGB);
	private BufferedImage tiles;
	private byte[][] dialog;
	private int dialogY;
	private int shownScore;
	private volatile boolean shown;
	private int pausedFrames;

	public CellListener(Core engine) {
		this.engine = engine;
		setPreferredSize(new Dimension(screenWidth, screenHeight));
		setFocusable(true);
		setBackground(Color.black);
	}

	/**
	 * Once in a window, the view notes when that window is shown again (made visible or restored
	 * from an icon); the next frame then runs the pass that brings everything back.
	 */
	public void addNotify() {
		super.addNotify();
		java.awt.Container window = getParent();
		while (window != null && !(window instanceof java.awt.Window))
			window = window.getParent();
		if (window == null)
			return;
		((java.awt.Window) window).addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowDeiconified(java.awt.event.WindowEvent e) {
				shown = true;
			}
		});
		window.addComponentListener(new java.awt.event.ComponentAdapter() {
			public void componentShown(java.awt.event.ComponentEvent e) {
				shown = true;
			}
		});
	}

	/** The menu's transition of this kind (1: slide in). */
	public static int transition(int kind) {
		return kind;
	}

	/**
	 * Draws frame of a strip at (x, y) by the anchor, mirrored left to right when mirror is set.
	 * stored tells that the strip was loaded with mirrored copies; boxes mirror the same either way.
	 */
	public static void drawSprite(Graphics g, Sprite[] frames, int x, int y, int frame, boolean mirror, boolean stored, int anchor) {
		if (frames == null || frame < 0 || frame >= frames.length || frames[frame] == null)
			return;
		Sprite sprite = frames[frame];
		int w = sprite.getWidth(), h = sprite.getHeight();
		int left = Graphics.anchorX(x, w, anchor), top = Graphics.anchorY(y, h, anchor);
		if (mirror)
			g.awt.drawImage(sprite.image, left + w, top, left, top + h, 0, 0, w, h, null);
		else
			g.awt.drawImage(sprite.image, left, top, null);
	}

	/**
	 * Draws the frame of a turning face that fits the angle, centred on position (pixels).
	 */
	public static void drawFrames(Graphics g, Sprite[] frames, Vec2 position, int angle) {
		if (frames == null)
			return;
		int frame = (int) ((long) MathUtil.normalizeAngle(angle) * frames.length / 6588397);
		g.drawImage(frames[frame], position.x, position.y, 3);
	}

	/**
	 * The sprite of an id: a plain box in a colour of its own, made on first use.
	 */
	public Sprite spriteFor(int id) {
		Sprite sprite = (Sprite) sprites.get(new Integer(id));
		if (sprite == null) {
			BufferedImage box = new BufferedImage(BOX, BOX, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = box.createGraphics();
			g.setColor(Color.getHSBColor((id * 37 % 360) / 360f, 0.5f, 0.9f));
			g.fillRect(0, 0, BOX, BOX);
			g.setColor(Color.darkGray);
			g.drawRect(0, 0, BOX - 1, BOX - 1);
			g.dispose();
			sprite = new Sprite(box);
			sprites.put(new Integer(id), sprite);
		}
		return sprite;
	}

	public void loadSprite(int id) {
		spriteFor(id);
	}

	/** The count sprites from id on. */
	public Sprite[] loadSprite(int id, int count, boolean mirrored) {
		Sprite[] strip = new Sprite[count];
		for (int i = 0; i < count; i++)
			strip[i] = spriteFor(id + i);
		return strip;
	}

	/** The eight frames of a turning face, from id on. */
	public Sprite[] loadFrames(int id) {
		return loadSprite(id, 8, false);
	}

	public void releaseSprite(int id) {
		sprites.remove(new Integer(id));
	}

	/** Shows lines of text at y while the session is paused in state 6. */
	public void showDialog(byte[][] lines, int y) {
		dialog = lines;
		dialogY = y;
		pausedFrames = 0;
	}

	/** The art of the old theme goes; the boxes are made again when drawn. */
	public void releaseTheme() {
		sprites.clear();
	}

	/** A new map: the tile layer is drawn again for it. */
	public void resetScroll() {
		tiles = null;
	}

	public void resetHud() {
		shownScore = 0;
	}

	/** While paused the picture stays with the dialog over it; after a frame a prompt joins it. */
	public void updatePaused() {
		pausedFrames++;
		repaint();
	}

	/**
	 * Draws the frame now (the callers rely on it having happened on return) and shows it.
	 */
	public void repaint() {
		if (shown) {
			shown = false;
			new StateTicker(engine).run();
			return;
		}
		Graphics2D awt = buffer.createGraphics();
		render(new Graphics(awt));
		awt.dispose();
		java.awt.Graphics screen = getGraphics();
		if (screen != null) {
			screen.drawImage(buffer, 0, 0, null);
			screen.dispose();
		}
	}

	public void paint(java.awt.Graphics g) {
		g.drawImage(buffer, 0, 0, null);
	}

	public void update(java.awt.Graphics g) {
		paint(g);
	}

	/** The last frame drawn. */
	public BufferedImage picture() {
		return buffer;
	}

	private void render(Graphics g) {
		GameSession s = session;
		if (engine.screenMode == 1) {
			engine.menu.draw(g);
			return;
		}
		if (s == null || s.state == 7 || s.state == -1 || s.units == null) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xffffff);
			g.drawString("Loading...", screenWidth / 2 - 30, screenHeight / 2);
			return;
		}
		Brain agent = s.agent;
		g.setColor(Brain.backgrounds[agent.backgroundIndex]);
		g.fillRect(0, 0, screenWidth, screenHeight);
		int scrollX = agent.camera[0] >> 10, scrollY = agent.camera[1] >> 10;
		if (tiles == null || fullRedraw || tiles.getWidth() != s.mapWidth << 5 || tiles.getHeight() != s.mapHeight << 5) {
			drawTiles(s);
			fullRedraw = false;
		}
		g.awt.translate(-scrollX, -scrollY);
		g.awt.drawImage(tiles, 0, 0, null);
		drawCells(g, s, scrollX >> 5, scrollY >> 5);
		for (int i = 0; i < s.beams.length; i++) {
			int[] b = s.beams[i].shape.getBounds();
			g.setColor(s.beams[i].enabled ? 0x7a5c3a : 0x5a5a5a);
			g.fillRect(b[0] >> 10, b[1] >> 10, (b[2] - b[0] >> 10) + 1, (b[3] - b[1] >> 10) + 1);
		}
		for (int i = 0; i < s.mobiles.length; i++) {
			if (s.mobiles[i].state != 2)
				s.mobiles[i].body.draw(g, Vec2.ORIGIN, 0x8a6a3a);
		}
		for (int i = 0; i < s.doors.length; i++)
			s.doors[i].draw(g);
		for (int i = 0; i < s.units.length; i++) {
			if (s.units[i].cloth != null)
				s.units[i].draw(g);
		}
		drawEffects(g, agent);
		g.awt.translate(scrollX, scrollY);
		drawHud(g, s);
	}

	/**
	 * The solid cells into the tile layer: ground, breakable and damaging tiles, top faces lit.
	 */
	private void drawTiles(GameSession s) {
		if (tiles == null || tiles.getWidth() != s.mapWidth << 5 || tiles.getHeight() != s.mapHeight << 5)
			tiles = new BufferedImage(s.mapWidth << 5, s.mapHeight << 5, BufferedImage.TYPE_INT_ARGB);
		Graphics2D t = tiles.createGraphics();
		t.setComposite(java.awt.AlphaComposite.Clear);
		t.fillRect(0, 0, tiles.getWidth(), tiles.getHeight());
		t.setComposite(java.awt.AlphaComposite.SrcOver);
		for (int x = 0; x < s.mapWidth; x++) {
			for (int y = 0; y < s.mapHeight; y++) {
				int type = s.tileTypes[x][y], kind = s.terrainFlags[1][x][y];
				if (type < 0 || kind < 0)
					continue;
				boolean hurts = kind == 7 || kind == 10 || kind == 11 || kind == 12 || kind == 68 || kind == 71 || kind == 72;
				t.setColor(new Color(kind == 14 ? 0xa08060 : hurts ? 0x8c3030 : 0x5b4a3a));
				t.fillRect(x << 5, y << 5, 32, 32);
				if (y == 0 || s.tileTypes[x][y - 1] < 0) {
					t.setColor(new Color(hurts ? 0xe05050 : 0x6fa050));
					t.fillRect(x << 5, y << 5, 32, 4);
				}
				if (kind == 14) {
					t.setColor(new Color(0x705030));
					t.drawLine((x << 5) + 4, (y << 5) + 8, (x << 5) + 28, (y << 5) + 24);
				}
			}
		}
		t.dispose();
	}

	/**
	 * What changes cell by cell on screen: water, the pickups of layer 1 and the trap marks.
	 */
	private void drawCells(Graphics g, GameSession s, int left, int top) {
		for (int x = Math.max(0, left); x <= left + (screenWidth >> 5) + 1 && x < s.mapWidth; x++) {
			for (int y = Math.max(0, top); y <= top + (screenHeight >> 5) + 1 && y < s.mapHeight; y++) {
				int fill = s.terrainFlags[2][x][y];
				if (fill == 6 || fill == 7 || fill == 36) {
					g.awt.setColor(fill == 36 ? new Color(200, 60, 60, 110) : new Color(60, 110, 220, 110));
					g.awt.fillRect(x << 5, y << 5, 32, 32);
				}
				int item = s.terrainFlags[1][x][y];
				if (item == 8 || item == 9 || item == 13 || item == 43 || item == 70)
					g.drawImage(spriteFor(item), (x << 5) + 16, (y << 5) + 16, 3);
				if (item == 13) {
					g.setColor(0xffd700);
					g.drawLine((x << 5) + 8, (y << 5) + 31, (x << 5) + 8, y << 5);
				}
				// A trap mark for the flying boss (layer 0), so the player can lead it there.
				if (s.terrainFlags[0][x][y] == 30)
					g.drawImage(spriteFor(30), (x << 5) + 16, (y << 5) + 16, 3);
			}
		}
	}

	private void drawEffects(Graphics g, Brain agent) {
		for (int i = 0; i < agent.effects.size(); i++) {
			int[] e = (int[]) agent.effects.elementAt(i);
			int age = e[5];
			if (e[0] == 0) {
				g.setColor(e[3] == 2 ? 0xc0e0ff : e[3] == 4 ? 0xffd700 : e[3] == 5 ? 0xff6060 : 0xa08060);
				for (int k = 0; k < 6; k++) {
					Vec2 d = new Vec2(6588397 / 6 * k, (long) age << 10);
					g.fillRect(e[1] + (d.x >> 10) - 1, e[2] + (d.y >> 10) - 1, 3, 3);
				}
			} else if (e[0] == 1) {
				g.setColor(0xffffff);
				g.drawString("+" + e[3], e[1] - 6, e[2] - age);
			} else {
				int r = e[3] + age;
				g.setColor(e[4] == 1 || e[4] == 2 ? 0xc0e0ff : 0xa08060);
				g.awt.drawOval(e[1] - r, e[2] - (r >> 2), r << 1, r >> 1);
			}
		}
	}

	private void drawHud(Graphics g, GameSession s) {
		Unit unit = s.units[s.activeUnit];
		g.setColor(0x202020);
		g.fillRect(8, 8, 104, 10);
		g.setColor(0xd03030);
		g.fillRect(10, 10, unit.health * 100 / 102400, 6);
		// The shown score counts up to the real one, but not on a redraw between frames.
		if (!s.agent.suppressed) {
			if (shownScore < s.counters[s.activeUnit])
				shownScore++;
			else
				shownScore = s.counters[s.activeUnit];
		}
		g.setColor(0xffffff);
		g.drawString("Score " + shownScore, 120, 18);
		g.drawString("Secrets " + s.cooldowns[s.activeUnit], 210, 18);
		Brain agent = s.agent;
		if (agent.message != null)
			drawLines(g, agent.message, 40);
		if (s.state == 6 && dialog != null) {
			drawLines(g, dialog, dialogY);
			if (pausedFrames > 0)
				drawLines(g, new byte[][] { "Press a key".getBytes() }, dialogY + dialog.length * 14 + 12);
		}
		if (s.state == 4 || s.state == 5)
			drawLines(g, new byte[][] { "Level complete!".getBytes() }, screenHeight / 2 - 20);
	}

	private static void drawLines(Graphics g, byte[][] lines, int y) {
		int h = lines.length * 14 + 8;
		g.awt.setColor(new Color(0, 0, 0, 170));
		g.awt.fillRect(20, y, screenWidth - 40, h);
		g.setColor(0xffffff);
		for (int i = 0; i < lines.length; i++)
			g.drawString(new String(lines[i]), 28, y + 16 + i * 14);
	}
}
