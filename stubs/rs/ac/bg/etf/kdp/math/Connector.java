/*
 * STAND-IN for the course math library rs.ac.bg.etf.kdp.math, which no package registry
 * serves. Written from its callers in this project alone; see README.md.
 */
package rs.ac.bg.etf.kdp.math;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Links a workstation with the other workstations: it listens on its own port and opens a
 * TCP connection to each added host.
 */
public class Connector {
	private static final int CONNECT_TIMEOUT = 2000;
	private final List<InetSocketAddress> hosts = new ArrayList<InetSocketAddress>();
	private final List<Socket> connections = new ArrayList<Socket>();
	private final List<InetSocketAddress> reached = new ArrayList<InetSocketAddress>();

	/**
	 * Listens on the port in a daemon thread, keeping each accepted connection open.
	 */
	public void setPort(int port) {
		try {
			final ServerSocket ss = new ServerSocket(port);
			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						while (true) {
							Socket s = ss.accept();
							synchronized (connections) {
								connections.add(s);
							}
						}
					} catch (IOException e) {
					}
				}
			});
			t.setDaemon(true);
			t.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public synchronized void addHost(String address, int port) {
		hosts.add(new InetSocketAddress(address, port));
	}

	/**
	 * Connects to each added host not reached yet; the unreachable ones are left out of the
	 * connected list.
	 */
	public synchronized void connect() {
		for (InetSocketAddress adr : hosts) {
			if (reached.contains(adr))
				continue;
			Socket s = new Socket();
			try {
				s.connect(adr, CONNECT_TIMEOUT);
				synchronized (connections) {
					connections.add(s);
				}
				reached.add(adr);
			} catch (IOException e) {
				try {
					s.close();
				} catch (IOException e2) {
				}
			}
		}
	}

	/**
	 * @return the address of each host reached
	 */
	public synchronized List<String> getConnecttedHostList() {
		List<String> list = new ArrayList<String>();
		for (InetSocketAddress adr : reached)
			list.add(adr.getHostString());
		return list;
	}
}
