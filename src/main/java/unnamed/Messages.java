/*
 * Loads the message texts once, into a lazily created shared instance, from the classpath resource
 * messages.properties. get finds a text by its numeric id, and format replaces each {i} marker
 * with args[i]. If loading fails, the table stays empty and every lookup gives "".
 */
package unnamed;

import java.io.InputStream;
import java.util.Properties;

/**
 * The connection messages, read once from messages.properties; {0} in a message takes the first
 * argument of format.
 */
public final class Messages {
  private static Messages instance;
  private Properties strings = new Properties();

  private Messages() {
    try {
      InputStream in = Messages.class.getResourceAsStream("/messages.properties");
      strings.load(in);
      in.close();
    }
    catch (Exception e) {
    }
  }

  /**
   * Synchronized, so concurrent first calls still create only one instance.
   */
  public static synchronized Messages getInstance() {
    if (instance == null)
      instance = new Messages();
    return instance;
  }

  public String get(int id) {
    return strings.getProperty(String.valueOf(id), "");
  }

  public String format(int id, String[] args) {
    String text = get(id);
    for (int i = 0; i < args.length; i++) {
      String mark = "{" + i + "}";
      int at = text.indexOf(mark);
      while (at >= 0) {
        text = text.substring(0, at) + args[i] + text.substring(at + mark.length());
        // The search resumes after the inserted argument, so a marker inside an argument is not
        // replaced again.
        at = text.indexOf(mark, at + args[i].length());
      }
    }
    return text;
  }
}
