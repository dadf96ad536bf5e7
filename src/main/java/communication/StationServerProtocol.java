/*
 * Handles the server side of one workstation connection. WLOGIN records the station, starts a
 * WorkstationChecker and registers it with WorkstationManager. sendJob sends WNEWJOB and announces
 * the input matrix; each WFILERECEIVED then either announces the data file or sends the
 * workstation list, depending on numFiles. The result returns as WJOBFINISHED then WRESULT and is
 * received into owner/JobID/result, after which fileReceived marks the job DONE. job, file, size
 * and numFiles are shared across these steps.
 */
package communication;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.File;
import java.nio.ByteBuffer;

import server.Logger;
import server.WorkstationManager;

public class StationServerProtocol implements Protocol {

	private final XStream xs = createXStream();
	private final MessageDecoder md = new MessageDecoder();
	private final WorkstationManager wm = WorkstationManager.getInstance();

	private static XStream createXStream() {
		XStream x = new XStream();
		x.addPermission(NoTypePermission.NONE);
		x.addPermission(NullPermission.NULL);
		x.addPermission(PrimitiveTypePermission.PRIMITIVES);
		// Only null, primitives, String, Long and communication classes can be read, since the
		// permissions start from NONE.
		x.allowTypes(new Class[] { String.class, Long.class });
		x.allowTypesByWildcard(new String[] { "communication.**" });
		return x;
	}
	private final WorkstationInfo wsInfo = new WorkstationInfo();
	private Connection con = null;
	private WorkstationChecker wsChecker;
	private Job job = null;
	private File file;
	private long size = 0;
	private int numFiles = 0;

	@Override
	public void decode(ByteBuffer buf) {
		Message msg = null;

		md.decodeMessage(buf);

		while (md.hasMoreMessages()) {
			msg = md.nextMessage();

			try {
				switch (msg.getType()) {
				case Message.WLOGIN:
					LogBox.getInstance().write("WLOGIN");
					Station s = (Station) xs.fromXML(msg.getData());
					// The address comes from the socket's remote end rather than the received
					// Station, whose address the sender leaves empty.
					wsInfo.setAddress(con.getChannel().socket().getInetAddress()
							.getHostAddress());
					wsInfo.setMaxJobs(s.getMaxJobs());
					wsInfo.setPort(s.getPort());
					wsInfo.setCon(con);
					wsChecker = new WorkstationChecker(con);
					wsChecker.start();
					wm.addWorkstation(wsInfo);
					break;

				case Message.WJOBFINISHED:
					LogBox.getInstance().write("WJOBFINISHED");
					wsChecker.resetIdle();
					wsInfo.setStatus(2);
					// The server's own record of the job gives its owner and result name.
					job = wm.getJobByID(((Job) xs.fromXML(msg.getData())).getJobID());
					file = new File(job.getOwner() + "/" + "Job"
							+ Integer.toString(job.getJobID()) + "/"
							+ job.getCmd().getResult());
					// The result file is created here so that the following WRESULT can receive
					// into it.
					file.createNewFile();
					break;

				case Message.WRESULT:
					// Uses the file chosen by the preceding WJOBFINISHED, so WRESULT must follow
					// it.
					size = (Long) xs.fromXML(msg.getData());
					LogBox.getInstance().write("WRESULT " + size);
					con.putDataForSending(md.makeMessagePacket(
							Message.WOKTOSEND, null));
					con.setFileReceivingStatus(file, size);
					break;

				case Message.WFILERECEIVED:
					LogBox.getInstance().write("WFILERECEIVED");
					// With numFiles 2, sending the matrix leaves 1 after fileSent, so its
					// acknowledgement announces the data file; after the data is sent numFiles is
					// 0 and the next acknowledgement sends the workstation list.
					if (numFiles == 1) {
						file = new File(job.getOwner() + "/" + "Job"
								+ Integer.toString(job.getJobID()) + "/"
								+ job.getCmd().getData());
						size = file.length();
						con.putDataForSending(md.makeMessagePacket(
								Message.WDATA, xs.toXML(size)));
					} else {
						LogBox.getInstance().write("WSLIST");
						con.putDataForSending(md.makeMessagePacket(
								Message.WSLIST,
								xs.toXML(wm.getWorkstationList())));
					}
					break;

				case Message.WJOBFAILED:
					LogBox.getInstance().write("WJOBFAILED");
					Job j = (Job) xs.fromXML(msg.getData());
					wm.jobFailed(j.getJobID());
					break;

				case Message.WOKTOSEND:
					LogBox.getInstance().write("WOKTOSEND");
					con.setFileSendingStatus(file, size);
					break;

				case Message.WPONG:
					wsChecker.pong();
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void fileReceived() {
		// Re-read from the manager by ID so the status change lands on the manager's own record.
		job = wm.getJobByID(job.getJobID());
		job.setStatus(Job.DONE);
		Logger.getInstance().write("Posao ID:" + job.getJobID() + " Status:DONE");
		wsInfo.decCurRunning();
		wsInfo.setStatus(0);
		wsChecker.setIdle();
		wm.jobDone(job.getJobID());
	}

	@Override
	public void fileSent() {
		// Each finished upload counts down; once none remain the station is marked idle again for
		// the checker's pings.
		numFiles--;
		if (numFiles <= 0) {
			wsInfo.setStatus(0);
			wsChecker.setIdle();
		}
	}

	@Override
	public void setConnection(Connection con) {
		this.con = con;
	}

	/**
	 * Not synchronized: the manager's dispatcher holds the manager's lock while it calls sendJob,
	 * and removeWorkstation takes that lock.
	 */
	@Override
	public void handleError(int type) {
		wm.removeWorkstation(wsInfo);
	}

	@Override
	public void registerOver() {
	}

	/**
	 * Stores the job and announces its input matrix; uploading starts only when the station
	 * answers WOKTOSEND.
	 */
	public synchronized void sendJob(Job jb) {
		job = jb;
		job.setStatus(Job.RUNNING);
		wsChecker.resetIdle();
		ByteBuffer msgbuf = md.makeMessagePacket(
				Message.WNEWJOB, xs.toXML(jb));
		con.putDataForSending(msgbuf);

		file = new File(job.getOwner() + "/" + "Job"
				+ Integer.toString(job.getJobID()) + "/"
				+ job.getCmd().getInMatrix());
		size = file.length();
		// Number of files to upload for this job; read by WFILERECEIVED and counted down by
		// fileSent.
		numFiles = jb.getCmd().getNumFiles();
		con.putDataForSending(md.makeMessagePacket(
				Message.WINMATRIX, xs.toXML(size)));

		wsInfo.setStatus(1);
	}

	public synchronized void abortJob(Job j) {
		ByteBuffer msgbuf = md.makeMessagePacket(
				Message.WABORT, xs.toXML(j));
		con.putDataForSending(msgbuf);
	}

	public WorkstationInfo getWsInfo() {
		return wsInfo;
	}

	public WorkstationChecker getWSChecker() {
		return wsChecker;
	}

}
