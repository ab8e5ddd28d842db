package unnamed;

/**
 * What a DataChannel hands its Listener: the channel it comes from and the bytes received.
 */
public final class Event {
  public DataChannel source;
  public byte[] data;

  public Event(DataChannel source, byte[] data) {
    this.source = source;
    this.data = data;
  }
}
