package app.gfx.render;

import java.awt.image.BufferedImage;

/**
 * One image of the game's art, over a java.awt image.
 */
public final class Sprite {
	public final BufferedImage image;

	public Sprite(BufferedImage image) {
		this.image = image;
	}

	public final int getWidth() {
		return image.getWidth();
	}

	public final int getHeight() {
		return image.getHeight();
	}
}
