package unnamed;

/**
 * A loose soft body of the level (cloth revision 3).
 */
public final class Mobile {
	public Cloth body;
	public GameSession session;
	public int type;
	public byte state;
	public boolean inWater;
	public boolean synced;
	public int index;

	public final void destroy() {
	}
}
