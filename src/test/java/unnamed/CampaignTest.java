/*
 * Plays whole levels through Play to check the session state, slot and menu screen after the goal
 * tile is reached or Escape is pressed, and what the "save" and "achi" records hold afterwards.
 * toGoal() and finish() drive a level to its end. achi() and writeAchi() read and write the achi
 * record as three ints followed by one byte, and readFirstInt gives -1 where the tests expect no
 * save.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import org.junit.Test;

public class CampaignTest {
	/** Puts the active unit on the level's goal tile and runs frames until the state machine moves on. */
	private static void finish(Play play) {
		GameSession s = play.session;
		toGoal(play);
		// Up to 60 frames for the session to reach state 4, which must happen. Then up to 100 more
		// while it stays in state 4, 5, 8 or 2, so the caller sees the state it settles in.
		for (int i = 0; i < 60 && s.state != 4; i++)
			play.core.frame();
		assertEquals(4, s.state);
		for (int i = 0; i < 100 && (s.state == 4 || s.state == 5 || s.state == 8 || s.state == 2); i++)
			play.core.frame();
	}

	private static void toGoal(Play play) {
		GameSession s = play.session;
		int gx = -1, gy = -1;
		for (int x = 0; x < s.mapWidth; x++)
			for (int y = 0; y < s.mapHeight; y++)
				if (s.terrainFlags[1][x][y] == 13) {
					gx = x;
					gy = y;
				}
		// Shifting by 15 turns a tile index into world units, and 16384 is half of 1 << 15, so the
		// unit is placed at the tile's middle.
		Play.place(play.unit(0).cloth, (gx << 15) + 16384, (gy << 15) + 16384);
	}

	private static int[] achi(Play play) throws Exception {
		play.core.openRead("achi");
		// Three ints, then one byte through read(), the same layout writeAchi writes.
		int[] v = { play.core.in.readInt(), play.core.in.readInt(), play.core.in.readInt(), play.core.in.read() };
		play.core.closeRecord(false);
		return v;
	}

	private static void writeAchi(Play play, int single, int multi, int flags, int tail) throws Exception {
		play.core.openWrite("achi");
		play.core.out.writeInt(single);
		play.core.out.writeInt(multi);
		play.core.out.writeInt(flags);
		play.core.out.write(tail);
		play.core.closeRecord(true);
	}

	@Test
	public void reachingTheGoalSavesTheNextSlotKeepsABestAndLoadsIt() throws Exception {
		Play play = new Play();
		// A first field of 0 beside 5, 7 and 42 lets the asserts show that the first field changes
		// while the other three are kept.
		writeAchi(play, 0, 5, 7, 42);
		play.slot(3).frames(20);
		finish(play);
		assertEquals(4, play.session.slot);
		assertEquals(0, play.session.state);
		// Finishing slot 3 leaves slot 4 in the save record, and 4 also becomes the first achi
		// field.
		assertEquals(4, play.core.readFirstInt("save"));
		int[] a = achi(play);
		assertEquals(4, a[0]);
		assertEquals(5, a[1]);
		assertEquals(7, a[2]);
		assertEquals(42, a[3]);

		// A record of the three ints alone, with no tail, takes the new best too.
		Play bare = new Play();
		bare.core.openWrite("achi");
		bare.core.out.writeInt(0);
		bare.core.out.writeInt(5);
		bare.core.out.writeInt(7);
		bare.core.closeRecord(true);
		bare.slot(3).frames(20);
		finish(bare);
		assertEquals(4, achi(bare)[0]);
	}

	@Test
	public void theStartMakesARecordOfBestsThatTheFirstBestIsWrittenTo() throws Exception {
		Play play = new Play();
		// The only record is a save naming slot 3. After start() and finishing, an achi record
		// exists with 4 as its first field.
		play.core.openWrite("save");
		play.core.out.writeInt(3);
		play.core.closeRecord(true);
		play.core.start();
		finish(play);
		assertEquals(4, achi(play)[0]);
	}

	@Test
	public void escapeEndsTheLevelBehindTheList() throws Exception {
		Play play = new Play().slot(3).frames(20);
		toGoal(play);
		// Escape is pressed with the unit already on the goal tile, yet 100 frames later the
		// screen is 4, the slot is still 3, the state is not 0 and no save record is read.
		play.core.key(KeyEvent.VK_ESCAPE, true);
		for (int i = 0; i < 100; i++)
			play.core.frame();
		assertEquals(4, play.core.menu.screen);
		assertEquals(3, play.session.slot);
		assertTrue(play.session.state != 0);
		assertEquals(-1, play.core.readFirstInt("save"));
	}

	@Test
	public void theLastSlotEndsTheCampaign() throws Exception {
		Play play = new Play();
		// With achi fields all 0, finishing slot 35 switches screenMode to 1, shows screen 31 and
		// leaves no save. With 40 in the second field, the second run ends on screen 26 instead.
		writeAchi(play, 0, 0, 0, 0);
		play.core.openWrite("save");
		play.core.out.writeInt(35);
		play.core.closeRecord(true);
		play.slot(35).frames(20);
		finish(play);
		assertEquals(1, play.core.screenMode);
		assertEquals(31, play.core.menu.screen);
		assertEquals(-1, play.core.readFirstInt("save"));

		Play done = new Play();
		writeAchi(done, 0, 40, 0, 0);
		done.slot(35).frames(20);
		finish(done);
		assertEquals(26, done.core.menu.screen);
	}

	@Test
	public void theLevelListStartsTheChosenSlotAndComesBackAfterIt() throws Exception {
		Play play = new Play();
		play.core.screenMode = 1;
		play.core.menu.setScreen((byte) 4);
		// Two Downs and then Enter on list screen 4 start slot 3 in screenMode 0.
		play.core.key(KeyEvent.VK_DOWN, true);
		play.core.frame();
		play.core.key(KeyEvent.VK_DOWN, true);
		play.core.frame();
		play.core.key(KeyEvent.VK_ENTER, true);
		play.core.frame();
		assertEquals(3, play.session.slot);
		assertEquals(0, play.core.screenMode);
		assertEquals(0, play.session.state);
		finish(play);
		assertEquals(1, play.core.screenMode);
		assertEquals(4, play.core.menu.screen);
		// After finishing, the list comes back at screen 4 with selection 2, and no save record is
		// written.
		assertEquals(2, play.core.menu.selection);
		assertEquals(-1, play.core.readFirstInt("save"));

		// A level built from a text map ends on screen 61 rather than the list, and X then returns
		// to screen 4.
		Play custom = new Play().level(Play.map(new String[] { "######", "#..G.#", "######" }, "unit 50 40 0 0\n"));
		finish(custom);
		assertEquals(61, custom.core.menu.screen);
		custom.core.key(KeyEvent.VK_X, true);
		custom.core.frame();
		assertEquals(4, custom.core.menu.screen);
	}

	@Test
	public void everySlotLoadsAndRunsItsScript() throws Exception {
		Play play = new Play();
		// One Play loads each slot in turn over the last. Fifty agent updates and a repaint must
		// run without throwing, and each slot must give at least one unit.
		for (int slot = 0; slot < SaveSlots.levelFiles.length; slot++) {
			play.slot(slot);
			for (int i = 0; i < 50; i++)
				play.session.agent.update();
			play.core.view.repaint();
			assertTrue("slot " + slot, play.session.units.length > 0);
		}
	}
}
