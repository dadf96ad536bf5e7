package communication;

/**
 * Server's record of one registered workstation: where it listens, its job limit,
 * its connection, its status and the number of jobs running on it.
 * Status 0 is free, 1 job files being sent to it, 2 its result being received.
 * 
 */
public class WorkstationInfo {
	private String address;
	private int port;
	private int maxJobs;
	private Connection con;
	private int status = 0;
	private int curRunning = 0;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getMaxJobs() {
		return maxJobs;
	}

	public void setMaxJobs(int maxJobs) {
		this.maxJobs = maxJobs;
	}

	public Connection getCon() {
		return con;
	}

	public void setCon(Connection con) {
		this.con = con;
	}

	public synchronized int getStatus() {
		return status;
	}

	public synchronized void setStatus(int status) {
		this.status = status;
	}

	public synchronized void incCurRunning() {
		curRunning++;
	}

	public synchronized void decCurRunning() {
		curRunning--;
	}

	public synchronized boolean hasFreeSlot() {
		return curRunning < maxJobs;
	}

	public synchronized int numFreeSlots() {
		return maxJobs - curRunning;
	}
}
