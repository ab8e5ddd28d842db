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
		assertEquals(160, cloth.getBounds()[3] >> 10, 1);
		int y = cloth.getCentroid().y;
		play.frames(10);
		assertEquals(y, cloth.getCentroid().y, 2048);
	}

	@Test
	public void twoClothsDroppedOntoEachOtherDoNotPassThrough() throws Exception {
		Play play = new Play().level(Play.map(BOX, "unit 115 60 0 0\nmobile 0 100 100 30 30\n"));
		for (int i = 0; i < 100; i++) {
			play.frames(1);
			assertTrue(play.unit(0).cloth.getBounds()[1] < play.session.mobiles[0].body.getBounds()[1]);
		}
		int[] unit = play.unit(0).cloth.getBounds();
		int[] crate = play.session.mobiles[0].body.getBounds();
		assertEquals(160, crate[3] >> 10, 1);
		assertEquals(crate[1] >> 10, unit[3] >> 10, 6);
	}

	@Test
	public void aDiscLandingOnADamagingTileFiresOnTileHit() throws Exception {
		String[] rows = { "##########", "#........#", "#........#", "#........#", "#........#", "###XXX####", "##########" };
		Play play = new Play().level(Play.map(rows, "unit 270 150 0 0\ndoor 0 130 90\n")).frames(40);
		Unit2 creature = play.session.doors[0];
		assertTrue(creature.isInactive());
		assertEquals(30, play.session.counters[0]);
	}

	@Test
	public void aClothOnSpikesFiresOnTileEnteredAndLosesHealth() throws Exception {
		String[] rows = { "##########", "#........#", "#........#", "#........#", "#........#", "##^^^#####", "##########" };
		Play play = new Play().level(Play.map(rows, "unit 110 130 0 0\n")).frames(30);
		assertTrue(play.unit(0).health < 102400);
		Play safe = new Play().level(Play.map(rows, "unit 250 130 0 0\n")).frames(30);
		assertEquals(102400, safe.unit(0).health);
	}

	@Test
	public void aUnitTouchingRemainsFiresOnHitAndCollectsThem() throws Exception {
		Play play = new Play().level(Play.map(BOX, "unit 100 140 0 0\nunit 160 140 0 0\n")).frames(30);
		Unit fallen = play.unit(1);
		fallen.takeDamage(102400);
		assertTrue(fallen.isDead());
		assertEquals(16, fallen.deadBodyCount);
		for (int i = 0; i < 60 && fallen.deadBodyCount == 16; i++) {
			play.unit(0).wantRight = true;
			play.frames(1);
		}
		assertTrue(fallen.deadBodyCount < 16);
		assertFalse(play.unit(0).isDead());
	}
}
