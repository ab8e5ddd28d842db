/*
 * Smoke tests of the start path on headless Play sessions: a shipped slot runs and draws a
 * non-black sky pixel, a save record holding slot 2 is read by start before keys reach unit 0
 * through poll, and a missing level file makes openLevel return null and loadLevel return false.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void aShippedLevelRunsAndDraws() throws Exception {
		Play play = new Play().slot(3).frames(100);
		assertEquals(0, play.session.state);
		play.core.view.repaint();
		// The sky colour of the meadow's theme is drawn.
		assertNotEquals(0, play.core.view.picture().getRGB(240, 100) & 0xffffff);
	}

	@Test
	public void theStartLoadsTheSavedSlotAndKeysDriveTheUnit() throws Exception {
		Play play = new Play();
		// Writes the record that start reads, a single int holding the slot.
		play.core.openWrite("save");
		play.core.out.writeInt(2);
		play.core.closeRecord(true);
		play.core.start();
		assertEquals(2, play.session.slot);
		assertEquals(0, play.session.state);
		play.core.key(java.awt.event.KeyEvent.VK_RIGHT, true);
		// Key 3 sets stance 2, which poll applies along with Right.
		play.core.key(java.awt.event.KeyEvent.VK_3, true);
		play.core.poll();
		assertTrue(play.unit(0).wantRight);
		assertEquals(2, play.unit(0).stance);
		play.core.key(java.awt.event.KeyEvent.VK_RIGHT, false);
		play.core.poll();
		assertTrue(!play.unit(0).wantRight);
		// With state and nextState both 6, an X press through poll sets nextState back to 0.
		play.session.state = 6;
		play.session.nextState = 6;
		play.core.key(java.awt.event.KeyEvent.VK_X, true);
		play.core.poll();
		assertEquals(0, play.session.nextState);
	}

	@Test
	public void aMissingLevelDoesNotLoad() throws Exception {
		Play play = new Play();
		assertEquals(null, play.core.openLevel("no-such-level.txt", null));
		play.session.fileName = "no-such-level.txt";
		play.session.slot = -1;
		assertTrue(!play.session.loadLevel((byte) 1, (byte) 0));
	}
}
