/*
 * Holds a job record that pairs an owner and a Command with a process-wide unique ID and a status
 * guarded for concurrent access.
 */
package communication;

/**
 * Models a job, unique for each computation
 * 
 */
public class Job {
	// Job possible statuses
	public static final int READY = 1;
	public static final int SCHEDULED = 2;
	public static final int RUNNING = 3;
	public static final int DONE = 4;
	public static final int FAILED = 5;
	public static final int ABORTED = 6;
	public static int nextID = 1; // global counter for unique job IDs
	// Job fields
	private int jobID;
	private String owner;
	private int status;
	private Command cmd;
	
	public Job(String owner, Command cmd) {
		this.owner = owner;
		this.cmd = cmd;
		jobID = nextID();
		status = READY;
	}
	
	public synchronized int getStatus() {
		return status;
	}

	public synchronized void setStatus(int status) {
		this.status = status;
	}

	public Command getCmd() {
		return cmd;
	}
	
	/**
	 * Synchronized so that jobs created at the same time get distinct IDs: first 1, then 2, and so
	 * on.
	 */
	public static synchronized int nextID() {
		return nextID++;
	}
	
	public int getJobID() {
		return jobID;
	}

	public String getOwner() {
		return owner;
	}

	/**
	 * For owner u1, ID 3, operation inv and status DONE this returns u1_Job3_inv - DONE; an
	 * unknown status leaves the text after the dash empty.
	 */
	public String toString() {
		String st = "";
		switch (status) {
		case READY:
			st = "READY";
			break;
		case SCHEDULED:
			st = "SCHEDULED";
			break;
		case RUNNING:
			st = "RUNNING";
			break;
		case DONE:
			st = "DONE";
			break;
		case FAILED:
			st = "FAILED";
			break;
		case ABORTED:
			st = "ABORTED";
			break;
		}
		return owner + "_Job" + Integer.toString(jobID) + "_" + cmd.getMatOp() + " - " + st;
	}
	
}
