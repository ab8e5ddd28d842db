/*
 * Tests ConnectionContext, which holds a target's connection State, turns errors into LabelNode
 * chains, and keeps a certificate and a ready flag, in a Store when one is given. forTarget
 * returns one context per Board. transition moves the state only from the state passed as current.
 * setCertificate compares the new certificate with the one already held and rebuilds the
 * cert-changed chain.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import lib.io.ChannelException;
import org.junit.Test;

public class ConnectionContextTest {
	@Test
	public void aTargetHasOneContextWhateverTheStore() {
		Board board = new Board("one");
		// Later calls for the same Board return the first context, whatever Store is passed or
		// null, while another Board gets a context of its own.
		ConnectionContext first = ConnectionContext.forTarget(board, new Store());
		assertSame(first, ConnectionContext.forTarget(board, null));
		assertSame(first, ConnectionContext.forTarget(board, new Store()));
		assertNotSame(first, ConnectionContext.forTarget(new Board("two"), null));
		// A fresh context's current state is its initial state, with code 0.
		assertSame(first.getInitialState(), first.getCurrentState());
		assertEquals(0, first.getCurrentState().code);
	}

	@Test
	public void aStaleTransitionThrowsAndLeavesTheState() {
		ConnectionContext ctx = ConnectionContext.forTarget(new Board("stale"), null);
		State start = ctx.getCurrentState();
		State resolve = ctx.getResolveState();
		// When the from-state is current, transition returns the new state.
		assertSame(resolve, ctx.transition(start, resolve));
		try {
			// start is no longer current, so this throws IllegalStateException and the state stays
			// at resolve.
			ctx.transition(start, ctx.getFailState());
			fail();
		} catch (IllegalStateException expected) {
		}
		assertSame(resolve, ctx.getCurrentState());
	}

	@Test
	public void errorsChooseTheirMessageAndWhereTheyLead() {
		ConnectionContext ctx = ConnectionContext.forTarget(new Board("errors"), null);
		Messages m = Messages.getInstance();
		Throwable[] errors = { new SecurityException(), new ChannelException("down"), new RuntimeException() };
		// Message ids per error, in the order of errors: for a fatal end, whose node leads to the
		// fail state, and for a recoverable one, whose node leads to the state passed in.
		int[] fatal = { 26, 28, 25 };
		int[] recoverable = { 27, 29, 12 };
		State retry = ctx.getSendState();
		for (int i = 0; i < errors.length; i++) {
			LabelNode end = (LabelNode) ctx.fromException(errors[i]);
			assertEquals(m.get(fatal[i]), end.text);
			assertSame(ctx.getFailState(), end.child);
			LabelNode again = (LabelNode) ctx.fromExceptionThen(errors[i], retry);
			assertEquals(m.get(recoverable[i]), again.text);
			assertSame(retry, again.child);
		}
		// The security and generic fatal messages differ, and a fatal node itself has code 3.
		assertFalse(m.get(26).equals(m.get(25)));
		assertEquals(3, ctx.fromException(errors[0]).code);
	}

	@Test
	public void aChangedCertificateAddsTheNoticeAndAnEqualOneDoesNot() {
		ConnectionContext ctx = ConnectionContext.forTarget(new Board("certs"), null);
		// The first certificate differs from none held, so ready turns back on, and the chain
		// shows message 11 naming the channel, then notice 31, then the initial state.
		ctx.setReady(false);
		ctx.setCertificate(new TextChannel("host.example", "Key ABC\nbody"));
		assertTrue(ctx.isReady());
		LabelNode shown = (LabelNode) ctx.getCertChangedState();
		assertEquals(Messages.getInstance().format(11, new String[] { "host.example" }), shown.text);
		assertTrue(shown.text.indexOf("host.example") >= 0);
		LabelNode notice = (LabelNode) shown.child;
		assertEquals(Messages.getInstance().get(31), notice.text);
		assertSame(ctx.getInitialState(), notice.child);

		// The same certificate again, twice: read from its first line each time, it has not changed.
		for (int i = 0; i < 2; i++) {
			ctx.setReady(false);
			// This text differs from the first only in letter case and still counts as unchanged:
			// ready stays false and the chain goes straight to the initial state, skipping notice
			// 31.
			ctx.setCertificate(new TextChannel("host.example", "key abc\nbody"));
			assertFalse(ctx.isReady());
			assertSame(ctx.getInitialState(), ((LabelNode) ctx.getCertChangedState()).child);
		}

		ctx.setReady(false);
		// A different first line brings back the notice, with the initial state two nodes down.
		ctx.setCertificate(new TextChannel("other", "Key XYZ"));
		assertSame(ctx.getInitialState(), ((LabelNode) ((LabelNode) ctx.getCertChangedState()).child).child);
	}

	@Test
	public void withAStoreReadyAndTheCertificateLiveInIt() {
		Store store = new Store();
		ConnectionContext ctx = ConnectionContext.forTarget(new Board("stored"), store);
		TextChannel cert = new TextChannel("stored.example", "Key 1");
		// With a Store, ready and the certificate are kept in the store, and the certificate goes
		// under the board's name "stored", not the channel's.
		ctx.setReady(false);
		assertFalse(store.isReady());
		ctx.setCertificate(cert);
		assertSame(cert, store.getCertificate("stored"));
		assertTrue(store.isReady());
		// The context reads ready and warnings from the store at each call, so changes made on the
		// store show at once.
		store.setReady(false);
		assertFalse(ctx.isReady());
		assertTrue(ctx.hasCertificate());
		assertFalse(ctx.hasWarnings());
		store.getWarnings().addElement("expired");
		assertTrue(ctx.hasWarnings());
	}
}
