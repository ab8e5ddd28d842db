package unnamed;

/**
 * The state every context starts in.
 */
final class InitialState extends State {
  InitialState(ConnectionContext owner) {
    super(0, owner);
  }
}
