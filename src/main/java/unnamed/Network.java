package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/**
 * The link to the other machine in two-player play: one TCP connection, each message framed by its
 * length. A reader thread queues what arrives. Until a link is made, and after it breaks, the link
 * is closed: nothing is sent and waiting ends at once.
 */
public final class Network {
	private Socket socket;
	private DataOutputStream out;
	private Vector inbox = new Vector();
	private volatile boolean closed = true;

	/**
	 * The host: waits on the port of this machine's loopback address for the other player.
	 */
	public final void listen(int port) throws IOException {
		ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
		try {
			open(server.accept());
		} finally {
			server.close();
		}
	}

	/**
	 * The client: joins the host at host:port.
	 */
	public final void connect(String host, int port) throws IOException {
		open(new Socket(host, port));
	}

	private void open(Socket s) throws IOException {
		socket = s;
		socket.setTcpNoDelay(true);
		out = new DataOutputStream(socket.getOutputStream());
		final DataInputStream in = new DataInputStream(socket.getInputStream());
		inbox.removeAllElements();
		closed = false;
		Thread reader = new Thread() {
			public void run() {
				try {
					while (true) {
						byte[] message = new byte[in.readInt()];
						in.readFully(message);
						inbox.addElement(message);
					}
				} catch (IOException e) {
					closed = true;
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * Sends one message; a failure closes the link.
	 */
	public final synchronized void write(byte[] message) {
		if (closed)
			return;
		try {
			out.writeInt(message.length);
			out.write(message);
			out.flush();
		} catch (IOException e) {
			close();
		}
	}

	/** A message is waiting, or the link is closed and waiting is over. */
	public final boolean hasMessage() {
		return !inbox.isEmpty() || closed;
	}

	/**
	 * The next message, or null once the link is closed and nothing is left.
	 */
	public final ByteArrayInputStream receive() {
		if (inbox.isEmpty())
			return null;
		byte[] message = (byte[]) inbox.elementAt(0);
		inbox.removeElementAt(0);
		return new ByteArrayInputStream(message);
	}

	public final void close() {
		closed = true;
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
		}
	}
}
