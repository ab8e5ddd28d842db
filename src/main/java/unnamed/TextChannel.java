package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * A DataChannel over text held in memory, such as a certificate: it has a name, is read line by
 * line while open (open starts again from the first), and hands what is written to its listener.
 */
public final class TextChannel implements DataChannel {
  private String name;
  private String[] lines;
  private int next;
  private boolean open;
  private Listener listener;

  public TextChannel(String name, String text) {
    this.name = name;
    Vector found = new Vector();
    int start = 0;
    for (int i = 0; i <= text.length(); i++) {
      if (i == text.length() || text.charAt(i) == '\n') {
        if (i > start || i < text.length())
          found.addElement(text.substring(start, i > start && text.charAt(i - 1) == '\r' ? i - 1 : i));
        start = i + 1;
      }
    }
    lines = new String[found.size()];
    found.copyInto(lines);
  }

  public String getName() {
    return name;
  }

  public void open() throws IOException {
    next = 0;
    open = true;
  }

  public boolean isReady() {
    return open;
  }

  public void close() throws IOException {
    open = false;
  }

  public void setListener(Listener reader) {
    listener = reader;
  }

  public boolean hasMore() throws IOException {
    return next < lines.length;
  }

  /**
   * The next line of an open channel, starting again at the first after the last; a channel that
   * is not open reads its first line, so a stored certificate compares the same each time. An
   * empty text has no line to read.
   */
  public String readLine() throws IOException {
    if (lines.length == 0)
      throw new IOException("no lines in " + name);
    if (!open || next >= lines.length)
      next = 0;
    return lines[open ? next++ : next];
  }

  /** Text passes unchanged. */
  public byte[] transform(byte[] buffer) throws IOException {
    return buffer;
  }

  public void write(byte[] buffer) throws IOException {
    if (listener != null)
      listener.onEvent(new Event(this, buffer));
  }
}
