package server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.Windows.*;

import Jama.Matrix;

import client.Client;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * Server, workstation and client, each through its own window, run a solve job from the
 * client's Create to its Result; then the server stops, starts again and runs a job on a new
 * workstation, whose result a new client asks for after the server has lost it.
 */
public class WholePathTest {

	@Test(timeout = 120000)
	public void solveJobFromCreateToResultThenStop() throws Exception {
		int cPort = freePort(), wPort = freePort();
		Server s = startServer(cPort, wPort);
		startWorkstation(wPort, 2);
		Client c = startClient("alice", cPort);
		write("A.txt", "4 3\n6 3\n");
		write("b.txt", "10\n12\n");
		int id = createJob(c, "solve", "A.txt", "b.txt", "x.txt");
		assertTrue(exists("alice/Job" + id + "/A.txt"));
		assertTrue(exists("alice/Job" + id + "/b.txt"));
		waitStatus(c, id, "DONE");
		assertTrue(exists("alice/Job" + id + "/x.txt"));
		new File("x.txt").delete();
		select(c, id, "result");
		double[] x = Matrix.read(new BufferedReader(new FileReader("x.txt"))).getColumnPackedCopy();
		assertArrayEquals(new double[] { 1, 2 }, x, 1e-9);

		click(s, "stop");
		waitFor(() -> {
			try {
				SocketChannel.open(new InetSocketAddress("127.0.0.1", cPort)).close();
				return false;
			} catch (ConnectException refused) {
				return true;
			}
		});

		// after Start the job goes past the workstation connected at the Stop to a new one, and is logged
		click(s, "start");
		startWorkstation(wPort, 2);
		Client again = startClient("alice", cPort);
		int next = createJob(again, "getMatrixDeterminant", "A.txt", "", "d.txt");
		waitStatus(again, next, "DONE");
		assertTrue(Files.readAllLines(Paths.get(Logger.FILE)).contains("Posao ID:" + next + " Status:DONE"));

		// a result file the server no longer has comes as an empty file, and the client goes on
		new File("alice/Job" + next + "/d.txt").delete();
		select(again, next, "result");
		assertEquals(0, new File("d.txt").length());
		assertEquals("DONE", status(again, next));
	}
}
