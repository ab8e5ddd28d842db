package unnamed;

import java.util.Random;

/**
 * Fixed-point helpers shared by the vector code. Angles are fixed-point values in which 6588397
 * (2 pi << 20) is a full turn; table entries are at scale 1024.
 */
public final class MathUtil {
	/**
	 * Sine of a quarter wave, 0 to 1024. Vec2 maps 0..1647099 onto its indices, which keeps the
	 * product in int range while the table has at most 1304 entries.
	 */
	public static final int[] sinTable = new int[1024];
	/**
	 * Arctangent of 0..1 in radians << 10; Vec2.angle shifts an entry by 10 more to reach the angle
	 * scale.
	 */
	public static final int[] atanTable = new int[512];

	private static final Random random = new Random();

	static {
		for (int i = 0; i < sinTable.length; i++)
			sinTable[i] = (int) Math.floor(Math.sin(i * Math.PI / 2 / (sinTable.length - 1)) * 1024 + 0.5);
		for (int i = 0; i < atanTable.length; i++)
			atanTable[i] = (int) Math.floor(Math.atan((double) i / (atanTable.length - 1)) * 1024 + 0.5);
	}

	/**
	 * Folds an angle into 0 (inclusive) .. 6588397 (exclusive).
	 */
	public static int normalizeAngle(int angle) {
		angle %= 6588397;
		if (angle < 0)
			angle += 6588397;
		return angle;
	}

	/**
	 * Integer length of (x, y), by Newton's method on the exact square.
	 */
	public static int hypot(int x, int y) {
		long square = (long) x * x + (long) y * y;
		if (square == 0)
			return 0;
		long root = square < (1L << 31) ? 46341 : 3037000499L;
		long next = (root + square / root) >> 1;
		// Newton steps from above decrease until they reach the floor of the root.
		while (next < root) {
			root = next;
			next = (root + square / root) >> 1;
		}
		return (int) root;
	}

	/**
	 * Whether two boxes {minX, minY, maxX, maxY} share any point, edges included.
	 */
	public static boolean overlaps(int[] a, int[] b) {
		return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
	}

	public static boolean boundsContain(int[] bounds, Vec2 point) {
		return point.x >= bounds[0] && point.x <= bounds[2] && point.y >= bounds[1] && point.y <= bounds[3];
	}

	/**
	 * A random value from lo to hi, both included.
	 */
	public static int randomBetween(int lo, int hi) {
		if (hi <= lo)
			return lo;
		return lo + random.nextInt(hi - lo + 1);
	}

	/**
	 * The outline of a unit: 16 points round an ellipse size pixels wide and 2 * halfHeight tall,
	 * centred on the origin, in pixels << 10.
	 */
	public static Vec2[] makeShape(int size, int halfHeight) {
		Vec2[] points = new Vec2[16];
		for (int i = 0; i < points.length; i++) {
			int angle = 6588397 / points.length * i;
			points[i] = new Vec2(new Vec2(angle, (long) size << 9).x, new Vec2(angle, (long) halfHeight << 10).y);
		}
		return points;
	}
}
