package unnamed;

/**
 * A state that carries the state to go on to and the certificate it concerns.
 */
final class ParamState extends State {
  State nextState;
  DataChannel certificate;

  ParamState(ConnectionContext owner, int code) {
    super(code, owner);
  }
}
