/*
 * Keeps one connection state machine per target, cached in a static table by forTarget, and builds
 * the states it moves through. transition is the only place the current state changes: it checks
 * that the caller names the present state, runs the new state's onEnter, and then records it.
 * Fixed states are created lazily once and reused, while message states are new LabelNode objects
 * whose text comes from Messages and whose child is the state to continue to. The certificate and
 * ready flag live in the Store when one was given and in fields otherwise, and setCertificate
 * compares the old and new certificate to set readiness and certChanged.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import lib.io.ChannelException;

public final class ConnectionContext {
  // note: this is a map from remote target to connection context
  private static Hashtable instances = new Hashtable(1);
  /**
   * Current state; it starts null so the constructor's transition(null, ...) passes the check.
   */
  private State state;
  private ParamState waitState;
  private ParamState sendState;
  private SimpleState resolveState;
  private ParamState resetState;
  private ParamState authState;
  private SimpleState timeoutState;
  private SimpleState disconnectState;
  private SimpleState failState;
  private InitialState initialState;
  /**
   * Used only when store is null; otherwise certificates are kept per target id in the store, and
   * ready works the same way.
   */
  private DataChannel certificate;
  private boolean ready;
  /**
   * Set by setCertificate when it marks the context ready; getCertChangedState then shows an extra
   * notice.
   */
  private boolean certChanged;
  /**
   * Kept apart from certificate and cleared whenever setConnected runs.
   */
  private DataChannel hostCertificate;
  private boolean connected;
  private Buffer session;
  private Board target;
  private Store store;

  private ConnectionContext(Board target, Store store) {
    connected = ready = true;
    hostCertificate = certificate = null;
    certChanged = false;
    this.target = target;
    this.store = store;
    session = null;
    // Must stay last: transition(null, ...) succeeds only while state is still null, and the
    // initial state's onEnter then runs with every field already set.
    transition(null, getInitialState());
  }

  private State createMessageState(String message, State next) {
    LabelNode msg = new LabelNode(this);
    Messages.getInstance().get(0);
    msg.text = message;
    msg.child = next;
    return msg;
  }

  /**
   * The store is used only the first time a target is seen; later calls return the existing
   * context and ignore the store passed. Lookup relies on Board's equals and hashCode.
   */
  public static ConnectionContext forTarget(Board target,
                                            Store store) {
    ConnectionContext ctx = (ConnectionContext)instances.get(target);
    if (ctx == null) {
      ctx = new ConnectionContext(target, store);
      instances.put(target, ctx);
    }
    return ctx;
  }

  /**
   * Throws IllegalStateException when from is not the current state, which rejects stale
   * transitions. onEnter runs before state is updated, so during it getCurrentState still returns
   * the old state, and if onEnter throws, the state is unchanged.
   */
  final State transition(State from, State to) {
    if (from != state)
      throw new IllegalStateException();
    to.onEnter();
    state = to;
    return to;
  }

  /**
   * Reuses one ParamState with code 1, so each call overwrites the next state and certificate of
   * any prompt returned earlier.
   */
  final State createCertPrompt(DataChannel certificate, State onSuccess) {
    if (waitState == null)
      waitState = new ParamState(this, 1);
    waitState.nextState = onSuccess;
    waitState.certificate = certificate;
    return waitState;
  }

  /**
   * Picks message 26 for SecurityException, 28 for ChannelException and 25 otherwise, always
   * ending in the fail state; fromExceptionThen uses 27, 29 and 12 and continues to the given
   * state instead.
   */
  final State fromException(Throwable throwable) {
    LabelNode msgState = new LabelNode(this);
    Messages.getInstance().get(0);
    msgState.child = getFailState();
    String msg;
    if (throwable instanceof SecurityException) {
      msg = Messages.getInstance().get(26);
    }
    else if (throwable instanceof ChannelException) {
      msg = Messages.getInstance().get(28);
    }
    else {
      msg = Messages.getInstance().get(25);
    }

    msgState.text = msg;
    return msgState;
  }

  final State fromExceptionThen(Throwable throwable, State next) {
    LabelNode msgState = new LabelNode(this);
    Messages.getInstance().get(0);
    String msg;

    if (throwable instanceof SecurityException) {
      msg = Messages.getInstance().get(27);
    }
    else if (throwable instanceof ChannelException) {
      msg = Messages.getInstance().get(29);
    }
    else {
      msg = Messages.getInstance().get(12);
    }

    msgState.text = msg;
    msgState.child = next;
    return msgState;
  }

  /**
   * Message 21 when encrypted and 22 otherwise, each continuing to next.
   */
  final State chooseState(boolean encrypted, State next) {
    return encrypted ?
        createMessageState(Messages.getInstance().get(21), next) :
        createMessageState(Messages.getInstance().get(22), next);
  }

  final void setHostCertificate(DataChannel certificate) {
    hostCertificate = certificate;
  }

  /**
   * Every change of the connected flag also drops the host certificate.
   */
  final void setConnected(boolean connected) {
    this.connected = connected;
    hostCertificate = null;
  }

  final boolean isConnected() {
    return connected;
  }

  /**
   * Stores the new certificate and keeps the old one from the store or the field. If not already
   * ready, it marks the context ready and sets certChanged when there was no old certificate or
   * the first lines of old and new differ ignoring case; readLine runs on both only when an old
   * one exists. An IOException leaves both ready and certChanged false, and when already ready
   * certChanged ends false. Example: old line "abc" and new "ABC" change nothing, while new "abd"
   * sets both.
   */
  final void setCertificate(DataChannel cert) {
    DataChannel oldCertificate;
    if (store != null) {
      oldCertificate = store.getCertificate(target.id);
      store.putCertificate(target.id, cert);
    }
    else {
      oldCertificate = certificate;
      certificate = cert;
    }

    certChanged = false;
    boolean oldReady = isReady();

    if (!oldReady) {
      try {
        if (oldCertificate == null
            || !oldCertificate.readLine().equalsIgnoreCase(cert.readLine())) {
          setReady(true);
          certChanged = true;
        }
      }
      catch (IOException ignored) {
      }
    }
  }

  /**
   * The ready flag goes to the store when present and to the field otherwise; isReady reads from
   * the same place.
   */
  public final void setReady(boolean ready) {
    if (store != null)
      store.setReady(ready);
    else
      this.ready = ready;
  }

  final boolean hasHostCertificate() {
    return hostCertificate != null;
  }

  final DataChannel getHostCertificate() {
    return hostCertificate;
  }

  final Board getTarget() {
    return target;
  }

  /**
   * Takes the buffer from the holder FeatureCheck returns, creating it there when absent, and
   * caches it here; contexts that get the same holder share one Buffer.
   */
  final Buffer getSession() {
    if (session == null) {
      Holder instances = FeatureCheck.getHolder();
      if (instances.buffer == null) {
        instances.buffer = new Buffer();
      }
      session = instances.buffer;
    }
    return session;
  }

  public final State getCurrentState() {
    return state;
  }

  public final boolean isReady() {
    if (store != null)
      return store.isReady();
    else
      return ready;
  }

  final DataChannel getCertificate() {
    if (store != null)
      return store.getCertificate(target.id);
    else
      return certificate;
  }

  final boolean hasCertificate() {
    return getCertificate() != null;
  }

  /**
   * Null without a store, which hasWarnings treats as having no warnings.
   */
  final java.util.Vector getWarnings() {
    return store != null ? store.getWarnings() : null;
  }

  final boolean hasWarnings() {
    java.util.Vector warnings = getWarnings();
    return warnings != null && warnings.size() > 0;
  }

  /**
   * This getter and the ones below create their state once on first use and return the same object
   * afterwards; the int passed is the state's code.
   */
  final State getInitialState() {
    if (initialState == null)
      initialState = new InitialState(this);
    return initialState;
  }

  final State getFailState() {
    if (failState == null)
      failState = new SimpleState(this, 1);
    return failState;
  }

  final State getDisconnectState() {
    if (disconnectState == null)
      disconnectState = new SimpleState(this, 0);
    return disconnectState;
  }

  final State getTimeoutState() {
    if (timeoutState == null)
      timeoutState = new SimpleState(this, 3);
    return timeoutState;
  }

  final State getAuthState() {
    if (authState == null)
      authState = new ParamState(this, 3);
    return authState;
  }

  final State getResetState() {
    if (resetState == null)
      resetState = new ParamState(this, 0);
    return resetState;
  }

  final State getResolveState() {
    if (resolveState == null)
      resolveState = new SimpleState(this, 2);
    return resolveState;
  }

  final State getSendState() {
    if (sendState == null)
      sendState = new ParamState(this, 2);
    return sendState;
  }

  /**
   * Goes through the shared certificate prompt with the current certificate, then to the fail
   * state.
   */
  final State getCertificateFailure() {
    return createCertPrompt(getCertificate(), getFailState());
  }

  /**
   * Shows message 11 with the certificate's name, so a certificate must be set or getName throws
   * NullPointerException. When certChanged is set, message 31 follows before the return to the
   * initial state.
   */
  final State getCertChangedState() {
    LabelNode messageState = new LabelNode(this);
    Messages.getInstance().get(0);

    DataChannel certificate = getCertificate();
    messageState.text = Messages.getInstance().format(11,
        new String[] {certificate.getName()});

    if (certChanged) {
      LabelNode certNotice = new LabelNode(this);
      Messages.getInstance().get(0);
      certNotice.text = Messages.getInstance().get(31);
      certNotice.child = getInitialState();
      messageState.child = certNotice;
    }
    else {
      messageState.child = getInitialState();
    }

    return messageState;
  }

  /**
   * Message 14 with the certificate name, then the fail state; like getCertChangedState, it needs
   * a certificate.
   */
  final State getUnexpectedCertState() {
    LabelNode messageState = new LabelNode(this);
    Messages.getInstance().get(0);

    DataChannel certificate = getCertificate();
    messageState.text = Messages.getInstance().format(14,
        new String[] {certificate.getName()});
    messageState.child = getFailState();
    return messageState;
  }

  /**
   * Message 15, then the disconnect state.
   */
  final State getCloseState() {
    LabelNode messageState = new LabelNode(this);
    Messages.getInstance().get(0);
    messageState.text = Messages.getInstance().get(15);
    messageState.child = getDisconnectState();
    return messageState;
  }

  /**
   * Message 9, then the fail state.
   */
  final State getTimeoutFailure() {
    LabelNode messageState = new LabelNode(this);
    Messages.getInstance().get(0);
    messageState.text = Messages.getInstance().get(9);
    messageState.child = getFailState();
    return messageState;
  }
}
