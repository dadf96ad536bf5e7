/*
 * Listens on one TCP port on its own thread and passes each accepted client channel, with a new
 * protocol object from the factory, to the given selector thread. start must run before stop,
 * since stop closes the channel that start opens.
 */
package server;

import communication.ProtocolFactory;
import communication.SelectorThread;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public class Acceptor {
	private final Thread acceptorThread;
	private final SelectorThread st;
	private final ProtocolFactory pf;
	private final int serverPort;
	private ServerSocketChannel serverChannel;
	private boolean running;

	public Acceptor(int serverPort, SelectorThread st, ProtocolFactory pf) {
		this.serverPort = serverPort;
		this.st = st;
		this.pf = pf;
		acceptorThread = new Thread(new AcceptorThread());
	}

	public void start() throws IOException {
		serverChannel = ServerSocketChannel.open();
		serverChannel.socket().bind(new InetSocketAddress(serverPort));
		running = true;
		acceptorThread.start();
	}

	public void stop() {
		running = false;
		try {
			serverChannel.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private class AcceptorThread implements Runnable {
		@Override
		public void run() {
			try {
				// accept blocks here because the channel is left in blocking mode. Closing it in
				// stop makes accept throw, and the empty catch below then ends the thread.
				while (running) {
					SocketChannel clientChannel = serverChannel.accept();
					if (clientChannel != null)
						st.registerChannel(clientChannel, pf.newProtocol());
				}
			} catch (Exception e) {
			}
		}
	}
}
