package communication;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Class that models network connection between two networked nodes, acting as server and client
 * It maintains and handles basics read/write ops (this is typical). In two states, file receiving
 * and sending is performed, otherwise in regular state parsing of messages and their exchanges occurs
 * 
 */
public class Connection implements Runnable, ReadWriteHandler {
	public static final int MESSAGING = 1; // states
	public static final int FILE_RECEIVING = 2;
	public static final int FILE_SENDING = 3;
	
	private final SelectorThread st; // reference to managing SelectorThread
	private final Protocol proto; // connect with protocol
	private SocketChannel clientChannel;
	private SelectionKey key;
	private ByteBuffer inBuffer;
	private LinkedList<ByteBuffer> outBuffer;
	private ByteBuffer out = null; // out used for sending stuff out
	private FileReceiver fr; // Job matrix and Data receiver
	private FileSender fs; // Result file sender
	private final Lock lock = new ReentrantLock(true); // synchronizing invoking

								// asinhronih poziva

	// status zbog toga sto mogu
	// da se desi da je u koduu
	// vise od jedne promene
	// stanja
	private final Object stateChangeLock = new Object(); // for synchronizing
	
	private int commStatus; // State
	private int interestOps = SelectionKey.OP_READ;
	private int readyOps = 0;
	private boolean running = false;
	private boolean dead = false; // signals current connection death
	
	public Connection(SelectorThread st, Protocol proto) {
		this.st = st;
		this.proto = proto;
		commStatus = MESSAGING;
		outBuffer = new LinkedList<ByteBuffer>();
	}
	
	/**
	 * The starting entry point for the thread
	 */
	@Override
	public void run() {
		synchronized (stateChangeLock) {
			running = true;
		}
		switch (commStatus) { // different cases and states during communication
		case MESSAGING: // normal communication, parsing messages
			if ((readyOps & SelectionKey.OP_READ) != 0) {
				if (handleRead() > 0) { // data received on channel, decode messages and notify Protocol
					proto.decode(getReceivedData());
				}
			}
			if ((readyOps & SelectionKey.OP_WRITE) != 0) {
				handleWrite();
			}
			break;
		case FILE_RECEIVING: // file is received and written to HDD, IO state
			if ((readyOps & SelectionKey.OP_WRITE) != 0) {
				handleWrite();
			}
			if ((readyOps & SelectionKey.OP_READ) != 0) {
				if (handleRead() > 0) {
					fr.receiveFile(getReceivedData());
				}
			}
			break;
		case FILE_SENDING: // file is being sent to the network, IO state
			if ((readyOps & SelectionKey.OP_WRITE) != 0) {
				fs.sendFile();
				handleWrite();
				if (fs.left() > 0) { // file isnt out yet, keep sending
					requestWrite();
				}
			}
			break;
		}
		synchronized (stateChangeLock) { // a write requested meanwhile is in interestOps or sees running false
			if (!isDead()) { // apply the current interest to the channel, in each state
				st.updateChannelInterest(clientChannel, interestOps);
			}
			running = false;
		}
	}

