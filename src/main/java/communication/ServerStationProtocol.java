/*
 * Handles the workstation side of a link to the server: decode splits each incoming buffer into
 * messages and acts on each by type. A job arrives as WNEWJOB, then its input matrix (WINMATRIX)
 * and data file (WDATA) are each announced with a size, acknowledged with WOKTOSEND and received
 * into local files named after the job ID, with fileReceived answering each with WFILERECEIVED. A
 * WSLIST message then supplies peer stations, which are merged, connected through the Connector,
 * pruned to reachable hosts and handed with curJob to a Task on a fixed thread pool. curJob, file,
 * size and numFiles carry state from one message to the next, so the messages must come in this
 * order.
 */
package communication;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rs.ac.bg.etf.kdp.math.Connector;
import rs.ac.bg.etf.kdp.math.Creator;

import workstation.task.EquationFunction;
import workstation.task.Task;

public class ServerStationProtocol implements Protocol {

	private final XStream xs = createXStream();
	private final MessageDecoder md = new MessageDecoder();
	private Connection con = null;
	private File file;
	/**
	 * Byte length of the file being transferred, taken from the peer's announcement or, in
	 * sendJob, from the local file; WOKTOSEND reads it later.
	 */
	private long size = 0;
	/**
	 * Files still expected for the current job; counted down in fileReceived.
	 */
	private int numFiles = 0;
	private Connector connector = Creator.createConnector();

	private static XStream createXStream() {
		XStream x = new XStream();
		// Starting from NONE makes fromXML reject every type not allowed below, so only null,
		// primitives, String, Long, LinkedList and classes under the communication package can be
		// read.
		x.addPermission(NoTypePermission.NONE);
		x.addPermission(NullPermission.NULL);
		x.addPermission(PrimitiveTypePermission.PRIMITIVES);
		x.allowTypes(new Class[] { String.class, Long.class, LinkedList.class });
		x.allowTypesByWildcard(new String[] { "communication.**" });
		return x;
	}
	private Executor executor;
	private ArrayList<Task> taskList;
	private HashMap<Integer, Task> tasks = new HashMap<Integer, Task>();
	private LinkedList<Station> workstations = null;
	private int maxJobs;
	private int port;
	private ArrayList<Job> jobList;
	private Job curJob = null;

	public ServerStationProtocol(int maxJobs, int port) {
		this.maxJobs = maxJobs;
		this.port = port;
		taskList = new ArrayList<Task>(maxJobs);
		jobList = new ArrayList<Job>(maxJobs);
		tasks = new HashMap<Integer, Task>();
		// The pool size bounds how many Tasks run at once; shutdownExecutor casts back to
		// ExecutorService, which newFixedThreadPool returns.
		executor = Executors.newFixedThreadPool(maxJobs);
		connector.setPort(port);
	}

