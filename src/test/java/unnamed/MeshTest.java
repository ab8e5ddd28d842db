/*
 * Tests Mesh's spatial grids and collision helpers on small hand-built cloths, discs and
 * polylines. The helpers build a Mesh with empty pending lists, a four-particle square cloth, a
 * one-particle Contact, and a query box in one cell. found strips the count from the front of the
 * id list that BitGrid.findBlocked returns. Coordinates are fixed point with CELL as one grid
 * cell, so x >> 15 gives a cell index. The tests cover the flush in init, the bookkeeping of swap
 * removal, the building of hit lists, and the geometric pushes with their expected half-way
 * splits.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.Test;

public class MeshTest {
	/**
	 * Side of one grid cell, 1 << 15, so shifting a coordinate right by 15 gives its cell index.
	 */
	private static final int CELL = 1 << 15;

	private static Mesh mesh(int cells) {
		Mesh mesh = new Mesh();
		// init flushes the pending lists and sets them to null, so empty lists are given here
		// before it runs.
		mesh.pendingPolygons = new Vector();
		mesh.pendingLinks = new Vector();
		mesh.pendingBodies = new Vector();
		mesh.init(new byte[cells][cells], new byte[cells][cells], new Vec2[1][], new boolean[1], 8, 4, 8);
		return mesh;
	}

	private static Cloth square(int x, int y, int size) {
		Cloth cloth = new Cloth(0, false, true, false, false);
		cloth.addParticles(new Vec2[] { new Vec2(x, y), new Vec2(x + size, y), new Vec2(x + size, y + size), new Vec2(x, y + size) }, 1024);
		cloth.build();
		return cloth;
	}

	private static Contact disc(int x, int y) {
		return new Contact(new Particle(new Vec2(x, y), 1024), 1024);
	}

	private static int[] found(BitGrid grid, int[] box) {
		// The result holds the match count in r[0], followed by that many ids.
		int[] r = grid.findBlocked(-1, 1, box);
		int[] ids = new int[r[0]];
		System.arraycopy(r, 1, ids, 0, ids.length);
		return ids;
	}

	private static int[] cell(int x, int y) {
		// A 100 by 100 box at the top left corner of cell (x, y), so only entries covering that
		// corner are found.
		return new int[] { x * CELL, y * CELL, x * CELL + 100, y * CELL + 100 };
	}

	@Test
	public void initFlushesPendingClothsShapesAndDiscsIntoTheGrids() {
		Mesh mesh = new Mesh();
		mesh.pendingPolygons = new Vector();
		mesh.pendingLinks = new Vector();
		mesh.pendingBodies = new Vector();
		Cloth cloth = square(CELL + 10, 10, 1000);
		Collider shape = new Collider(mesh, new Vec2[] { new Vec2(0, 0), new Vec2(100, 100) }, new Vec2(2 * CELL + 5, 5));
		Contact body = disc(3 * CELL + 5000, 5000);
		mesh.addPolygon(cloth);
		mesh.addLink(shape);
		mesh.addBody(body);
		// Before init the adds only queue, so the live count is still 0.
		assertEquals(0, mesh.polygonCount);
		mesh.init(new byte[4][4], new byte[4][4], new Vec2[1][], new boolean[1], 4, 4, 4);
		assertSame(cloth, mesh.polygons[0]);
		assertSame(shape, mesh.links[0]);
		assertSame(body, mesh.bodies[0]);
		// Each object is found in the cell that holds its position: the cloth in (1, 0), the
		// collider in (2, 0) and the disc in (3, 0), while the body grid has nothing in (1, 0).
		assertArrayEquals(new int[] { 0 }, found(mesh.polygonIndex, cell(1, 0)));
		assertArrayEquals(new int[] { 0 }, found(mesh.linkIndex, cell(2, 0)));
		assertArrayEquals(new int[] { 0 }, found(mesh.bodyIndex, cell(3, 0)));
		assertArrayEquals(new int[0], found(mesh.bodyIndex, cell(1, 0)));
		assertNull(mesh.pendingPolygons);
	}

	@Test
	public void swapRemovalsKeepSlotsGridsAndHitListsInStep() {
		Mesh mesh = mesh(4);
		Cloth a = square(10, 10, 100), b = square(CELL + 10, 10, 100), c = square(2 * CELL + 10, 10, 100);
		mesh.addPolygon(a);
		mesh.addPolygon(b);
		mesh.addPolygon(c);
		// A hit list is a count followed by slots: here there are 2 hits, in slots 0 and 2.
		mesh.hitPolygons = new int[] { 2, 0, 2, 0 };
		// Removing slot 0 moves the last cloth, c, into it. Its generation becomes 0, its grid id
		// in cell 2 becomes 0, and the old entry in cell 0 goes away. The hit list drops slot 0
		// and renames slot 2 to 0, leaving {1, 0}.
		mesh.removePolygonAt(0);
		assertSame(c, mesh.polygons[0]);
		assertEquals(0, c.generation);
		assertEquals(2, mesh.polygonCount);
		assertArrayEquals(new int[] { 0 }, found(mesh.polygonIndex, cell(2, 0)));
		assertArrayEquals(new int[0], found(mesh.polygonIndex, cell(0, 0)));
		assertEquals(1, mesh.hitPolygons[0]);
		assertEquals(0, mesh.hitPolygons[1]);
		// Removal by reference finds b's slot itself.
		mesh.removePolygon(b);
		assertEquals(1, mesh.polygonCount);

		Contact d0 = disc(5000, 5000), d1 = disc(CELL + 5000, 5000), d2 = disc(2 * CELL + 5000, 5000);
		mesh.addBody(d0);
		mesh.addBody(d1);
		mesh.addBody(d2);
		// There are 2 body hits, in slots 2 and 1.
		mesh.hitBodies = new int[] { 2, 2, 1, 0 };
		// Slot 1 is refilled by d2 from the last slot: d2.index becomes 1, its grid id in cell 2
		// becomes 1, and the hit list loses slot 1 and renames 2 to 1, giving {1, 1}.
		mesh.removeBodyAt(1);
		assertSame(d2, mesh.bodies[1]);
		assertEquals(1, d2.index);
		assertArrayEquals(new int[] { 1 }, found(mesh.bodyIndex, cell(2, 0)));
		assertArrayEquals(new int[0], found(mesh.bodyIndex, cell(1, 0)));
		assertEquals(1, mesh.hitBodies[0]);
		assertEquals(1, mesh.hitBodies[1]);
		// d0 is found by its particle, and d2, now the last body, moves into slot 0.
		mesh.removeBodyByPoint(d0.particle);
		assertSame(d2, mesh.bodies[0]);
		assertEquals(1, mesh.bodyCount);
	}

	@Test
	public void hitListsAddChildrenAndPartnersOnce() {
		Mesh mesh = mesh(4);
		Cloth near = square(10, 10, 100), child = square(3 * CELL, 3 * CELL, 100), both = square(20, 20, 100);
		// child lies far outside the view box but is reached through near, while both lies in the
		// box and is also a child, so it must not be listed twice.
		near.addChild(child);
		near.addChild(both);
		near.finish();
		mesh.addPolygon(near);
		mesh.addPolygon(child);
		mesh.addPolygon(both);
		Contact inBox = disc(5000, 5000), other = disc(6000, 6000), partner = disc(3 * CELL + 5000, 3 * CELL + 5000);
		// inBox and other share the distant partner, which must be added once.
		inBox.partner = partner;
		other.partner = partner;
		mesh.addBody(inBox);
		mesh.addBody(other);
		mesh.addBody(partner);
		// A single view box that covers cell (0, 0) only.
		mesh.viewBoxes = new int[][] { { 0, 0, CELL - 1, CELL - 1 } };
		mesh.computeHitLists();
		// The in-box entries come first in slot order, then the ones pulled in: the polygons are
		// near 0, both 2, child 1, and the bodies are inBox 0, other 1, partner 2.
		assertArrayEquals(new int[] { 3, 0, 2, 1 }, copy(mesh.hitPolygons, 4));
		assertArrayEquals(new int[] { 3, 0, 1, 2 }, copy(mesh.hitBodies, 4));
	}

	private static int[] copy(int[] list, int n) {
		int[] out = new int[n];
		System.arraycopy(list, 0, out, 0, n);
		return out;
	}

	@Test
	public void collidePolygonsPushesAVertexOutOfAnEdgeAndSticksOnce() {
		// big spans 0 to 10240 on both axes, so its top edge lies on y = 0.
		Cloth big = square(0, 0, 10240);
		Cloth small = new Cloth(0, false, true, false, false);
		// One vertex pokes 512 into the big square's top edge.
		small.addParticles(new Vec2[] { new Vec2(4096, -2048), new Vec2(6144, -2048), new Vec2(5120, 512) }, 1024);
		small.build();
		assertTrue(Mesh.collidePolygons(small, big));
		// Equal masses: the vertex and the edge meet half way.
		assertEquals(256, small.particles[2].position.y, 2);
		// Of the 512 overlap, the vertex goes back to about 256, and the top edge's two ends move
		// down by about 256 in total.
		assertEquals(256, big.particles[0].position.y + big.particles[1].position.y, 4);
		assertEquals(1, small.particles[2].flags & 1);
		assertFalse(small.hasBufferedSprings());

		// With bit 1 set on big the contact sticks, and one spring is buffered on big.
		big.flags |= 1;
		small.particles[2].position.y = 512;
		// The positions were moved by hand, so the cached bounds are marked stale.
		small.boundsDirty = true;
		big.boundsDirty = true;
		assertTrue(Mesh.collidePolygons(small, big));
		assertEquals(1, big.bufferCount);
		small.particles[2].position.y = 512;
		small.boundsDirty = true;
		// The same contact a second time leaves the count at 1.
		Mesh.collidePolygons(small, big);
		assertEquals(1, big.bufferCount);
	}

	@Test
	public void collidePolygonsSplitsAVertexAgainstAVertex() {
		Cloth a = new Cloth(0, false, false, false, false);
		// Vertex (100, 100) of a sits just inside corner (0, 0) of b, so the 100 of depth on x
		// splits into 50 each.
		a.addParticles(new Vec2[] { new Vec2(-4096, 0), new Vec2(-4096, -4096), new Vec2(100, 100) }, 1024);
		a.build();
		Cloth b = new Cloth(0, false, false, false, false);
		b.addParticles(new Vec2[] { new Vec2(0, 0), new Vec2(4096, 0), new Vec2(4096, 4096), new Vec2(0, 4096) }, 1024);
		b.build();
		assertTrue(Mesh.collidePolygons(a, b));
		// Equal masses meet half way.
		assertEquals(50, a.particles[2].position.x, 2);
		assertEquals(50, b.particles[0].position.x, 2);
		// A square a whole cell away does not touch b.
		assertFalse(Mesh.collidePolygons(square(CELL, CELL, 100), b));
	}

	@Test
	public void projectOntoPolylinePushesADiscOutOfEdgesCornersAndEnds() {
		// The null splits the polyline into two runs on y = 0, from 0 to 10240 and from 20480 to
		// 30720, with a gap between them.
		Vec2[] line = { new Vec2(0, 0), new Vec2(10240, 0), null, new Vec2(20480, 0), new Vec2(30720, 0) };
		// Edge: a disc of radius 1024 whose centre is 256 below the edge rises to rest on it.
		Particle p = new Particle(new Vec2(5120, 256), 1024);
		// The centre goes from 256 to -1024, exactly one radius from the edge, and the returned
		// normal is (0, 1024).
		Vec2 n = Mesh.projectOntoPolyline(p, 1024, line, 5120, 256, 1024);
		assertArrayEquals(new int[] { 0, 1024 }, new int[] { n.x, n.y });
		assertEquals(-1024, p.position.y);
		assertEquals(-1024, p.correction.y);
		// Corner before the start, end cap after the end, and across the null separator.
		Particle before = new Particle(new Vec2(-512, 0), 1024);
		// Left of the start, the first point acts as a corner: the disc goes to -1024, one radius
		// out. After the end it goes to 30720 + 1024 = 31744.
		assertEquals(1024, Mesh.projectOntoPolyline(before, 1024, line, -512, 0, 0).x);
		assertEquals(-1024, before.position.x);
		Particle after = new Particle(new Vec2(31232, 0), 1024);
		assertEquals(-1024, Mesh.projectOntoPolyline(after, 1024, line, 31232, 0, 0).x);
		assertEquals(31744, after.position.x);
		Particle gap = new Particle(new Vec2(15360, 0), 1024);
		// At 15360 the disc is in the gap, more than a radius from either run, so the result is a
		// zero vector.
		assertTrue(Mesh.projectOntoPolyline(gap, 1024, line, 15360, 0, 0).isZero());
		// No contact, and more than the radius behind an edge.
		Particle far = new Particle(new Vec2(-5000, -5000), 1024);
		assertTrue(Mesh.projectOntoPolyline(far, 1024, line, -5000, -5000, 0).isZero());
		// A disc more than its radius behind an edge gives null rather than a zero vector.
		assertNull(Mesh.projectOntoPolyline(new Particle(new Vec2(5120, -2048), 1024), 1024, line, 5120, -2048, 0));
	}

	@Test
	public void projectOntoChainMovesAPointInsideToTheNearestFace() {
		// A closed square one cell in size. For p the nearest face is the top, 3000 away, so it
		// lands on y = 0 with normal (0, 1024).
		Vec2[] box = { new Vec2(0, 0), new Vec2(CELL, 0), new Vec2(CELL, CELL), new Vec2(0, CELL), new Vec2(0, 0) };
		Particle p = new Particle(new Vec2(16000, 3000), 1024);
		Vec2 n = Mesh.projectOntoChain(p, box, 16000, 3000, 512);
		assertArrayEquals(new int[] { 0, 1024 }, new int[] { n.x, n.y });
		assertEquals(0, p.position.y);
		assertEquals(1500, p.correction.y);
		// A point outside the square gives null.
		assertNull(Mesh.projectOntoChain(new Particle(new Vec2(5, -5), 1024), box, 5, -5, 1024));
		// The null removes both side faces, leaving only the top and the bottom, so q, which is
		// 1000 from the missing left side, goes to the bottom face, 32768 - 30000 = 2768 away.
		Vec2[] split = { new Vec2(0, 0), new Vec2(CELL, 0), null, new Vec2(CELL, CELL), new Vec2(0, CELL) };
		Particle q = new Particle(new Vec2(1000, 30000), 1024);
		Mesh.projectOntoChain(q, split, 1000, 30000, 0);
		assertEquals(CELL, q.position.y);
	}

	@Test
	public void resolveEdgeCollisionMovesAnEdgeOffACorner() {
		// An open polyline with its corner at (0, 0) poking up into an edge at y = 512 whose normal
		// points up; the ends of an open polyline are never corners.
		Vec2[] open = { new Vec2(-4096, 4096), new Vec2(0, 0), new Vec2(4096, 4096) };
		// The two calls differ in the direction of the edge and in the argument after the points,
		// and only the second reports a push, which lifts both ends from 512 to 0.
		Particle a = new Particle(new Vec2(2048, 512), 1024), b = new Particle(new Vec2(-2048, 512), 1024);
		assertFalse(Mesh.resolveEdgeCollision(a, b, open, -2048, 512, 2048, 512, 0, false));
		assertTrue(Mesh.resolveEdgeCollision(a, b, open, 2048, 512, -2048, 512, 1024, false));
		assertEquals(0, a.position.y);
		assertEquals(0, b.position.y);
		assertEquals(0, a.correction.y);
		// An edge at y 5000 is far from the corner, so nothing moves.
		assertFalse(Mesh.resolveEdgeCollision(a, b, open, 2048, 5000, -2048, 5000, 0, false));
		// The first point of a closed polyline is a corner too.
		Vec2[] closed = { new Vec2(0, 0), new Vec2(4096, 4096), new Vec2(-4096, 4096), new Vec2(0, 0) };
		Particle c = new Particle(new Vec2(2048, 512), 1024), d = new Particle(new Vec2(-2048, 512), 1024);
		// Here the first point (0, 0) is the corner that pushes c from 512 to 0, while
		// c.correction.y stays at 512.
		assertTrue(Mesh.resolveEdgeCollision(c, d, closed, 2048, 512, -2048, 512, 0, false));
		assertEquals(0, c.position.y);
		assertEquals(512, c.correction.y);
	}

	@Test
	public void checkSeparationFlipsTheAxisTowardTheSmallerExit() {
		// On axis (1024, 0) a spans 0 to 102400 and b spans 81920 to 204800, so they overlap by
		// 102400 - 81920 = 20480, the smaller exit. The axis turns to (-1024, 0) and the score is
		// 20480.
		Particle[] a = { new Particle(new Vec2(0, 0), 1), new Particle(new Vec2(102400, 0), 1) };
		Particle[] b = { new Particle(new Vec2(81920, 0), 1), new Particle(new Vec2(204800, 0), 1) };
		int[][] axes = { { 1024, 0 } };
		int[] scores = new int[1];
		assertTrue(Mesh.checkSeparation(a, b, axes, scores, 0));
		assertArrayEquals(new int[] { -1024, 0 }, axes[0]);
		assertEquals(20480, scores[0]);
		Particle[] far = { new Particle(new Vec2(300000, 0), 1), new Particle(new Vec2(400000, 0), 1) };
		// far starts at 300000, beyond a's end at 102400, so there is a gap and the result is
		// false.
		assertFalse(Mesh.checkSeparation(a, far, new int[][] { { 1024, 0 } }, scores, 0));
	}

	@Test
	public void findNearestPairKeepsTheExtremesNearTheMinimum() {
		// Along (0, 1024) the lowest point is in[2] at y 0. Of the points close to it, the
		// leftmost, in[1], and the rightmost, in[3], are kept. in[0] at y 5000 is left out.
		Particle[] in = { new Particle(new Vec2(0, 5000), 1), new Particle(new Vec2(-3000, 200), 1),
				new Particle(new Vec2(100, 0), 1), new Particle(new Vec2(4000, 500), 1), new Particle(new Vec2(1000, 300), 1) };
		Particle[] out = new Particle[2];
		assertEquals(2, Mesh.findNearestPair(new Vec2(0, 1024), in, out));
		assertSame(in[1], out[0].position.x < out[1].position.x ? out[0] : out[1]);
		assertSame(in[3], out[0].position.x < out[1].position.x ? out[1] : out[0]);
		// in[0] lies 5000 above in[2] along the normal, so only one point is returned.
		assertEquals(1, Mesh.findNearestPair(new Vec2(0, 1024), new Particle[] { in[0], in[2] }, out));
	}
}
