/*
 * State built with the constant 3, holding text and one child state.
 */
package unnamed;

public final class LabelNode extends State {
	public String text;
	State child;
	LabelNode(ConnectionContext c) {
		super(3, c);
	}
}
