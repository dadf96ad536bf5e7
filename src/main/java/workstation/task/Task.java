/*
 * FutureTask that runs an EquationFunction and, in its done hook, writes the result to the job's
 * result file and reports through the connection's ServerStationProtocol. A cancel only removes
 * the task from the protocol. A null result or any exception marks the job failed. Otherwise the
 * result is written in the format its holder type selects, and the job is sent once the connection
 * is messaging.
 */
package workstation.task;

import communication.Connection;
import communication.ServerStationProtocol;
import communication.Station;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.concurrent.FutureTask;

public class Task extends FutureTask<ResultHolder>{
	
	private EquationFunction ef;
	private Connection con;
	/**
	 * Kept only for getSList and setSList; done does not read it.
	 */
	private LinkedList<Station> sList;
	
	public Task(EquationFunction ef, Connection con) {
		super(ef);
		this.ef = ef;
		this.con = con;
	}

	@Override
	protected void done() {
		PrintWriter output = null;
		ServerStationProtocol ssp = (ServerStationProtocol)con.getProtocol();
		try {
			// For example, job 3 with result "X.txt" writes "Job3_X.txt"; any existing file is
			// truncated. If jobFile rejects the name, output stays null and the writes below
			// throw, which marks the job failed.
			output = new PrintWriter(new FileOutputStream(jobFile("Job" + Integer.toString(ef.getJob().getJobID()) +
					"_" + ef.getJob().getCmd().getResult())));
			
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// get would throw CancellationException here, so a cancel skips it.
		if (isCancelled()) {
			if (output != null) {
				output.close();
			}
			ssp.removeTask(ef.getJobID());
			return;
		} else {
			try {
				ResultHolder rh = get();
				if (rh != null) {
					// Code 1 writes one matrix row per line, space-separated; code 2 writes one
					// value per line; code 3 writes the single determinant.
					switch (rh.getType()) {
					case 1:
						double matrix[][] = rh.getMatrix();
						for (int i=0; i<matrix.length; i++) {
							for (int j=0; j<matrix[0].length; j++) {
								if (j != 0) {
									output.print(" ");
								}
								output.print(matrix[i][j]);
							}
							output.print("\n");
						}
						matrix = null;
						break;
					case 2:
						double array[] = rh.getArray();
						for (int i=0; i<array.length; i++) {
							output.println(array[i]);
						}
						array = null;
						break;
					case 3:
						double det = rh.getDeterminant();
						output.print(det);
						break;
					}
					rh = null;
					output.close();
					// Polls every 100 ms until the connection is back in messaging, holding this thread
					// the whole time.
					while (con.getCommStatus() != Connection.MESSAGING) {
						Thread.sleep(100);
					}
					// Output was closed above, so the result file is flushed before the job is
					// sent.
					ssp.sendJob(ef.getJob());
						
					return;
				} else {
					ssp.jobFailed(ef.getJob());
				}
				
			} catch (Exception e) {
				ssp.jobFailed(ef.getJob());
				e.printStackTrace();
			} finally {
				// Closed on each path; the result path has closed it already.
				if (output != null) {
					output.close();
				}
			}
		}
	}

	/**
	 * Same canonical-path check as in EquationFunction; FileNotFoundException is an IOException,
	 * so done catches it.
	 */
	private static File jobFile(String name) throws IOException {
		File base = new File(".").getCanonicalFile();
		File file = new File(name);
		if (!file.getCanonicalFile().toPath().startsWith(base.toPath())) {
			throw new FileNotFoundException(name);
		}
		return file;
	}

	public LinkedList<Station> getSList() {
		return sList;
	}

	public void setSList(LinkedList<Station> sList) {
		this.sList = sList;
	}
}
