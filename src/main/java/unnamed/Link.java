package unnamed;

public final class Link {
	public Vertex from, to;
	public short weight;
	public Link(Vertex from, Vertex to, int weight) {
		this.from = from;
		this.to = to;
		// Narrowed to short, so weights outside -32768..32767 wrap.
		this.weight = (short)weight;
	}
}
