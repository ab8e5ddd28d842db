/*
 * Builds levels from text maps and object scripts to check creatures, spawners, bosses, crates,
 * beams and triggers in a running session. Map rows use '#' for wall, '.' for open space and '~'
 * for water. Script lines place unit, door, mobile, beam and trigger entries. Creatures are read
 * back from session.doors, crates from session.mobiles and beams from session.beams, after frames
 * run through Play or the core with keys held.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import game.engine.core.Device;
import java.awt.event.KeyEvent;
import org.junit.Test;

public class EnemyTest {
	/**
	 * Thirty columns by seven rows: a wall ring around open rows 1 to 5, whose floor starts at y
	 * 192 with tiles 32 units high after the shift by 10.
	 */
	private static final String[] FLOOR = { "##############################", "#............................#", "#............................#",
			"#............................#", "#............................#", "#............................#", "##############################" };

	private static Play on(String[] rows, String objects) throws Exception {
		return new Play().level(Play.map(rows, objects));
	}

	/**
	 * Positions are kept shifted left by 10, as the 20 << 10 step below shows, so this reads the x
	 * in whole units.
	 */
	private static int x(Contact c) {
		return c.particle.position.x >> 10;
	}

	@Test
	public void creaturesTargetTheNearestUnitChaseItAndHitIt() throws Exception {
		// Two units and two door entries. The one at 420 is nearer the unit at 300, while the unit
		// at 800 should be left alone.
		Play play = on(FLOOR, "unit 300 170 0 0\nunit 800 170 0 0\ndoor 0 420 180\ndoor 1 480 170\n").frames(10);
		Entity crawler = play.session.doors[0], tailed = play.session.doors[1];
		int start = x(crawler.body);
		play.frames(60);
		// After 60 frames the crawler faces left, toward the unit at 300, and has moved more than
		// 20 units.
		assertFalse(crawler.facingRight);
		assertTrue(x(crawler.body) < start - 20);
		// The second creature's tail has risen above its body.
		assertTrue(tailed.tail.particle.position.y < tailed.body.particle.position.y);
		// Frames run one at a time, up to 150, until unit 0 drops below full health, 102400. Unit
		// 1 is never hit.
		for (int i = 0; i < 150 && play.unit(0).health == 102400; i++)
			play.frames(1);
		assertTrue(play.unit(0).health < 102400);
		assertEquals(102400, play.unit(1).health);

		// With no unit in reach, a creature away from home turns to walk back.
		Play alone = on(FLOOR, "unit 60 170 0 0\ndoor 0 700 180\n").frames(10);
		Entity idle = alone.session.doors[0];
		// Position and correction move together, so the creature sits 20 units further from home
		// before the next frames.
		idle.body.particle.position.x += 20 << 10;
		idle.body.particle.correction.x = idle.body.particle.position.x;
		alone.frames(5);
		assertEquals(3, idle.state);
	}

	@Test
	public void aSpawnerFillsFreeSlotsWithShortLivedCrawlers() throws Exception {
		// "door free" adds an empty entry for the spawner at 600 to fill.
		Play play = on(FLOOR, "unit 300 170 0 0\ndoor 2 600 170\ndoor free\n");
		Entity slot = play.session.doors[1];
		// The empty entry waits in state 2 until the spawner fills it with a kind-0 crawler whose
		// timer is about 60. Within 70 more frames it is inactive again.
		assertEquals(2, slot.state);
		for (int i = 0; i < 100 && slot.state == 2; i++)
			play.frames(1);
		assertEquals(0, slot.kind);
		assertFalse(slot.isInactive());
		assertEquals(60, slot.timer, 2);
		play.frames(70);
		assertTrue(slot.isInactive());

		// In slot 67 a spawner with no unit in reach still lets every frame step the world.
		assertEquals(fallOf(-1), fallOf(67));
	}

	/**
	 * A wide level with the unit far from the spawner at 1200, run under the given slot number. It
	 * returns the unit's centroid y after 25 frames, so equal results show the unit fell the same
	 * way in both slots.
	 */
	private static int fallOf(int slot) throws Exception {
		String wide = "#......................................#";
		Play play = on(new String[] { "########################################", wide, wide, wide, wide, wide,
				"########################################" }, "unit 60 40 0 0\ndoor 2 1200 170\ndoor free\n");
		play.session.slot = slot;
		return play.frames(25).unit(0).cloth.getCentroid().y;
	}

	@Test
	public void creaturesDieByAttackByACrateAndByBeingPushedFromHome() throws Exception {
		Play attack = on(FLOOR, "unit 300 170 0 0\ndoor 0 340 180\n").frames(15);
		Entity victim = attack.session.doors[0];
		// Holding X and Right next to the creature at 340 kills it within 30 frames and puts 30 in
		// counters[0]. Within 40 more frames its entry returns to state 2.
		attack.core.key(KeyEvent.VK_X, true);
		attack.core.key(KeyEvent.VK_RIGHT, true);
		for (int i = 0; i < 30 && !victim.isInactive(); i++)
			attack.core.frame();
		attack.core.key(KeyEvent.VK_X, false);
		attack.core.key(KeyEvent.VK_RIGHT, false);
		assertTrue(victim.isInactive());
		assertEquals(30, attack.session.counters[0]);
		for (int i = 0; i < 40 && victim.state != 2; i++)
			attack.frames(1);
		assertEquals(2, victim.state);

		// The mobile dropped from y 20 at x 586 lands on the creature at 600, kills it and also
		// puts 30 in counters[0].
		Play crate = on(FLOOR, "unit 400 170 0 0\ndoor 0 600 180\nmobile 0 586 20 28 28\n").frames(40);
		assertTrue(crate.session.doors[0].isInactive());
		assertEquals(30, crate.session.counters[0]);

		// The unit is set to push right before every frame, up to 60, until the creature at 660
		// goes inactive.
		Play pushed = on(FLOOR, "unit 620 170 0 0\ndoor 0 660 130\n");
		Entity lifted = pushed.session.doors[0];
		for (int i = 0; i < 60 && !lifted.isInactive(); i++) {
			pushed.unit(0).wantRight = true;
			pushed.frames(1);
		}
		assertTrue(lifted.isInactive());
	}

	@Test
	public void bossesFightOnScreenAndColumnsGrowAndHurt() throws Exception {
		// After 60 frames the boss at 360 has put the agent in phase 1, and one of the two free
		// entries has become kind 6.
		Play play = on(FLOOR, "unit 300 170 0 0\ndoor 5 360 150\ndoor free\ndoor free\n");
		play.frames(60);
		assertEquals(1, play.session.agent.phase);
		Entity column = null;
		for (int i = 1; i < 3; i++)
			if (play.session.doors[i].kind == 6)
				column = play.session.doors[i];
		assertTrue(column != null);
		// The column's velocity has magnitude 1 or 2, and its body progress lies above 0 and at
		// most that magnitude × 32.
		int length = Math.abs(column.velocity);
		assertTrue(length == 1 || length == 2);
		assertTrue(column.body.progress > 0);
		assertTrue(column.body.progress <= length * 32);

		// A column standing on the floor stays put when the unit rolls into it, and the world goes on.
		Play standing = on(FLOOR, "unit 120 170 0 0\ndoor 6 200 200\n");
		standing.core.key(KeyEvent.VK_RIGHT, true);
		for (int i = 0; i < 40; i++)
			standing.core.frame();
		Vec2 rolled = standing.unit(0).cloth.getCentroid();
		for (int i = 0; i < 20; i++)
			standing.core.frame();
		assertTrue(standing.unit(0).cloth.getCentroid().x != rolled.x);
		assertEquals(187, standing.session.doors[0].body.particle.position.y >> 10);

		// Within 200 frames the flying boss at 420 moves more than 50 units left and hurts the
		// unit.
		Play flyer = on(FLOOR, "unit 200 170 0 0\ndoor 4 420 100\n").frames(10);
		Entity boss = flyer.session.doors[0];
		int start = x(boss.body);
		for (int i = 0; i < 200 && flyer.unit(0).health == 102400; i++)
			flyer.frames(1);
		assertTrue(x(boss.body) < start - 50);
		assertTrue(flyer.unit(0).health < 102400);
	}

	@Test
	public void theFlyingBossOfSlot20EndsOverATrapMark() throws Exception {
		// The unit is placed at (704, 300) in whole units. Up to 600 frames run until nextState is
		// 4, and the agent must then be in phase 6.
		Play play = new Play().slot(20);
		Play.place(play.unit(0).cloth, 704 << 10, 300 << 10);
		for (int i = 0; i < 600 && play.session.nextState != 4; i++)
			play.frames(1);
		assertEquals(6, play.session.agent.phase);
		assertEquals(4, play.session.nextState);
	}

	@Test
	public void creaturesFloatInWater() throws Exception {
		String[] rows = { "##############################", "#............................#", "#............................#",
				"#.........~~~~~~~~~~.........#", "#.........~~~~~~~~~~.........#", "#.........~~~~~~~~~~.........#", "##############################" };
		// The water rows 3 to 5 span y 96 to 191. After 120 frames the creature is flagged inWater
		// and sits above 165, off the floor at 192.
		Play play = on(rows, "unit 60 170 0 0\ndoor 0 480 150\n").frames(120);
		Entity swimmer = play.session.doors[0];
		assertTrue(swimmer.inWater);
		assertTrue((swimmer.body.particle.position.y >> 10) < 165);
	}

	@Test
	public void cratesRestAndAShoveBreaksOne() throws Exception {
		Play play = on(FLOOR, "unit 300 170 0 0\nmobile 0 334 100 28 28\n").frames(60);
		Mobile crate = play.session.mobiles[0];
		// The crate's bottom comes to rest within one unit of 192, the floor's top, and its state
		// is 0.
		assertEquals(192, crate.body.getBounds()[3] >> 10, 1);
		assertEquals(0, crate.state);
		// Key 3, then Right for 20 frames, then X breaks the crate within 10 frames: it reaches
		// state 2 and the physics polygon count drops to 1.
		play.core.key(KeyEvent.VK_3, true);
		play.core.key(KeyEvent.VK_RIGHT, true);
		for (int i = 0; i < 20; i++)
			play.core.frame();
		play.core.key(KeyEvent.VK_RIGHT, false);
		play.core.key(KeyEvent.VK_X, true);
		for (int i = 0; i < 10 && crate.state == 0; i++)
			play.core.frame();
		assertEquals(2, crate.state);
		assertEquals(0, play.session.physics.polygonCount - 1);
	}

	@Test
	public void beamsCarryWhatRestsOnThemAndTriggersWorkThem() throws Exception {
		// The unit and crate start above the beam, whose top is at 120. After 40 more frames the
		// beam has moved more than 60 units, and both bodies have moved with it within 4 units,
		// their bottoms still within 2 of 120.
		Play play = on(FLOOR, "unit 440 90 0 0\nbeam 380 120 140 12 160 0 2\nmobile 0 480 94 24 24\n").frames(30);
		Beam beam = play.session.beams[0];
		Mobile crate = play.session.mobiles[0];
		Cloth unit = play.unit(0).cloth;
		int beamX = beam.shape.position.x >> 10, crateX = crate.body.getCentroid().x >> 10, unitX = unit.getCentroid().x >> 10;
		play.frames(40);
		int moved = (beam.shape.position.x >> 10) - beamX;
		assertTrue(moved > 60);
		assertEquals(crateX + moved, crate.body.getCentroid().x >> 10, 4);
		assertEquals(unitX + moved, unit.getCentroid().x >> 10, 4);
		assertEquals(120, crate.body.getBounds()[3] >> 10, 2);
		assertEquals(120, unit.getBounds()[3] >> 10, 2);

		// Reset so that the sound check below can only pass on a sound played in this level.
		Device.lastSound = -1;
		// The lift starts disabled. After 40 frames with the unit at x 112, the trigger is active,
		// the lift is enabled, sound 5 has played, and the lift has risen above y 115.
		Play lever = on(FLOOR, "unit 112 170 0 0\nbeam 400 120 64 12 0 -60 2\ntrigger 3 6 0\n").frames(5);
		Beam lift = lever.session.beams[0];
		assertFalse(lift.enabled);
		lever.frames(40);
		assertTrue(lever.session.triggers[0].activated);
		assertTrue(lift.enabled);
		assertEquals(5, Device.lastSound);
		assertTrue((lift.shape.position.y >> 10) < 115);
	}
}
