/*
 * Tests the two-player link by joining two headless Play sessions over a loopback socket, stepping
 * each side on its own thread, and comparing the two sides' state. link finds a free port and
 * starts a thread on which the host listens and then starts the linked game. Meanwhile it retries
 * the client's connect until the listener is up, has the client join, and waits for the host
 * thread to end. run starts one daemon thread per side that calls frame repeatedly and records it
 * in runs, and await joins every recorded thread, so each test calls run for both sides before
 * await. The host and client fields are set by link and read by the tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.net.ServerSocket;
import org.junit.Test;

public class LinkTest {
	/**
	 * Set by link, so that the tests can reach both sides after the handshake.
	 */
	private Play host, client;

	/** Two sessions joined over loopback, the host starting slot 37 in the given mode. */
	private void link(final byte mode) throws Exception {
		// The host gets slot 37, a value the client is later checked to receive over the link.
		Play host = new Play();
		host.session.slot = 37;
		link(mode, host, new Play());
	}

	/** The same with the given sessions, the host starting the slot it holds. */
	private void link(final byte mode, final Play host, Play client) throws Exception {
		this.host = host;
		this.client = client;
		// Port 0 asks the system for any free port, and the probe is closed at once so the host
		// can listen on that port number.
		ServerSocket probe = new ServerSocket(0);
		final int port = probe.getLocalPort();
		probe.close();
		// listen waits for the client, so the host side runs on its own thread while this thread
		// connects.
		Thread waiting = new Thread() {
			public void run() {
				try {
					host.core.link.listen(port);
					host.core.startLinked(mode);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		waiting.start();
		// The listener may not be bound yet when connect first runs, so up to 100 tries 20 ms
		// apart give it about two seconds.
		for (int i = 0; i < 100; i++) {
			try {
				client.core.link.connect("127.0.0.1", port);
				break;
			} catch (java.io.IOException e) {
				Thread.sleep(20);
			}
		}
		// The client finishes its join first, then the wait on the host thread makes sure
		// startLinked has returned before any frames run.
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
		// A daemon thread, so a side that is still stepping does not keep the JVM alive after
		// await stops waiting.
		t.setDaemon(true);
		t.start();
		runs.addElement(t);
	}

	/**
	 * A raw Vector of the threads started by run, which await empties.
	 */
	private java.util.Vector runs = new java.util.Vector();

	private void await() throws Exception {
		// Each join is limited to 30 s, so a side that never finishes its frames does not hang the
		// test.
		for (int i = 0; i < runs.size(); i++)
			((Thread) runs.elementAt(i)).join(30000);
		runs.removeAllElements();
	}

	@Test
	public void theClientsInputMovesTheHostsSecondUnitAndSnapshotsPlaceTheClientsUnits() throws Exception {
		// Host mode 2 shows up as requestedMode 4 on the client, which controls unit 1 in the
		// host's slot 37.
		link((byte) 2);
		assertEquals(2, host.session.requestedMode);
		assertEquals(4, client.session.requestedMode);
		assertEquals(1, client.session.activeUnit);
		assertEquals(37, client.session.slot);
		int start = host.unit(1).cloth.getCentroid().x;
		// The client's Right press must move the host's unit 1 by more than 30 px (30 << 10 in
		// fixed point) within 60 frames.
		client.core.key(KeyEvent.VK_RIGHT, true);
		run(host, 60, null);
		run(client, 60, null);
		await();
		assertTrue(host.unit(1).cloth.getCentroid().x > start + (30 << 10));
		// Particle 3 of each unit must agree on both sides to within 1 px, which shows that the
		// host's snapshots place the client's copies.
		for (int i = 0; i < 2; i++) {
			assertEquals(host.unit(i).cloth.particles[3].position.x >> 10, client.unit(i).cloth.particles[3].position.x >> 10, 1);
			assertEquals(host.unit(i).cloth.particles[3].position.y >> 10, client.unit(i).cloth.particles[3].position.y >> 10, 1);
		}
	}

	@Test
	public void aTileTheHostsUnitBreaksIsDrawnOpenOnTheClient() throws Exception {
		// A level of one's own, on both sides: the host's unit falls on a row of breakable tiles,
		// attacking, and the client sees the row from the start.
		Play host = new Play().level(Play.map(new String[] { "####################", "#..................#", "#..................#",
				"#..................#", "#..................#", "#....BBBBBBBB......#", "#..................#", "####################" },
				"unit 220 50 0 0\nunit 500 200 0 0\n"));
		// The client is given the host's level file name so it can load the same map.
		Play client = new Play();
		client.session.fileName = host.session.fileName;
		link((byte) 2, host, client);
		host.core.key(KeyEvent.VK_X, true);
		run(host, 60, null);
		run(client, 60, null);
		await();
		// The tile arrays are indexed [x][y], so [6][5] is column 6 of row 5, inside the run of B
		// tiles.
		assertEquals(-1, client.session.terrainFlags[1][6][5]);
		assertEquals(-1, client.session.tileTypes[6][5]);
		// Screen position of that tile: tiles are 32 px, so 6 << 5 = 192 and 5 << 5 = 160, minus
		// the camera offset taken out of fixed point by >> 10.
		int left = (6 << 5) - (client.session.agent.camera[0] >> 10), top = (5 << 5) - (client.session.agent.camera[1] >> 10);
		// Every pixel of the 32 by 32 tile area must differ from 0xa08060 in its RGB bits.
		for (int x = 0; x < 32; x++)
			for (int y = 0; y < 32; y++)
				assertTrue((client.core.view.picture().getRGB(left + x, top + y) & 0xffffff) != 0xa08060);
	}

	@Test
	public void theSetupCommandCarriesTheSlotAndCountersToTheNextRound() throws Exception {
		link((byte) 4);
		assertEquals(4, client.session.mode);
		// 102400 is the full health used throughout these tests, so this hit kills unit 1 on the
		// host.
		host.unit(1).takeDamage(102400);
		run(host, 200, null);
		run(client, 200, null);
		await();
		// After 200 frames a new round has begun: counter 0 is 1 on both sides, slot 37 has
		// reached the client, both states are 0, and unit 1 lives again.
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
		// Escape on the client leaves the host in screen mode 1 on menu screen 9 and the client on
		// menu screen 4.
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
		// Once the host end is closed, a single client frame moves the client to screen mode 1 and
		// menu screen 10.
		host.core.link.close();
		client.core.frame();
		assertEquals(1, client.core.screenMode);
		assertEquals(10, client.core.menu.screen);
	}
}
