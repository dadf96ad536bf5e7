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
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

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
		int f1 = solve("S.txt");
		int f2 = solve("S.txt");
		waitStatus(client, f1, "FAILED");
		waitStatus(client, f2, "FAILED");
		waitStatus(client, solve("A.txt"), "DONE");
	}

	@Test
	public void onlyTheRunningJobMovesToTheNextWorkstation() throws Exception {
		Workstation w = startWorkstation(wPort, 1);
		int done = solve("A.txt");
		waitStatus(client, done, "DONE");
		click(w, "stop");
		noWorkstationLeft();

		// a workstation that takes the job's files and never answers
		SocketChannel silent = SocketChannel.open(new InetSocketAddress("127.0.0.1", wPort));
		ByteBuffer login = new MessageDecoder().makeMessagePacket(Message.WLOGIN,
				new XStream().toXML(new Station("", freePort(), 1)));
		while (login.hasRemaining())
			silent.write(login);
		int running = solve("A.txt");
		waitStatus(client, running, "RUNNING");
		silent.close();
		noWorkstationLeft();
		assertEquals("DONE", status(client, done));

		startWorkstation(wPort, 1);
		waitStatus(client, running, "DONE");
		assertEquals("DONE", status(client, done));
	}
}
