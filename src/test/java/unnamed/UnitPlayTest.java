/*
 * Plays units on small text levels and checks their behaviour frame by frame: walking, jumping,
 * stances, pickups and dialogs, water and hazards, damage and revival, shoves and breakable tiles.
 * on builds a level from map rows and object lines, then runs 40 frames before the test acts. hold
 * presses a key, steps the given number of frames, releases the key and steps once more so the
 * release is read. Positions are fixed point with 10 fraction bits, so x returns the centroid in
 * pixels. core.frame is used where key presses must take effect, and Play.frames where the unit's
 * want flags are set directly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import org.junit.Test;

public class UnitPlayTest {
	/**
	 * A closed box 20 tiles wide, with every inner tile open.
	 */
	private static final String[] FLOOR = { "####################", "#..................#", "#..................#", "#..................#",
			"#..................#", "#..................#", "####################" };

	private static Play on(String[] rows, String objects) throws Exception {
		return new Play().level(Play.map(rows, objects)).frames(40);
	}

	private static void hold(Play play, int key, int frames) {
		play.core.key(key, true);
		for (int i = 0; i < frames; i++)
			play.core.frame();
		play.core.key(key, false);
		play.core.frame();
	}

	private static int x(Unit unit) {
		return unit.cloth.getCentroid().x >> 10;
	}

	@Test
	public void theKeysWalkJumpAndRollTheUnit() throws Exception {
		Play play = on(FLOOR, "unit 300 170 0 0\n");
		Unit unit = play.unit(0);
		int start = x(unit);
		// Offset of particle 0 from the centroid, kept to measure how far the outline turns.
		Vec2 mark = unit.cloth.particles[0].position.difference(unit.cloth.getCentroid());
		hold(play, KeyEvent.VK_RIGHT, 30);
		// 30 frames of Right must carry the centroid more than 30 px.
		assertTrue(x(unit) > start + 30);
		// Rolling right turns the outline clockwise.
		assertTrue(MathUtil.normalizeAngle(unit.cloth.particles[0].position.difference(unit.cloth.getCentroid()).angle() - mark.angle()) > 0);
		// 90 idle frames pass before the Left run.
		play.frames(90);
		int right = x(unit);
		hold(play, KeyEvent.VK_LEFT, 30);
		assertTrue(x(unit) < right - 30);
		play.frames(30);
		// On the ground the jump winds up first (mode bit 2), then leaves the floor.
		assertTrue((unit.cloth.mode & 2) != 0);
		// getBounds()[3] is the bottom edge. On the first Up frame it may rise at most 1 px
		// (1024).
		int floor = unit.cloth.getBounds()[3];
		play.core.key(KeyEvent.VK_UP, true);
		play.core.frame();
		assertTrue(unit.cloth.getBounds()[3] >= floor - 1024);
		// Keeps the highest point the bottom reaches over 20 frames, which must be more than 8 px
		// above the floor.
		int top = Integer.MAX_VALUE;
		for (int i = 0; i < 20; i++) {
			play.core.frame();
			top = Math.min(top, unit.cloth.getBounds()[3]);
		}
		play.core.key(KeyEvent.VK_UP, false);
		assertTrue(floor - top > 8 << 10);
		// Holding the key does not jump again: a fresh press is needed.
		play.core.key(KeyEvent.VK_UP, true);
		play.frames(40);
		for (int i = 0; i < 30; i++)
			play.core.frame();
		// Even with Up held through 70 frames, the bottom stays within 2 px of the floor.
		assertTrue(unit.cloth.getBounds()[3] >= floor - 2048);
	}

	@Test
	public void stanceOneSlidesAndStanceTwoSticksToWallsUntilLeft() throws Exception {
		Play play = on(FLOOR, "unit 560 170 0 0\n");
		Unit unit = play.unit(0);
		// Key 2 makes cloth.unit 0, and key 3 makes it 1024.
		hold(play, KeyEvent.VK_2, 1);
		assertEquals(0, unit.cloth.unit);
		hold(play, KeyEvent.VK_3, 1);
		assertEquals(1024, unit.cloth.unit);
		// Starting at x 560, near the right wall at x 608, the unit is held into the wall until it
		// buffers a spring with an anchor.
		play.core.key(KeyEvent.VK_RIGHT, true);
		play.frames(1);
		for (int i = 0; i < 30; i++)
			play.core.frame();
		assertTrue(unit.cloth.bufferCount > 0);
		assertTrue(unit.cloth.springBuffer[0].anchor != null);
		play.core.key(KeyEvent.VK_RIGHT, false);
		play.core.frame();
		// After the release it still holds on, with bit 2 of blockedFlags set, until key 1 clears
		// every buffered spring.
		assertTrue((unit.blockedFlags & 2) != 0);
		hold(play, KeyEvent.VK_1, 1);
		assertEquals(0, unit.cloth.bufferCount);
	}

	@Test
	public void pickupsHealScoreReachTheGoalOpenTheDialogAndFindSecrets() throws Exception {
		String[] rows = { "####################", "#..................#", "#..................#", "#..................#",
				"#..................#", "#H...$..D..S....G.#", "####################" };
		// On row 5 the tiles are H at column 1, $ at 5, D at 8, S at 11 and G at 16, and the unit
		// starts over column 1 at x 48.
		Play play = new Play().level(Play.map(rows, "unit 48 170 0 0\nsecret 11 5 19 3\nmark 6 5 9\n"));
		GameSession s = play.session;
		Unit unit = play.unit(0);
		// 5000 below full health, and H restores it to 102400 and opens its cell (1, 5).
		unit.health = 102400 - 5000;
		play.frames(40);
		assertEquals(102400, unit.health);
		assertEquals(-1, s.terrainFlags[1][1][5]);
		// Rolls right until counter 0 changes, and the coin adds 10.
		for (int i = 0; i < 200 && s.counters[0] == 0; i++) {
			unit.wantRight = true;
			play.frames(1);
		}
		assertEquals(10, s.counters[0]);
		// The coin shows a burst, and the mark past it a message; both go after a while.
		assertEquals(4, ((int[]) s.agent.effects.elementAt(0))[3]);
		// Rolled onto with Right held, the dialog stays through the key's repeats; a fresh press closes it.
		for (int i = 0; i < 200 && s.state != 6; i++) {
			play.core.key(KeyEvent.VK_RIGHT, true);
			play.core.frame();
		}
		// Five more frames with Right held still leave the state at 6.
		for (int i = 0; i < 5; i++) {
			play.core.key(KeyEvent.VK_RIGHT, true);
			play.core.frame();
		}
		assertEquals(6, s.state);
		assertTrue(s.agent.effects.isEmpty() && s.agent.message != null);
		play.core.key(KeyEvent.VK_RIGHT, false);
		// A fresh X press and its release bring the state back to 0.
		play.core.key(KeyEvent.VK_X, true);
		play.core.frame();
		play.core.key(KeyEvent.VK_X, false);
		play.core.frame();
		assertEquals(0, s.state);
		// Rolling on reaches S, after which cooldowns[0] is 1 and tile (19, 3) is open.
		for (int i = 0; i < 200 && s.cooldowns[0] == 0; i++) {
			unit.wantRight = true;
			play.frames(1);
		}
		assertEquals(1, s.cooldowns[0]);
		assertEquals(-1, s.tileTypes[19][3]);
		// Up to 300 more frames to reach G, where the message has gone.
		for (int i = 0; i < 300 && !unit.atGoal; i++) {
			unit.wantRight = true;
			play.frames(1);
		}
		assertTrue(unit.atGoal && s.agent.message == null);
	}

	@Test
	public void waterLiftsAndSplashesHurtingWaterAndBlocksHurtAndACrushedBodyDies() throws Exception {
		String[] rows = { "####################", "#..................#", "#..................#", "#..................#",
				"#~~~~~~~.......%%..#", "#~~~~~~~.......%%..#", "#~~~~~~~..X.....####", "####################" };
		Play play = new Play().level(Play.map(rows, "unit 100 40 0 0\nunit 500 40 0 0\n"));
		boolean splashed = false;
		for (int i = 0; i < 60; i++) {
			play.frames(1);
			for (int k = 0; k < play.session.agent.effects.size(); k++) {
				int[] e = (int[]) play.session.agent.effects.elementAt(k);
				// A splash is an effect with e[0] equal to 0 and e[3] equal to 2, and one must
				// appear during the drop.
				splashed |= e[0] == 0 && e[3] == 2;
			}
		}
		assertTrue(splashed);
		play.frames(60);
		Unit floater = play.unit(0);
		assertTrue(floater.inWater);
		// Floating: the body stays clear of the pool's floor (y 224).
		assertTrue(floater.cloth.getBounds()[3] >> 10 < 214);
		assertTrue(play.unit(1).health < 102400);

		// At x 336 the unit lies over the X tile in column 10 (x 320 to 352), and it loses health
		// there.
		Play block = on(rows, "unit 336 170 0 0\n");
		assertTrue(block.unit(0).health < 102400);

		Play crushed = on(FLOOR, "unit 300 170 0 0\n");
		Unit unit = crushed.unit(0);
		Vec2 c = new Vec2(unit.cloth.getCentroid());
		// Every particle is pulled to a third of its distance from the centroid, and one tick
		// later the body is dead.
		for (int i = 0; i < unit.cloth.particles.length; i++) {
			Vec2 p = unit.cloth.particles[i].position;
			p.set(c.x + (p.x - c.x) / 3, c.y + (p.y - c.y) / 3);
		}
		crushed.frames(1);
		assertTrue(unit.isDead());
	}

	@Test
	public void damageFlashesThrowsDebrisKillsAndAPartnerBringsTheFallenBack() throws Exception {
		Play play = on(FLOOR, "unit 100 170 0 0\nunit 160 170 0 0\n");
		Unit fallen = play.unit(1);
		// A small hit sets timer 2 and throws locked debris bodies.
		fallen.takeDamage(1024);
		assertEquals(2, fallen.timer);
		assertTrue(fallen.bodyCount > 0);
		assertTrue(fallen.bodies[0].locked);
		fallen.takeDamage(102400);
		assertTrue(fallen.isDead());
		int remains = 0;
		// Death leaves 16 bodies of kind 6 in the physics world.
		for (int i = 0; i < play.session.physics.bodyCount; i++)
			if (play.session.physics.bodies[i].kind == 6)
				remains++;
		assertEquals(16, remains);
		// Unit 0 rolls right into the fallen unit, jumping every 10 frames, until the dead bodies
		// are gone. The fallen unit then returns in state 2 with 102400 >> 2 = 25600 health, and
		// is in state 0 again 12 frames later.
		for (int i = 0; i < 90 && fallen.deadBodyCount > 0; i++) {
			play.unit(0).wantRight = true;
			play.unit(0).wantJump = i % 10 == 0;
			play.frames(1);
		}
		assertEquals(0, fallen.deadBodyCount);
		assertEquals(2, fallen.state);
		assertEquals(102400 >> 2, fallen.health);
		play.frames(12);
		assertEquals(0, fallen.state);

		// Under a low ceiling the fallen unit comes back in an open cell beside its partner.
		Play low = on(new String[] { "##########", "#........#", "#........#", "#####....#", "#........#", "##########" }, "unit 200 140 0 0\nunit 100 140 0 0\n");
		Unit below = low.unit(1);
		below.takeDamage(102400);
		for (int i = 0; i < 200 && below.deadBodyCount > 0; i++) {
			low.unit(0).wantLeft = true;
			low.frames(1);
		}
		Vec2 back = below.cloth.getCentroid();
		// back.x >> 15 and back.y >> 15 give the cell the unit came back in, which must be open
		// (-1).
		assertEquals(-1, low.session.tileTypes[back.x >> 15][back.y >> 15]);

		// With no partner, state is 0 and health is full again 102 frames after the death.
		Play alone = on(FLOOR, "unit 100 170 0 0\n");
		alone.unit(0).takeDamage(102400);
		alone.frames(102);
		assertEquals(0, alone.session.state);
		assertEquals(102400, alone.unit(0).health);
	}

	@Test
	public void touchingUnitsCanShoveEachOther() throws Exception {
		// The two units start 32 px apart.
		Play play = on(FLOOR, "unit 200 170 0 0\nunit 232 170 0 0\n");
		Unit pusher = play.unit(0), other = play.unit(1);
		for (int i = 0; i < 20; i++) {
			pusher.wantRight = true;
			play.frames(1);
		}
		pusher.wantRight = false;
		play.frames(20);
		int gap = x(other) - x(pusher);
		// After the X press the gap between the units must grow by more than 8 px within 10
		// frames.
		play.core.key(KeyEvent.VK_X, true);
		play.core.frame();
		play.core.key(KeyEvent.VK_X, false);
		assertEquals(0, pusher.attackTimer);
		play.frames(10);
		assertTrue(x(other) - x(pusher) > gap + 8);
	}

	@Test
	public void aBreakableTileBreaksUnderAFastFallOrAnAttack() throws Exception {
		String[] rows = { "####################", "#..................#", "#..................#", "#..................#",
				"#..................#", "#..................#", "#..................#", "#..................#",
				"#..................#", "####BBB########B####", "####################" };
		// Row 9 has B tiles in columns 4 to 6 and in column 15. Unit 0 falls from y 40 over column
		// 5, and unit 1 rests over column 15.
		Play play = new Play().level(Play.map(rows, "unit 176 40 0 0\nunit 496 250 0 0\n")).frames(60);
		assertEquals(-1, play.session.terrainFlags[1][5][9]);
		assertEquals(-1, play.session.tileTypes[5][9]);
		// The ground under the opened cell holds the unit up.
		assertEquals(320, play.unit(0).cloth.getBounds()[3] >> 10, 2);
		// Cell (15, 9) keeps flag 14 until unit 1 attacks for two frames, which opens it.
		assertEquals(14, play.session.terrainFlags[1][15][9]);
		Unit still = play.unit(1);
		still.attacking = true;
		play.frames(2);
		still.attacking = false;
		play.frames(10);
		assertEquals(-1, play.session.terrainFlags[1][15][9]);
	}
}
