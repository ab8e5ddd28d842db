package game.engine.core;

/**
 * STAND-IN for the device's sound and vibration outputs, which this desktop build does not have.
 * It plays nothing: it only keeps the last sound asked for and the vibration time asked for.
 */
public final class Device {
	public static int lastSound = -1;
	public static boolean lastLoop;
	public static int vibration;

	public static void play(int id, boolean loop) {
		lastSound = id;
		lastLoop = loop;
	}

	public static void vibrate(int millis) {
		vibration += millis;
	}
}
