package lib.io;

import java.io.IOException;

/**
 * A failure of the channel itself, as opposed to a refused or malformed request.
 */
public class ChannelException extends IOException {
	public ChannelException(String message) {
		super(message);
	}
}