	@Override
	public void decode(ByteBuffer buf) {
		Message msg = null;

		md.decodeMessage(buf);

		while (md.hasMoreMessages()) {
			msg = md.nextMessage();

			try {
				switch (msg.getType()) {
				case Message.WPING:
					LogBox.getInstance().write("PING");
					con.putDataForSending(md.makeMessagePacket(new Message(
							Message.WPONG, null)));
					break;

				case Message.WSLIST:
					LogBox.getInstance().write("WSLIST");
					LinkedList<Station> wsl = (LinkedList<Station>) xs
							.fromXML(msg.getData());

					// The first list is kept as received; later lists add only stations not
					// already present by equals, so no host is registered with the connector
					// twice.
					if (workstations == null) {
						workstations = wsl;
						for (Station w : workstations) {
							connector.addHost(w.getAddress(), w.getPort());
						}
					} else {
						for (Station w : wsl) {
							if (!workstations.contains(w)) {
								workstations.add(w);
								connector.addHost(w.getAddress(), w.getPort());
							}
						}
					}

					connector.connect();

					List<String> hosts = connector.getConnecttedHostList();
					for (String str : hosts)
						LogBox.getInstance().write(str);
					// Removing through the iterator avoids ConcurrentModificationException;
					// stations whose address the connector did not report as connected are
					// dropped.
					for (Iterator<Station> it = workstations.iterator(); it.hasNext();) {
						Station s = it.next();
						if (!hosts.contains(s.getAddress()))
							it.remove();
					}

					// Relies on curJob from an earlier WNEWJOB; without one the
					// NullPointerException is caught below and printed.
					EquationFunction ef = new EquationFunction(curJob);
					Task task = new Task(ef, con);
					task.setSList(workstations);
					addTask(curJob.getJobID(), task);
					executor.execute(task);

					break;

				case Message.WNEWJOB:
					LogBox.getInstance().write("WNEWJOB");
					curJob = (Job) xs.fromXML(msg.getData());
					numFiles = curJob.getCmd().getNumFiles();
					jobList.add(curJob);
					break;

				case Message.WABORT:
					LogBox.getInstance().write("WABORT");
					Job j = (Job) xs.fromXML(msg.getData());
					// Tasks are keyed by job ID; an abort for an unknown ID does nothing.
					Task t = tasks.get(j.getJobID());
					if (t != null)
						t.cancel(true);
					break;

				case Message.WINMATRIX:
					LogBox.getInstance().write("WMATRIX");
					size = (Long) xs.fromXML(msg.getData());
					// For job 7 with input matrix "m.txt" this gives "Job7_m.txt" in the working
					// directory; createNewFile leaves an existing file as it is.
					file = new File("Job"
							+ Integer.toString(curJob.getJobID()) + "_"
							+ curJob.getCmd().getInMatrix());
					file.createNewFile();

					// The peer is told to start sending before the connection is switched into
					// receiving mode for the announced size.
					con.putDataForSending(md.makeMessagePacket(
							Message.WOKTOSEND, null));
					con.setFileReceivingStatus(file, size);
					break;

				case Message.WDATA:
					LogBox.getInstance().write("WDATA");
					size = (Long) xs.fromXML(msg.getData());
					file = new File("Job"
							+ Integer.toString(curJob.getJobID()) + "_"
							+ curJob.getCmd().getData());
					file.createNewFile();

					con.putDataForSending(md.makeMessagePacket(
							Message.WOKTOSEND, null));
					con.setFileReceivingStatus(file, size);
					break;

				// The peer has accepted the file announced by sendJob, so the file and size it
				// left set are sent now.
				case Message.WOKTOSEND:
					LogBox.getInstance().write("WOKTOSEND");
					con.setFileSendingStatus(file, size);
					break;

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void fileReceived() {
		numFiles--;
		con.putDataForSending(md.makeMessagePacket(
				Message.WFILERECEIVED, null));
		if (numFiles <= 0) {
			LogBox.getInstance().write("SVE PRIMLJENO");
		}
	}

	@Override
	public void fileSent() {
	}

	@Override
	public void setConnection(Connection con) {
		this.con = con;
	}

	public Connection getConnection() {
		return con;
	}

	@Override
	public void handleError(int type) {
	}

	@Override
	public void registerOver() {
		// The address is left empty; the server takes the real one from the socket, so only port
		// and job capacity matter here.
		Message msg = new Message(Message.WLOGIN, xs.toXML(new Station(
				"", port, maxJobs)));
		con.putDataForSending(md.makeMessagePacket(msg));
	}

	/**
	 * Both collections change together under the object's lock, so the map and list stay in step.
	 */
	public synchronized void addTask(int jobID, Task t) {
		tasks.put(jobID, t);
		taskList.add(t);
	}

	public synchronized void removeTask(int jobID) {
		Task t = tasks.remove(jobID);
		taskList.remove(t);
	}

	/**
	 * Reports completion with WJOBFINISHED, then announces the result file's size with WRESULT;
	 * file and size stay set so the peer's WOKTOSEND sends that file.
	 */
	public void sendJob(Job job) {
		ByteBuffer msgbuf = md.makeMessagePacket(
				Message.WJOBFINISHED, xs.toXML(job));
		con.putDataForSending(msgbuf);

		file = new File("Job" + Integer.toString(job.getJobID()) + "_"
				+ job.getCmd().getResult());
		size = file.length();
		numFiles = 1;
		con.putDataForSending(md.makeMessagePacket(
				Message.WRESULT, xs.toXML(size)));
	}
	
	public void jobFailed(Job j) {
		con.putDataForSending(md.makeMessagePacket(
				Message.WJOBFAILED, xs.toXML(j)));
	}

	public void shutdownExecutor() {
		((ExecutorService) executor).shutdownNow();
	}
}
