package unnamed;

/**
 * Hands out the one Holder of the program.
 */
final class FeatureCheck {
  private static final Holder holder = new Holder();

  static Holder getHolder() {
    return holder;
  }
}
