/*
 * Runs short simulations through the Play harness, which builds a level from text rows plus a
 * spawn script, then checks physics and hazard outcomes after a set number of frames. Positions
 * and bounds are scaled by 1024, so bounds are shifted right by 10 before being compared with
 * whole units, and 4096 is a four-unit margin.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorldStepTest {
	private static final String[] BOX = { "##########", "#........#", "#........#", "#........#", "#........#", "##########" };

	@Test
	public void aUnitDroppedAboveTheFloorComesToRestOnIt() throws Exception {
		Play play = new Play().level(Play.map(BOX, "unit 100 60 0 0\n")).frames(80);
		Cloth cloth = play.unit(0).cloth;
		assertTrue((cloth.mode & 1) != 0);
		// The bottom edge, index 3 of the bounds, must settle within one unit of 160, and ten more
		// frames may move the centroid by at most 2048.
		assertEquals(160, cloth.getBounds()[3] >> 10, 1);
		int y = cloth.getCentroid().y;
		play.frames(10);
		assertEquals(y, cloth.getCentroid().y, 2048);
	}

	@Test
	public void twoClothsDroppedOntoEachOtherDoNotPassThroughAndStayWhole() throws Exception {
		Play play = new Play().level(Play.map(BOX, "unit 115 60 0 0\nmobile 0 100 100 30 30\n"));
		Mobile crate = play.session.mobiles[0];
		for (int i = 0; i < 300; i++) {
			play.frames(1);
			assertFalse(crate.body.containsPoint(play.unit(0).cloth.getCentroid()));
		}
		assertEquals(0, crate.state);
		for (int i = 0; i < crate.body.finalConstraints.length; i++)
			assertTrue(crate.body.finalConstraints[i] != null);
		int[] unit = play.unit(0).cloth.getBounds(), box = crate.body.getBounds();
		assertEquals(160, box[3] >> 10, 1);
		// Reading bounds as min x, min y, max x, max y, the unit must end above the crate's top or
		// clear of its left or right side, each with a 4096 margin.
		assertTrue(unit[3] < box[1] + 4096 || unit[2] < box[0] + 4096 || unit[0] > box[2] - 4096);
	}

	@Test
	public void aCrateFallsAsFastAsAUnit() throws Exception {
		Play play = new Play().level(Play.map(BOX, "unit 100 60 0 0\nmobile 0 200 40 28 28\n")).frames(5);
		Cloth unit = play.unit(0).cloth, crate = play.session.mobiles[0].body;
		int[] u = new int[4], c = new int[4];
		for (int i = 0; i < 4; i++) {
			u[i] = unit.getCentroid().y;
			c[i] = crate.getCentroid().y;
			// Samples land at frames 5, 6, 15 and 16, so each gain is the one-frame drop ten
			// frames later minus the first one-frame drop, and the two gains must agree within a
			// tenth.
			play.frames(i == 1 ? 9 : 1);
		}
		int unitGain = u[3] - u[2] - u[1] + u[0], crateGain = c[3] - c[2] - c[1] + c[0];
		assertEquals(unitGain, crateGain, unitGain / 10);
	}

	@Test
	public void aDiscLandingOnADamagingTileFiresOnTileHit() throws Exception {
		String[] rows = { "##########", "#........#", "#........#", "#........#", "#........#", "###XXX####", "##########" };
		Play play = new Play().level(Play.map(rows, "unit 270 150 0 0\ndoor 0 130 90\n")).frames(40);
		Entity creature = play.session.doors[0];
		assertTrue(creature.isInactive());
		assertEquals(30, play.session.counters[0]);
	}

	@Test
	public void aClothOnSpikesFiresOnTileEnteredAndLosesHealth() throws Exception {
		String[] rows = { "##########", "#........#", "#........#", "#........#", "#........#", "##^^^#####", "##########" };
		Play play = new Play().level(Play.map(rows, "unit 110 130 0 0\n")).frames(30);
		assertTrue(play.unit(0).health < 102400);
		Play safe = new Play().level(Play.map(rows, "unit 250 130 0 0\n")).frames(30);
		// Only the unit spawned over the ^ tiles loses any of its 102400 starting health.
		assertEquals(102400, safe.unit(0).health);
	}

	@Test
	public void aUnitTouchingRemainsFiresOnHitAndCollectsThem() throws Exception {
		Play play = new Play().level(Play.map(BOX, "unit 100 140 0 0\nunit 160 140 0 0\n")).frames(30);
		Unit fallen = play.unit(1);
		fallen.takeDamage(102400);
		assertTrue(fallen.isDead());
		assertEquals(16, fallen.deadBodyCount);
		// The loop stops as soon as the count drops below 16, and gives up after 60 frames of
		// walking right.
		for (int i = 0; i < 60 && fallen.deadBodyCount == 16; i++) {
			play.unit(0).wantRight = true;
			play.frames(1);
		}
		assertTrue(fallen.deadBodyCount < 16);
		assertFalse(play.unit(0).isDead());
	}
}
