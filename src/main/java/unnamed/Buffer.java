package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * The session buffer that every connection context shares.
 */
final class Buffer extends ByteArrayOutputStream {
}
