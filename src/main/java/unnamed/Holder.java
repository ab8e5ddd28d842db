package unnamed;

/**
 * Holds the shared session buffer, created on first use.
 */
final class Holder implements lib.model.Holder {
  Buffer buffer;
}
