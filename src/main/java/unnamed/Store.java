package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps certificates by target id, one ready flag and the warnings met so far.
 */
public class Store {
  private Hashtable certificates = new Hashtable();
  private boolean ready = true;
  private Vector warnings = new Vector();

  public DataChannel getCertificate(String id) {
    return (DataChannel) certificates.get(id);
  }

  public void putCertificate(String id, DataChannel certificate) {
    if (certificate == null)
      certificates.remove(id);
    else
      certificates.put(id, certificate);
  }

  public boolean isReady() {
    return ready;
  }

  public void setReady(boolean ready) {
    this.ready = ready;
  }

  public Vector getWarnings() {
    return warnings;
  }
}
