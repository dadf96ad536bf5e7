/*
 * Server side of the client protocol. decode turns raw bytes into messages through MessageDecoder
 * and acts on each one by type, mostly by answering with a CREP packet queued on the connection.
 * The fields jb, file, size and numFiles carry state between calls, so order matters: CNEWJOB must
 * come before CINMATRIX and CDATA, which switch the connection to file receiving. CRESULT must
 * come before CGETRESULT, which streams the file that CRESULT chose. Each finished upload calls
 * fileReceived, which counts down until the job is handed to JobManager.
 */
package communication;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

import server.JobManager;
import server.Logger;
import server.WorkstationManager;

/**
 * Class describing server's side for the protocol communicating between the server
 * and a client
 * 
 */
public class ClientServerProtocol implements Protocol {
	private final XStream xs = createXStream(); // for parsing messages
	private final MessageDecoder md = new MessageDecoder(); // for decoding and encoding messages
	private Connection con = null; // used for sending data
	private JobManager jm = JobManager.getInstance();
	private Job jb = null; // job being received
	private File file; // file being sent/received
	private long size = 0; // file size
	private int numFiles = 0; // number of files to be sent
	private Logger logger = Logger.getInstance();
	
	/**
	 * Deserialization is limited to null, primitives and the four listed types, so a payload
	 * naming any other class throws inside decode and is caught there.
	 */
	private static XStream createXStream() {
		XStream x = new XStream();
		x.addPermission(NoTypePermission.NONE);
		x.addPermission(NullPermission.NULL);
		x.addPermission(PrimitiveTypePermission.PRIMITIVES);
		x.allowTypes(new Class[] { String.class, Long.class, Command.class, Job.class });
		return x;
	}
	
	@Override
	public void decode(ByteBuffer buf) {
		Message msg = null;
		// Every complete delimited message goes onto the decoder's list, and a trailing partial
		// message waits for the next buffer.
		md.decodeMessage(buf);
		// The catch sits outside the loop, so one failing message ends this call, and messages
		// still in the decoder's list wait for the next decode.
		try {
			while (md.hasMoreMessages()) {
				msg = md.nextMessage();
				if (msg != null) {
					switch (msg.getType()) {
					case Message.CLOGIN:
						LogBox.getInstance().write("CLOGIN");
						// registracija
						String name = (String) xs.fromXML(msg.getData());
						jm.registerClient(name, con);
						con.putDataForSending(md.makeMessagePacket(Message.CREP, null));
						break;
					case Message.CJOBSLIST:
						LogBox.getInstance().write("CJOBLIST");
						// lista poslova
						List<Job> jList = jm.getJobList(con);
						String str = xs.toXML(jList);
						con.putDataForSending(md.makeMessagePacket(Message.CREP, str));
						break;
					case Message.CNEWJOB: // server prima novi posao
						LogBox.getInstance().write("CNEWJOB");
						Command cmd = (Command) xs.fromXML(msg.getData());
						jb = jm.jobArrived(con, cmd);
						// This is two when the command names a data file and one otherwise, and
						// fileReceived counts it down.
						numFiles = cmd.getNumFiles();
						logger.write("Stigao posao na server - ID:" + jb.getJobID());
						con.putDataForSending(md.makeMessagePacket(Message.CREP,
								null));
						break;
					case Message.CABORTJOB: // zahtev za prekid posla
						LogBox.getInstance().write("CABORT");
						// No reply is sent for an abort.
						Job j = (Job) xs.fromXML(msg.getData());
						WorkstationManager.getInstance().abortJob(j.getJobID());
						break;
					case Message.CINMATRIX:
						LogBox.getInstance().write("CINMATRIX");
						size = (Long) xs.fromXML(msg.getData());
						// This needs jb from an earlier CNEWJOB; for owner u1 and job 3 the path
						// is u1/Job3/ followed by the input matrix name. The reply is queued
						// before the state switch, and the file-receiving state still writes
						// queued data.
						file = new File(jb.getOwner() + "/" + "Job" + Integer.toString(jb.getJobID()) + "/" + jb.getCmd().getInMatrix());
						file.createNewFile();
						con.putDataForSending(md.makeMessagePacket(Message.CREP, null));
						con.setFileReceivingStatus(file, size);
						break;
					case Message.CDATA:
						LogBox.getInstance().write("CDATA");
						size = (Long) xs.fromXML(msg.getData());
						file = new File(jb.getOwner() + "/" + "Job" + Integer.toString(jb.getJobID()) + "/" + jb.getCmd().getData());
						file.createNewFile();
						con.putDataForSending(md.makeMessagePacket(Message.CREP, null));
						con.setFileReceivingStatus(file, size);
						break;
					case Message.CGETRESULT:
						LogBox.getInstance().write("CGETRESULT");
						// This streams whatever file and size the last CRESULT chose; with no file
						// set, the connection stays in messaging.
						con.setFileSendingStatus(file, size);
						break;
					case Message.CRESULT:
						LogBox.getInstance().write("CRESULT");
						// Owner and result name come from this client's own job with the requested
						// ID; an ID the client has no job with ends in an exception here.
						jb = jm.getJob(con, ((Job) xs.fromXML(msg.getData())).getJobID());
						file = new File(jb.getOwner() + "/" + "Job" + Integer.toString(jb.getJobID()) + "/" + jb.getCmd().getResult());
						// The size is zero when the result file does not exist.
						size = file.length();
						con.putDataForSending(md.makeMessagePacket(Message.CRESULT, xs.toXML(size)));
						break;
					}
				} else {
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void handleError(int type) {
		// The error type is ignored.
		jm.removeClientConnection(con);
	}

	@Override
	public void setConnection(Connection con) {
		this.con = con;
	}

	@Override
	public void fileReceived() {
		// For a two-file job the first call leaves 1 and only acknowledges, and the second reaches
		// 0 and hands the job on.
		numFiles--;
		con.putDataForSending(md.makeMessagePacket(Message.CREP, null));
		if (numFiles <= 0) { // sve datoteke posla stigle
			jm.jobFilesReceived(jb);
		}
	}

	@Override
	public void fileSent() {
	}

	@Override
	public void registerOver() {
	}

}