	/**
	 * Reads the available bytes from the channel into the input buffer.
	 * Closes the connection on end of stream or on error.
	 * @return number of read bytes, -1 on end of stream
	 */
	@Override
	public int handleRead() {
		int rc = 0;
		try {
			inBuffer.clear();
			rc = clientChannel.read(inBuffer);
			
			if (rc == -1) {
				try {
					st.unregisterChannel(this);
					clientChannel.close();
					setDead();
					proto.handleError(0);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (IOException e) {
			st.unregisterChannel(this);
			try {
				clientChannel.close();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			setDead();
			proto.handleError(0);
			e.printStackTrace();
		}
		return rc;
	}

	@Override
	public void handleWrite() {
		try {
			lock.lock();
			do {
				if (out == null) {
					if (outBuffer.isEmpty()) {
						disableWrite();
						break;
					} else {
						out = outBuffer.removeFirst(); // remove the first
														// because of the
														// priority in which
														// messages are sent
														// out
					}
				}
				int wc = clientChannel.write(out);
				if (!out.hasRemaining()) {
					out = null;
				}
				if (wc == 0)
					break; // can't send out anything else for now
			} while (true);
		} catch (IOException e) {
			try {
				clientChannel.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			setDead();
			proto.handleError(0);
		} finally {
			lock.unlock();
		}
		disableWrite();
		if (!outBuffer.isEmpty() || out != null) { // remember to write
													// them later, when channel
													// is writable again
			requestWrite();
		}
	}

	/**
	 * Copies the key's interest and ready operations before the handler runs.
	 */
	@Override
	public void channelReady() {
		synchronized (stateChangeLock) {
			interestOps = key.interestOps();
			readyOps = key.readyOps();
		}
	}

	// Getters and setters
	
	public void setKey(SelectionKey key) {
		this.key = key;
		clientChannel = (SocketChannel) key.channel();
		try {
			inBuffer = ByteBuffer.allocate(clientChannel.socket()
					.getReceiveBufferSize());
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}

	public SelectionKey getKey() {
		return key;
	}
	
	public SocketChannel getChannel() {
		return clientChannel;
	}
	
	public Protocol getProtocol() {
		return proto;
	}

	/**
	 * @return communication status
	 */
	public synchronized int getCommStatus() {
		return commStatus;
	}
	
	public synchronized void setMessagingStatus() {
		commStatus = MESSAGING;
	}
	
	public synchronized void setFileReceivingStatus(File file, long size) {
		try {
			fr = new FileReceiver(this, file, size);
		} catch (IOException e) {
			e.printStackTrace();
		}
		commStatus = FILE_RECEIVING;
	}
	
	/**
	 * When the file cannot be opened, or none is set, nothing is sent and the state stays messaging.
	 */
	public synchronized void setFileSendingStatus(File file, long size) {
		try {
			fs = new FileSender(this, file);
		} catch (IOException | NullPointerException e) {
			e.printStackTrace();
			return;
		}
		commStatus = FILE_SENDING;
		requestWrite(); // seed write in new state for transfer to start
	}
	
	/**
	 * Called to initiate a write operation. The buffer passed in is 
	 * queued for writing when the channel becomes available for writing.
	 * 
	 * @param buf - buffer to write
	 */
	public synchronized void putDataForSending(ByteBuffer buf) {
		lock.lock();
		outBuffer.add(buf);
		requestWrite();
		lock.unlock();
	}

	/**
	 * Returns the read buffer, flipped for reading.
	 * @return the buffer read
	 */
	public ByteBuffer getReceivedData() {
		inBuffer.flip(); // prepare buffer for parsing
		return inBuffer;
	}

	/**
	 * Changes the key interest for this connection. It will only be applied after the select()
	 * call returns and before a new select is performed.
	 * 
	 * @param opsToSet - operations to set
	 * @param opsToReset - operations to reset
	 */
	private void modifyInterestOps(int opsToSet, int opsToReset) {
		synchronized (stateChangeLock) {
			interestOps |= opsToSet;
			interestOps &= ~opsToReset;
		}
	}

	/**
	 * Adds write interest. If the connection is not running, the new interest
	 * is passed to the selector right away, otherwise it is applied when
	 * run() finishes.
	 */
	public void requestWrite() {
		modifyInterestOps(SelectionKey.OP_WRITE, 0);
		if (!isRunning())
			st.updateChannelInterest(clientChannel, interestOps);
	}

	public void disableWrite() {
		modifyInterestOps(0, SelectionKey.OP_WRITE);
		if (!isRunning())
			st.updateChannelInterest(clientChannel, interestOps);
	}
	
	public boolean isDead() {
		return dead;
	}
	
	public void setDead() {
		dead = true;
	}

	public boolean isRunning() {
		synchronized (stateChangeLock) {
			return running;
		}
	}

}
