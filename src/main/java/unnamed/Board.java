package unnamed;

/**
 * A remote target; its id keys the certificates in a Store.
 */
public final class Board {
  public final String id;

  public Board(String id) {
    this.id = id;
  }
}
