/*
 * Runs each matrix operation through a workstation Task on A = [4 3; 6 3] and b = [10; 12], then
 * checks the matrix Jama reads back from the result file. The Task reports over a connection
 * registered with a running SelectorThread. Its peer is a local ServerSocket that only accepts, so
 * nothing reads what is sent.
 */
package workstation.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static testsupport.Windows.freePort;
import static testsupport.Windows.write;

import Jama.Matrix;

import communication.Command;
import communication.Job;
import communication.SelectorThread;
import communication.ServerStationProtocol;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

import org.junit.Test;

/**
 * Each operation's result file as the workstation writes it, for A = [4 3; 6 3] and b = [10; 12].
 */
public class TaskTest {

	/**
	 * Writes A and b under the Job<id>_ file names the task reads and runs the Task on the calling
	 * thread, and the result file is read right after run returns.
	 */
	private double[][] run(ServerStationProtocol ssp, String op) throws Exception {
		Job job = new Job("t", new Command(op, "A.txt", "b.txt", "x.txt"));
		write("Job" + job.getJobID() + "_A.txt", "4 3\n6 3\n");
		write("Job" + job.getJobID() + "_b.txt", "10\n12\n");
		new Task(new EquationFunction(job), ssp.getConnection()).run();
		BufferedReader r = new BufferedReader(new FileReader("Job" + job.getJobID() + "_x.txt"));
		return Matrix.read(r).getArray();
	}

	@Test
	public void eachOperationWritesItsResultFile() throws Exception {
		// A plain ServerSocket accepts the channel so the protocol has a connected peer.
		ServerSocket server = new ServerSocket(0);
		SocketChannel ch = SocketChannel.open(new InetSocketAddress("127.0.0.1", server.getLocalPort()));
		server.accept();
		SelectorThread st = new SelectorThread();
		st.start();
		ServerStationProtocol ssp = new ServerStationProtocol(1, freePort());
		st.registerChannel(ch, ssp);

		// Solving 4x+3y=10 and 6x+3y=12 gives x=1, y=2. The product A·b is 4·10+3·12=76 and
		// 6·10+3·12=96.
		assertArrayEquals(new double[] { 1, 2 }, col(run(ssp, "solve")), 1e-9);
		assertArrayEquals(new double[] { 76, 96 }, col(run(ssp, "calculate")), 1e-9);
		// Pivoting puts row 6 3 first. The multiplier 4/6 sits below the diagonal, and U's
		// 3-(4/6)·3=1 sits on it.
		double[][] lu = run(ssp, "getLUDecomposition");
		assertArrayEquals(new double[] { 6, 3 }, lu[0], 1e-9);
		assertArrayEquals(new double[] { 4.0 / 6, 1 }, lu[1], 1e-9);
		// The eigenvalues come in no fixed order, so they are sorted. Trace 7 and determinant -6
		// give (7±√73)/2.
		double[] eig = col(run(ssp, "getEigenvalueDecomposition"));
		Arrays.sort(eig);
		assertArrayEquals(new double[] { (7 - Math.sqrt(73)) / 2, (7 + Math.sqrt(73)) / 2 }, eig, 1e-9);
		// The inverse is the adjugate over det -6: [3 -3; -6 4]/-6 = [-0.5 0.5; 1 -4/6].
		double[][] inv = run(ssp, "getInverseMatrix");
		assertArrayEquals(new double[] { -0.5, 0.5 }, inv[0], 1e-9);
		assertArrayEquals(new double[] { 1, -4.0 / 6 }, inv[1], 1e-9);
		// 4·3-3·6 = -6, read back as a one-by-one matrix.
		assertEquals(-6, run(ssp, "getMatrixDeterminant")[0][0], 1e-9);
		st.stop();
		server.close();
	}

	/**
	 * Packs a matrix column by column into one array, so a column vector becomes its plain
	 * entries.
	 */
	private static double[] col(double[][] m) {
		return new Matrix(m).getColumnPackedCopy();
	}
}
