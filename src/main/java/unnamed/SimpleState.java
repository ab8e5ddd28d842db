package unnamed;

/**
 * A state told apart by its code alone: 0 disconnected, 1 failed, 2 resolving, 3 timed out.
 */
final class SimpleState extends State {
  SimpleState(ConnectionContext owner, int code) {
    super(code, owner);
  }
}
