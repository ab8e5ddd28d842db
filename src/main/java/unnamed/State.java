package unnamed;

/**
 * base class for connection states
 */
public abstract class State {
  public int code;
  ConnectionContext owner;

  protected State(int c, ConnectionContext o) {
    code = c;
    owner = o;
  }

  /**
   * Runs from ConnectionContext.transition before this state becomes current. The default does
   * nothing.
   */
  protected void onEnter() {
  }
}
