package communication;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Selector thread manages channel selection through nonblocking operations. By delegating
 * processing of interesting events to worker threads, it allows for parallel
 * processing and full exploiting of multiprocessor computers. Creates new clients and sets
 * them to be served by the protocol.
 * 
 */
public class SelectorThread implements Runnable {
	private final Thread selectorThread = new Thread(this); // selecting thread
	private Executor executor = Executors.newCachedThreadPool(); // used for spawning worker threads
	private final ReadWriteLock lockS = new ReentrantReadWriteLock();
	private final Lock lock = new ReentrantLock(true);
	private final List<Runnable> updateList = new ArrayList<Runnable>(20);
	private Selector selector;
	private volatile boolean running;
	
	/**
	 * Starts the selector thread
	 * 
	 * @throws IOException
	 */
	public void start() throws IOException {
		selector = Selector.open();
		running = true;
		selectorThread.start();
	}
	
	/**
	 * Stops the selector thread
	 */
	public void stop() {
		running = false;
		selector.wakeup();
	}
	
	/**
	 * Method registers new channel with the Selector for
	 * all required interest types.
	 * 
	 * @param clientChannel
	 * @param proto
	 */
	public void registerChannel(SelectableChannel clientChannel, Protocol proto) {
		Connection con = new Connection(this, proto);
		proto.setConnection(con);
		SelectionKey key;
		acquireLock();
		try {
			clientChannel.configureBlocking(false);
			key = clientChannel.register(selector, SelectionKey.OP_READ, con);
			con.setKey(key);
			proto.registerOver();
		} catch (ClosedChannelException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			releaseLock();
		}
	}
	
	/**
	 * Method unregister channel from Selector
	 * 
	 * @param con
	 */
	public void unregisterChannel(Connection con) {
		SelectionKey key = con.getKey();
		selector.wakeup(); // in case the call was called from a handler,
							// otherwise, this method waits on the same lock on
							// which select() locks, and so it has to wait for
							// select() to return.
		acquireLock();
		key.cancel();
		releaseLock();
	}
	
	@Override
	public void run() {
		try { // main loop
			selection();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// clean up
		Set<SelectionKey> keys = selector.keys();
		for (SelectionKey key : keys) {
			try {
				key.channel().close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			selector.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			((ExecutorService) executor).shutdownNow();
		}
		
	}
	
	/**
	 * Heart of the class, main loop and functionality
	 * 
	 * @throws IOException
	 */
	private void selection() throws IOException {
		while (running) {
			// Allow potentially other threads to do stuff with the selector
			selectorBarrier();
			
			// would block if all the registered channels do not have events,
			// but drops it if a wakeup() is invoked
			selector.select();
			
			// Perform the actions requested by the threads which registered a
			// channel
			lock.lock();
			for (Runnable task : updateList)
				task.run();
			updateList.clear();
			lock.unlock();
			
			Set<SelectionKey> keys = selector.selectedKeys();
			for (SelectionKey key : keys) {
				if (key.isValid()) {
					Connection con = (Connection) key.attachment();
					// Because select() is in a different thread than the
					// workers, it is not certain that the selected key's
					// channels are still valid.
					if (!con.isDead()) {
						invokeHandler(con);
					}
				}
			}
			keys.clear();
		}
	}
	
	/**
	 * Sets new interest for client
	 * 
	 * @param channel
	 * @param interest
	 */
	public void updateChannelInterest(final SelectableChannel channel, final int interest) {
		invokeLater(new Runnable() {
			public void run() {
				changeKeyInterest(channel.keyFor(selector), interest);
			}
		});
	}
	
	private void changeKeyInterest(SelectionKey sk, int newInterest) {
		try {
			if (sk != null) { // according to the docs, this may become null,
								// even if it was attached in the active part of
								// the
								// selection(). I think that the reason is the
								// removal of the key when a channel is closed.
				sk.interestOps(newInterest);
			}
		} catch (CancelledKeyException cke) {
			// The channel is already marked as dead.
		}
	}
	
	/**
	 * Method which can be used by threads to inject actions into the Selector.
	 * These actions will be performed before the next select() call.
	 * 
	 * @param run
	 */
	private void invokeLater(Runnable run) {
		lock.lock();
		updateList.add(run);
		lock.unlock();
		selector.wakeup();
	}
	
	/**
	 * Removes the interest caused by the channel,
	 * to avoid the selector from trying to handle the
	 * channel until this part of the system has finished
	 * with it.
	 * 
	 * @param con
	 */
	private void invokeHandler(Connection con) {
		try {
			con.channelReady();
			con.getKey().interestOps(0);
		} catch (CancelledKeyException cke) {
			return; // unregistered by a worker meanwhile, so there is nothing to handle
		}
		executor.execute(con);
	}
	
	private void acquireLock() { // wake the selector so select() does not block key operations
		lockS.readLock().lock();
		selector.wakeup();
	}
	
	private void releaseLock() {
		lockS.readLock().unlock();
	}
	
	private void selectorBarrier() {
		lockS.writeLock().lock();
		lockS.writeLock().unlock();
	}

}
