package unnamed;

/**
 * A two-dimensional integer vector. Some methods require integer arithmetic
 * while most operate on fixed-point values with 10 fractional bits. Angles are
 * fixed-point values in which 6588397 is a full turn.
 * 
 * @see MathUtil
 */
public final class Vec2 {
	/**
	 * A publicly accessible instance of a Vec2 at origin. More efficient than
	 * creating (potentially) many different instances of (0,0).
	 */
	public static final Vec2 ORIGIN = new Vec2(0, 0);
	/**
	 * The lengths of the individual components of this vector.
	 * 
	 * @see {@link #set(int, int)}
	 */
	public int x, y;

	/**
	 * Creates a vector at origin.
	 */
	public Vec2() {
		x = y = 0;
	}

	/**
	 * Create a vector with lengths of x and y. These lengths are not accurate
	 * lengths. Use {@link #length()} to retrieve the exact length of this vector.
	 * 
	 * @param x the x component of this vector
	 * @param y the y component of this vector
	 */
	public Vec2(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Constructs a {@link Vec2} from a specified integer angle and scale. The
	 * angle is folded into the first quadrant, looked up in the sine table and
	 * the signs of the components are restored afterwards.
	 * 
	 * @param angle - The fixed-point non-integer angle to normalize with.
	 * @param scale - An integer or fixed-point non-integer value to scale this
	 *              vector by.
	 */
	public Vec2(int angle, long scale) {
		final int negativeX, negativeY;

		// The folding below assumes the normalized angle lies between 0 and a full turn, 6588397.
		angle = MathUtil.normalizeAngle(angle);

		// Past a half turn, mirror across the x axis so only y changes sign.
		if (angle > 3294198) {
			angle = 6588397 - angle;
			negativeY = 1;
		} else
			negativeY = 0;

		// Past a quarter turn, mirror across the y axis so only x changes sign. The angle now lies
		// in the first quadrant.
		if (angle > 1647099) {
			angle = 3294198 - angle;
			negativeX = 1;
		} else
			negativeX = 0;

		// Maps 0..1647099 onto table indices 0..length-1. The int product stays in range only
		// while the table has at most 1304 entries.
		angle = angle * (MathUtil.sinTable.length - 1) / 1647099;

		// Cosine is read as the sine of the complementary angle, hence the reversed index.
		x = MathUtil.sinTable[MathUtil.sinTable.length - 1 - angle];
		y = MathUtil.sinTable[angle];

		if (negativeX == 1)
			x = -x;

		if (negativeY == 1)
			y = -y;

		// The long product cannot overflow. With a scale of 1024 the components equal the table
		// entries.
		x = (int) (x * scale >> 10);
		y = (int) (y * scale >> 10);
	}

	/**
	 * Initialize a new Vec2 utilizing the lengths of another.
	 * 
	 * @param v - The Vec2 to copy from. Cannot be null
	 * @throws NullPointerException
	 */
	public Vec2(final Vec2 v) {
		x = v.x;
		y = v.y;
	}

	/**
	 * Returns a reflected Vec2 with the negative x and y components of this vector.
	 * 
	 * @return An instance of a Vec2 with negative lengths.
	 */
	public final Vec2 negate() {
		return new Vec2(-x, -y);
	}

	/**
	 * Scales this Vec2 instance by a fixed point non-integer ratio passed in f.
	 * 
	 * @param f The ratio to scale this vector by.
	 */
	public final void scale(int f) {
		// Multiplies in long to avoid overflow. The shift rounds toward negative infinity: with f
		// = 512, 3 becomes 1 but -3 becomes -2.
		x = (int) ((long) x * (long) f >> 10);
		y = (int) ((long) y * (long) f >> 10);
	}

	/**
	 * Moves this Vec2 by it's components x and y.
	 * 
	 * @param x the x length to add to this vector.
	 * @param y the y length to add to this vector.
	 */
	public final void translate(int x, int y) {
		this.x += x;
		this.y += y;
	}

	/**
	 * Moves this Vec2 by the components of another specified Vec2
	 * 
	 * @param v The {@link Vec2} to add to this instance. Cannot be null.
	 * @throws NullPointerException
	 */
	public final void add(Vec2 v) {
		x += v.x;
		y += v.y;
	}

	/**
	 * Returns the angle of this vector as a fixed-point value in which 6588397 is
	 * a full turn.
	 * 
	 * @return The fixed-point angle of this vector, 0 for a zero vector.
	 */
	public final int angle() {
		// This also keeps the division below from dividing by zero.
		if (this.isZero())
			return 0;

		int swapped = 0;
		int a = x < 0 ? -x : x;
		int b = y < 0 ? -y : y;

		// keep the ratio below one so the arctangent table can be used
		if (a < b) {
			// XOR swap of two distinct locals. Afterwards b <= a, so the index below stays within
			// the table.
			a ^= b;
			b ^= a;
			a ^= b;
			swapped = 1;
		}

		// The index is (length-1)*b/a in int arithmetic, so that product must fit in an int.
		int idx = MathUtil.atanTable.length - 1;
		idx *= b;
		idx /= a;
		a = MathUtil.atanTable[idx];
		// Table entries are stored 10 bits coarser than the angle scale.
		a <<= 10;

		if (swapped == 1) {
			// After the swap the table gave the angle from the y axis, so take its complement to a
			// quarter turn.
			a = 1647099 - a;
		}

		// Restore the quadrant from the original signs. The third quadrant adds a half turn, the
		// second reflects from a half turn and the fourth from a full turn.
		if (x < 0 && y < 0)
			a += 3294198;
		else if (x < 0) {
			a = 3294198 - a;
		} else if (y < 0) {
			a = 6588397 - a;
		}

		return a;
	}

	/**
	 * Divides each of the two components x and y by an integer value specified. In
	 * certain cases when self-modifying this vector may aid in avoiding needless
	 * object creation.
	 * 
	 * @param i the divisor
	 */
	public final void divide(int i) {
		// Truncates toward zero. A divisor of zero throws ArithmeticException.
		x /= i;
		y /= i;
	}

	/**
	 * Sets the components of this vector.
	 * 
	 * @param x the length of x
	 * @param y the length of y
	 */
	public final void set(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Subtract this vector by the lengths passed in the parameter v.
	 * 
	 * @param v another Vec2 instance. Cannot be null.
	 * @throws NullPointerException
	 */
	public final void subtract(final Vec2 v) {
		x -= v.x;
		y -= v.y;
	}

	/**
	 * Returns this Vec2 instance multiplied by 2<sup>10</sup>
	 * 
	 * @return A reference to this instance.
	 */
	public final Vec2 toFixed() {
		// Overflows once a component exceeds about 2^21 in magnitude. Returns this so calls can be
		// chained.
		x <<= 10;
		y <<= 10;
		return this;
	}

	/**
	 * Returns a new Vec2 instance with the sum of this vector's components and one
	 * specified in the parameter.
	 * 
	 * @param v another Vec2 instance. Cannot be null
	 * @return A new Vec2 instance containing the sum of the two vector's
	 *         components.
	 * @throws NullPointerException
	 */
	public final Vec2 sum(final Vec2 v) {
		return new Vec2(x + v.x, y + v.y);
	}

	/**
	 * Scales this vector by dividing each component by a fixed-point divisor.
	 * 
	 * @param i the fixed-point divisor
	 */
	public final void divideFixed(int i) {
		// Shifts in long before dividing to keep the 10 fractional bits. A zero divisor throws
		// ArithmeticException.
		x = (int) (((long) x << 10) / i);
		y = (int) (((long) y << 10) / i);
	}

	/**
	 * Subtracts v2 from this vector, and returns the difference in a new Vec2
	 * instance.
	 * 
	 * @param v another Vec2 instance. Cannot be null.
	 * @return a new Vec2 instance with the difference of the two vector's
	 *         components.
	 * @throws NullPointerException
	 */
	public final Vec2 difference(final Vec2 v) {
		return new Vec2(x - v.x, y - v.y);
	}

	/**
	 * Test the components of this vector, if they are zero corresponding with the
	 * vector V = &lt<tt>0, 0</tt>&gt; then this method returns true.
	 * 
	 * @return true if this vector is equal to &lt<tt>0, 0</tt>&gt;, otherwise
	 *         false <tt>
	 * </tt>
	 */
	public final boolean isZero() {
		return (x == 0 && y == 0);
	}

	/**
	 * Normalize this vector by converting this vectors components into percentages
	 * of 2<sup>10</sup>.
	 * 
	 * @return the length of this vector before normalizing
	 */
	public final int normalize() {
		int l = length();
		// A length of 1024 is already unit length in fixed point, so the division is skipped.
		if (l != 1024) {
			x = (int) (((long) x << 10) / l);
			y = (int) (((long) y << 10) / l);
		}
		return l;
	}

	/**
	 * Calculate the cross product of two vectors, returning only its z component.
	 * 
	 * @param v another Vec2 instance, cannot be null.
	 * @return The integer result of the cross product between this instance and v.
	 * @throws NullPointerException
	 */
	public final int cross(Vec2 v) {
		// The int products overflow once components exceed about 46340.
		return x * v.y - y * v.x;
	}

	/**
	 * Sets x and y to values which most accurately represent the direction of this
	 * vector, while remaining in the range of &lt;-1024, 0, 1024&gt;
	 */
	public final void snapToUnit() {

		// A zero vector takes this branch and becomes (0, 1024).
		if (x == 0)
			y = y < 0 ? -1024 : 1024;
		else if (y == 0)
			x = x < 0 ? -1024 : 1024;
		else if (x == y) {
			if (x < 0)
				x = y = -724;
			else
				x = y = 724;
		} else if (x == -y) {
			if (x < 0) {
				x = -724;
				y = -x;
			} else {
				x = 724;
				y = -x;
			}
		} else
			normalize();
		// 724 is the result of sqrt(1024^2/2)
	}

	/**
	 * Copy's the components x and y from the vector V.
	 * 
	 * @param v the vector to copy
	 */
	public final void copyFrom(Vec2 v) {
		x = v.x;
		y = v.y;
	}

	/**
	 * Returns the integer length of this vector.
	 * 
	 * @return The length of this vector.
	 */
	public final int length() {
		return MathUtil.hypot(x, y);
	}
	
	/**
	 * Squared length with 10 fractional bits removed, so (1024, 1024) gives 2048. The result is
	 * truncated to int.
	 */
	public final int lengthSquared() {
		long v0 = x, v1 = y;
		return (int)((v0 * v0 + v1 * v1) >> 10);
	}
	
	/**
	 * Returns the exact length of this vector squared.
	 * 
	 * @return The unmodified squared length of this vector.
	 */
	public final long lengthSquaredExact() {
		// Casting one factor to long makes each product 64-bit, so it cannot overflow.
		return x * (long) x + y * (long) y;
	}
}
