package unnamed;

/**
 * The menu screens shown while the engine's screenMode is 1.
 */
public final class Menu {
	public byte screen;
	public int selection;

	public final void setScreen(byte screen) {
		this.screen = screen;
	}

	public final void finish(boolean keep) {
	}

	public final boolean isActive() {
		return false;
	}

	public final boolean isComplete() {
		return false;
	}

	public final void setTransition(int transition) {
	}
}
