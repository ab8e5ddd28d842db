package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.net.ServerSocket;
import org.junit.Test;

public class LinkTest {
	private Play host, client;

	/** Two sessions joined over loopback, the host starting slot 37 in the given mode. */
	private void link(final byte mode) throws Exception {
		host = new Play();
		client = new Play();
		ServerSocket probe = new ServerSocket(0);
		final int port = probe.getLocalPort();
		probe.close();
		Thread waiting = new Thread() {
			public void run() {
				try {
					host.core.link.listen(port);
					host.session.slot = 37;
					host.core.startLinked(mode);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		waiting.start();
		for (int i = 0; i < 100; i++) {
			try {
				client.core.link.connect("127.0.0.1", port);
				break;
			} catch (java.io.IOException e) {
				Thread.sleep(20);
			}
		}
		client.core.join();
		waiting.join();
	}

	/** Runs both sides frame by frame at once until the test on each holds, or 30 s pass. */
	private void run(final Play side, final int frames, final Runnable before) throws Exception {
		Thread t = new Thread() {
			public void run() {
				for (int i = 0; i < frames; i++) {
					if (before != null)
						before.run();
					side.core.frame();
				}
			}
		};
		t.setDaemon(true);
		t.start();
		runs.addElement(t);
	}

	private java.util.Vector runs = new java.util.Vector();

	private void await() throws Exception {
		for (int i = 0; i < runs.size(); i++)
			((Thread) runs.elementAt(i)).join(30000);
		runs.removeAllElements();
	}

	@Test
	public void theClientsInputMovesTheHostsSecondUnitAndSnapshotsPlaceTheClientsUnits() throws Exception {
		link((byte) 2);
		assertEquals(2, host.session.requestedMode);
		assertEquals(4, client.session.requestedMode);
		assertEquals(1, client.session.activeUnit);
		assertEquals(37, client.session.slot);
		int start = host.unit(1).cloth.getCentroid().x;
		client.core.key(KeyEvent.VK_RIGHT, true);
		run(host, 60, null);
		run(client, 60, null);
		await();
		assertTrue(host.unit(1).cloth.getCentroid().x > start + (30 << 10));
		for (int i = 0; i < 2; i++) {
			assertEquals(host.unit(i).cloth.particles[3].position.x >> 10, client.unit(i).cloth.particles[3].position.x >> 10, 1);
			assertEquals(host.unit(i).cloth.particles[3].position.y >> 10, client.unit(i).cloth.particles[3].position.y >> 10, 1);
		}
	}

	/** Sets a unit down at rest with its centre at the given pixel. */
	private static void place(Unit unit, int x, int y) {
		Vec2 move = new Vec2((x << 10) - unit.cloth.getCentroid().x, (y << 10) - unit.cloth.getCentroid().y);
		Particle[] ps = unit.cloth.particles;
		for (int i = 0; i < ps.length; i++) {
			ps[i].position.add(move);
			ps[i].correction.add(move);
		}
	}

	@Test
	public void aTileTheHostsUnitBreaksIsDrawnOpenOnTheClient() throws Exception {
		link((byte) 2);
		// Slot 37 has a breakable tile at column 23, row 11; the host's unit is set on it and the
		// client's beside it, so the client's camera shows the cell. The client draws its tile
		// layer before the host's unit attacks.
		place(host.unit(0), 752, 336);
		place(host.unit(1), 660, 360);
		run(host, 10, null);
		run(client, 10, null);
		await();
		host.core.key(KeyEvent.VK_X, true);
		run(host, 60, null);
		run(client, 60, null);
		await();
		assertEquals(-1, client.session.terrainFlags[1][23][11]);
		assertEquals(-1, client.session.tileTypes[23][11]);
		int left = (23 << 5) - (client.session.agent.camera[0] >> 10), top = (11 << 5) - (client.session.agent.camera[1] >> 10);
		for (int x = 0; x < 32; x++)
			for (int y = 0; y < 32; y++)
				assertTrue((client.core.view.picture().getRGB(left + x, top + y) & 0xffffff) != 0xa08060);
	}

	@Test
	public void theSetupCommandCarriesTheSlotAndCountersToTheNextRound() throws Exception {
		link((byte) 4);
		assertEquals(4, client.session.mode);
		host.unit(1).takeDamage(102400);
		run(host, 200, null);
		run(client, 200, null);
		await();
		assertEquals(1, host.session.counters[0]);
		assertEquals(1, client.session.counters[0]);
		assertEquals(37, client.session.slot);
		assertEquals(0, client.session.state);
		assertEquals(0, host.session.state);
		assertTrue(!host.unit(1).isDead());
	}

	@Test
	public void escapeOnOneSideShowsTheOtherThatThePlayerLeft() throws Exception {
		link((byte) 2);
		client.core.key(KeyEvent.VK_ESCAPE, true);
		run(host, 20, null);
		run(client, 20, null);
		await();
		assertEquals(1, host.core.screenMode);
		assertEquals(9, host.core.menu.screen);
		assertEquals(4, client.core.menu.screen);
	}

	@Test
	public void aClosedLinkSendsTheClientToTheLinkNotice() throws Exception {
		link((byte) 2);
		host.core.link.close();
		client.core.frame();
		assertEquals(1, client.core.screenMode);
		assertEquals(10, client.core.menu.screen);
	}
}
