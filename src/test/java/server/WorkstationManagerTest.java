/*
 * Tests how jobs are sent to workstations, with one server and one client started for the whole
 * class, workstations started inside each test and all of them stopped after it. Jobs created
 * before any workstation exists run once one logs in. An aborted job's files never reach a
 * workstation, and failed jobs give back their slots. When a workstation drops, only its running
 * jobs move to the next one. A raw-socket fake workstation takes the files but never sends a
 * result, which keeps jobs in RUNNING for the last test.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static testsupport.Windows.*;

import client.Client;

import com.thoughtworks.xstream.XStream;

import communication.Message;
import communication.MessageDecoder;
import communication.Station;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import workstation.Workstation;

/**
 * Dispatching of jobs to workstations, on a server started by its window.
 */
public class WorkstationManagerTest {
	private static int wPort;
	private static Client client;

	@BeforeClass
	public static void start() throws Exception {
		int cPort = freePort();
		wPort = freePort();
		startServer(cPort, wPort);
		client = startClient("carol", cPort);
		write("A.txt", "4 3\n6 3\n");
		write("b.txt", "10\n12\n");
		write("S.txt", "1 2\n2 4\n");
	}

	/**
	 * Clicks stop on every showing Workstation window and then waits until the manager's list is
	 * empty, so the next test starts with no workstation registered.
	 */
	@After
	public void stopWorkstations() throws Exception {
		for (Window w : Window.getWindows())
			if (w instanceof Workstation && w.isShowing())
				click(w, "stop");
		noWorkstationLeft();
	}

	private static void noWorkstationLeft() throws Exception {
		waitFor(() -> WorkstationManager.getInstance().getWorkstationList().isEmpty());
	}

	/**
	 * Every job here uses b.txt as data and x.txt as the result, and only the matrix file changes.
	 */
	private static int solve(String a) throws Exception {
		return createJob(client, "solve", a, "b.txt", "x.txt");
	}

	@Test
	public void jobsWaitingForAWorkstationAllRun() throws Exception {
		int first = solve("A.txt");
		int second = solve("A.txt");
		startWorkstation(wPort, 2);
		waitStatus(client, first, "DONE");
		waitStatus(client, second, "DONE");
	}

	@Test
	public void abortedJobIsNeverSent() throws Exception {
		int aborted = solve("A.txt");
		// Job<id>_A.txt is the name under which a workstation's task reads its matrix, as in
		// TaskTest. Deleting it first means that, if it is still absent later, the aborted job was
		// never sent.
		new File("Job" + aborted + "_A.txt").delete(); // left by an earlier run
		select(client, aborted, "abort");
		assertEquals("ABORTED", status(client, aborted));
		startWorkstation(wPort, 1);
		int next = solve("A.txt");
		waitStatus(client, next, "DONE");
		assertEquals("ABORTED", status(client, aborted));
		assertFalse(exists("Job" + aborted + "_A.txt"));
	}

	@Test
	public void failedJobsGiveTheirSlotsBack() throws Exception {
		startWorkstation(wPort, 2);
		// S.txt is singular because its second row is twice the first, so solve fails. Both
		// failures must free the two slots before the third job can run.
		int f1 = solve("S.txt");
		int f2 = solve("S.txt");
		waitStatus(client, f1, "FAILED");
		waitStatus(client, f2, "FAILED");
		waitStatus(client, solve("A.txt"), "DONE");
	}

	@Test
	public void onlyTheRunningJobsMoveToTheNextWorkstation() throws Exception {
		// With one slot, the done job runs on this workstation before it is stopped.
		Workstation w = startWorkstation(wPort, 1);
		int done = solve("A.txt");
		waitStatus(client, done, "DONE");
		click(w, "stop");
		noWorkstationLeft();

		// three jobs running on a workstation that goes
		AtomicInteger files = new AtomicInteger();
		Socket holding = holdingStation(3, files);
		int[] running = new int[3];
		for (int i = 0; i < running.length; i++) {
			running[i] = solve("A.txt");
			// Each solve job sends two files, the matrix and the data, so after job i the fake
			// station has counted 2*(i+1) files; the third job, for example, brings the count to
			// 6.
			final int all = 2 * (i + 1);
			waitFor(() -> files.get() == all);
			assertEquals("RUNNING", status(client, running[i]));
		}
		// Closing the socket drops the fake station. The manager must remove it, and the job that
		// is already done must stay DONE instead of being sent again.
		holding.close();
		noWorkstationLeft();
		assertEquals("DONE", status(client, done));

		// The new one-slot workstation runs the three moved jobs one after another.
		startWorkstation(wPort, 1);
		for (int id : running)
			waitStatus(client, id, "DONE");
		assertEquals("DONE", status(client, done));
	}

	/** A workstation that logs in, takes each job's files, answers pings and never sends a result. */
	private static Socket holdingStation(int maxJobs, final AtomicInteger files) throws Exception {
		// Logs in with WLOGIN carrying an XStream-serialized Station that has an empty address, a
		// free port and the given job limit.
		final Socket s = new Socket("127.0.0.1", wPort);
		final MessageDecoder md = new MessageDecoder();
		final OutputStream out = s.getOutputStream();
		out.write(md.makeMessagePacket(Message.WLOGIN, new XStream().toXML(new Station("", freePort(), maxJobs))).array());
		new Thread(() -> {
			try {
				DataInputStream in = new DataInputStream(s.getInputStream());
				// The loop ends only through an IOException, such as end of stream when either
				// side closes the socket.
				while (true) {
					ByteArrayOutputStream b = new ByteArrayOutputStream();
					int c;
					// Collects one message up to its delimiter byte and keeps the delimiter, so
					// decodeMessage gets a whole packet.
					while ((c = in.readByte()) != Message.DELIMITER)
						b.write(c);
					b.write(c);
					md.decodeMessage(ByteBuffer.wrap(b.toByteArray()));
					Message m = md.nextMessage();
					if (m.getType() == Message.WPING)
						out.write(md.makeMessagePacket(Message.WPONG, null).array());
					// For each file announcement it answers WOKTOSEND and reads as many raw bytes
					// as the number formed by all the digits in the message data. It then confirms
					// with WFILERECEIVED and counts the file.
					if (m.getType() == Message.WINMATRIX || m.getType() == Message.WDATA) {
						out.write(md.makeMessagePacket(Message.WOKTOSEND, null).array());
						in.readFully(new byte[Integer.parseInt(m.getData().replaceAll("\\D", ""))]);
						out.write(md.makeMessagePacket(Message.WFILERECEIVED, null).array());
						files.incrementAndGet();
					}
				}
			} catch (IOException closed) {
			}
		}).start();
		return s;
	}
}
