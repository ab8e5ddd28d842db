/*
 * Tests a grid index that records, per cell 1 << 15 units square, which ids block it, and answers
 * box queries with an array holding the count first and the ids after it, lowest id first. cells()
 * builds boxes in whole cells and ids() unpacks results. The tests set, clear and move blockers,
 * then query one box with findBlocked or several with findCollisions. The last test moves a
 * Collider whose id sits in a mesh's link index.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BitGridTest {
	/**
	 * The side of one cell, the same 1 << 15 that Trigger shifts tile columns and rows by.
	 */
	private static final int CELL = 1 << 15;

	/** The box of cells x0..x1, y0..y1. */
	private static int[] cells(int x0, int y0, int x1, int y1) {
		// Boxes are inclusive at both ends, so the far edge is the last unit of cell x1 or y1:
		// cells(1, 0, 2, 0) spans 32768 to 98303 across and 0 to 32767 down.
		return new int[] { x0 * CELL, y0 * CELL, x1 * CELL + CELL - 1, y1 * CELL + CELL - 1 };
	}

	/**
	 * Slot 0 of a query result holds how many ids follow, so only that many are copied out for the
	 * array compares.
	 */
	private static int[] ids(int[] result) {
		int[] ids = new int[result[0]];
		System.arraycopy(result, 1, ids, 0, ids.length);
		return ids;
	}

	@Test
	public void blockersAreFoundWhereTheyStandAndGoneOnceCleared() {
		BitGrid grid = new BitGrid(4 * CELL, 4 * CELL, 100);
		grid.setBlocker(5, cells(1, 0, 2, 0));
		// A query on cell 2 meets the blocker spanning cells 1 and 2. A far cell finds nothing,
		// and with 0 as the second argument the same hit is not reported.
		assertArrayEquals(new int[] { 5 }, ids(grid.findBlocked(-1, 1, cells(2, 0, 2, 0))));
		assertArrayEquals(new int[0], ids(grid.findBlocked(-1, 1, cells(3, 3, 3, 3))));
		assertArrayEquals(new int[0], ids(grid.findBlocked(-1, 0, cells(2, 0, 2, 0))));
		// Clearing with the box used to set the blocker takes the id off every cell it covered.
		grid.clearBlocker(5, cells(1, 0, 2, 0));
		assertArrayEquals(new int[0], ids(grid.findBlocked(-1, 1, cells(2, 0, 2, 0))));
	}

	@Test
	public void moveBlockerKeepsSharedCellsAndLeavesOldOnes() {
		BitGrid grid = new BitGrid(4 * CELL, 4 * CELL, 10);
		int[] from = cells(0, 0, 1, 0);
		grid.setBlocker(3, from);
		grid.setBlocker(4, cells(0, 0, 0, 0));
		// Within the same cells nothing changes.
		grid.moveBlocker(3, from[0], from[1], from[2], from[3], 10, 10, from[2] - 10, from[3] - 10);
		// Both ids share cell 0 and come back in ascending order.
		assertArrayEquals(new int[] { 3, 4 }, ids(grid.findBlocked(-1, 1, cells(0, 0, 0, 0))));
		// Cells 0..1 to 1..2: cell 1 is shared and keeps the bit, cell 0 loses it.
		int[] to = cells(1, 0, 2, 0);
		grid.moveBlocker(3, from[0], from[1], from[2], from[3], to[0], to[1], to[2], to[3]);
		assertArrayEquals(new int[] { 3 }, ids(grid.findBlocked(-1, 1, cells(1, 0, 1, 0))));
		assertArrayEquals(new int[] { 3 }, ids(grid.findBlocked(-1, 1, cells(2, 0, 2, 0))));
		// Id 4 was never moved, so cell 0 now reports it alone.
		assertArrayEquals(new int[] { 4 }, ids(grid.findBlocked(-1, 1, cells(0, 0, 0, 0))));
	}

	@Test
	public void findBlockedSkipsIdsUpToTheStartAcrossWords() {
		BitGrid grid = new BitGrid(2 * CELL, 2 * CELL, 100);
		int[] box = cells(0, 0, 0, 0);
		// Ids 63 and 64 lie on either side of a multiple of 64, and 70 beyond it, so the start
		// filter is checked on both sides of that boundary.
		grid.setBlocker(63, box);
		grid.setBlocker(64, box);
		grid.setBlocker(70, box);
		assertArrayEquals(new int[] { 63, 64, 70 }, ids(grid.findBlocked(-1, 1, box)));
		// Only ids above the first argument are listed: -1 and 10 keep all three, 63 drops 63, and
		// 64 drops 64 as well.
		assertArrayEquals(new int[] { 63, 64, 70 }, ids(grid.findBlocked(10, 1, box)));
		assertArrayEquals(new int[] { 64, 70 }, ids(grid.findBlocked(63, 1, box)));
		assertArrayEquals(new int[] { 70 }, ids(grid.findBlocked(64, 1, box)));
	}

	@Test
	public void findCollisionsListsAnIdOnceOverSeveralBoxes() {
		BitGrid grid = new BitGrid(4 * CELL, 4 * CELL, 100);
		// Id 2 covers the whole top row and 7 the bottom-right cell. Both query boxes reach id 2,
		// only the column box reaches 7, and neither reaches id 70 in cell (1, 2).
		grid.setBlocker(2, cells(0, 0, 3, 0));
		grid.setBlocker(7, cells(3, 3, 3, 3));
		grid.setBlocker(70, cells(1, 2, 1, 2));
		int[] found = ids(grid.findCollisions(1, new int[][] { cells(0, 0, 0, 0), cells(3, 0, 3, 3) }));
		// Id 2 is met by both boxes yet appears once.
		assertArrayEquals(new int[] { 2, 7 }, found);
		// As with findBlocked, a second argument of 0 gives a count of 0, even over the whole
		// grid.
		assertEquals(0, grid.findCollisions(0, new int[][] { cells(0, 0, 3, 3) })[0]);
	}

	@Test
	public void colliderMoveShiftsItsChildrenAndItsIndexEntry() {
		Mesh mesh = new Mesh();
		mesh.linkIndex = new BitGrid(4 * CELL, 4 * CELL, 16);
		// The outline runs from (0, 0) to (CELL - 1, 1000), inside cell (0, 0). Its id is entered
		// under these bounds before the move, so the move must take it out of that cell.
		Collider shape = new Collider(mesh, new Vec2[] { new Vec2(0, 0), new Vec2(CELL - 1, 1000) }, new Vec2(0, 0));
		shape.id = 9;
		mesh.linkIndex.setBlocker(9, shape.getBounds());
		Vec2 child = new Vec2(100, 100);
		shape.addChild(child);
		// The shape starts at the origin, so everything shifts by (65536, 32768). The child at
		// (100, 100) lands at (65636, 32868), the bounds shift the same way, and the index entry
		// moves from cell (0, 0) to cell (2, 1).
		shape.moveTo(new Vec2(2 * CELL, CELL));
		assertEquals(2 * CELL + 100, child.x);
		assertEquals(CELL + 100, child.y);
		assertArrayEquals(new int[] { 2 * CELL, CELL, 3 * CELL - 1, CELL + 1000 }, shape.getBounds());
		assertArrayEquals(new int[] { 9 }, ids(mesh.linkIndex.findBlocked(-1, 1, cells(2, 1, 2, 1))));
		assertArrayEquals(new int[0], ids(mesh.linkIndex.findBlocked(-1, 1, cells(0, 0, 0, 0))));
	}
}
