package app.gfx.render;

import java.awt.Color;

/**
 * The device's drawing context over java.awt. Anchors are the device's bits: 1 horizontal centre,
 * 2 vertical centre, 4 left, 8 right, 16 top, 32 bottom (so 3 centres an image, 17 hangs it from
 * its top centre, 33 stands it on its bottom centre, 36 and 40 on a bottom corner).
 */
public final class Graphics {
	public java.awt.Graphics2D awt;

	public Graphics(java.awt.Graphics2D awt) {
		this.awt = awt;
	}

	public final void setColor(int rgb) {
		awt.setColor(new Color(rgb & 0xFFFFFF));
	}

	public final void setColor(int r, int g, int b) {
		awt.setColor(new Color(r, g, b));
	}

	public final void drawLine(int x1, int y1, int x2, int y2) {
		awt.drawLine(x1, y1, x2, y2);
	}

	public final void fillOval(int x, int y, int w, int h) {
		awt.fillOval(x, y, w, h);
	}

	public final void fillRect(int x, int y, int w, int h) {
		awt.fillRect(x, y, w, h);
	}

	public final void fillPolygon(int[] xs, int[] ys, int count) {
		awt.fillPolygon(xs, ys, count);
	}

	public final void drawString(String text, int x, int y) {
		awt.drawString(text, x, y);
	}

	public final void drawImage(Sprite sprite, int x, int y, int anchor) {
		if (sprite == null)
			return;
		awt.drawImage(sprite.image, anchorX(x, sprite.getWidth(), anchor), anchorY(y, sprite.getHeight(), anchor), null);
	}

	/**
	 * The left edge of a box of this width placed at x by the anchor.
	 */
	public static int anchorX(int x, int width, int anchor) {
		if ((anchor & 1) != 0)
			return x - (width >> 1);
		if ((anchor & 8) != 0)
			return x - width;
		return x;
	}

	/**
	 * The top edge of a box of this height placed at y by the anchor.
	 */
	public static int anchorY(int y, int height, int anchor) {
		if ((anchor & 2) != 0)
			return y - (height >> 1);
		if ((anchor & 32) != 0)
			return y - height;
		return y;
	}
}
