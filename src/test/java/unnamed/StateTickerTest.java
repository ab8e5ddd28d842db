/*
 * Checks that StateTicker.run redraws the current screen onto the view's picture. blank first
 * paints the whole 480 by 320 picture black, so any pixel the ticker draws shows up. The other
 * test checks that Rect hit tests reach 5 beyond each edge.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import org.junit.Test;

public class StateTickerTest {
	private static void blank(Play play) {
		Graphics2D g = play.core.view.picture().createGraphics();
		g.setColor(java.awt.Color.black);
		g.fillRect(0, 0, 480, 320);
		g.dispose();
	}

	private static int at(Play play, int x, int y) {
		return play.core.view.picture().getRGB(x, y) & 0xffffff;
	}

	@Test
	public void showingTheWindowAgainRedrawsTheGameTheMenuOrThePausedDialog() throws Exception {
		Play play = new Play().slot(3).frames(5);
		play.core.running = true;
		blank(play);
		// On the game screen the theme's background colour comes back, and the agent is no longer
		// suppressed.
		new StateTicker(play.core).run();
		assertEquals(Brain.backgrounds[play.session.agent.backgroundIndex], at(play, 240, 100));
		assertFalse(play.session.agent.suppressed);

		// In screen mode 1 the ticker draws menu screen 31, and its pixel near the bottom left
		// reads 0x101828.
		play.core.screenMode = 1;
		play.core.menu.setScreen((byte) 31);
		blank(play);
		new StateTicker(play.core).run();
		assertEquals(31, play.core.menu.screen);
		assertEquals(0x101828, at(play, 5, 300));

		play.core.screenMode = 0;
		play.session.state = 6;
		// With state 6 and a dialog open, the sky shows above the dialog, the dialog covers y 110,
		// and the prompt covers y 135.
		play.core.view.showDialog(new byte[][] { "Hello".getBytes() }, 100);
		blank(play);
		new StateTicker(play.core).run();
		int sky = Brain.backgrounds[play.session.agent.backgroundIndex];
		assertEquals(sky, at(play, 240, 60));
		assertTrue(at(play, 240, 110) != sky);
		// The paused update adds the prompt below the dialog.
		assertTrue(at(play, 240, 135) != sky);

		// With running false the ticker draws nothing, so the black stays.
		play.core.running = false;
		blank(play);
		new StateTicker(play.core).run();
		assertEquals(0, at(play, 240, 60));
	}

	@Test
	public void rectWidensItsHitTestByFiveOnEachSide() {
		Rect r = new Rect();
		// A box at (10, 100), 20 wide and 40 tall, is hit from x 5 to 34 and from y 95 to 144,
		// both inclusive.
		r.setBounds(10, 100, 20, 40);
		assertTrue(r.contains(5, 100));
		assertFalse(r.contains(4, 100));
		assertTrue(r.contains(34, 100));
		assertFalse(r.contains(35, 100));
		assertTrue(r.contains(20, 95));
		assertFalse(r.contains(20, 94));
		assertTrue(r.contains(20, 144));
		assertFalse(r.contains(20, 145));
	}
}
