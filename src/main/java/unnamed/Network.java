package unnamed;

import java.io.ByteArrayInputStream;

/**
 * The link to the other machine in two-player play.
 */
public final class Network {
	public final void write(byte[] message) {
	}

	public final boolean hasMessage() {
		return false;
	}

	public final ByteArrayInputStream receive() {
		return null;
	}

	public final void close() {
	}
}
