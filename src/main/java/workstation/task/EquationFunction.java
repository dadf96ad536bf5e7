/*
 * Callable that loads a matrix A, and optionally a vector b, from text files in Jama's Matrix.read
 * format. It runs one operation from the Equations object made by Creator and stores the outcome
 * in its own ResultHolder, which call returns. The operation comes from FunctionType, named either
 * directly or by the job command upper-cased. For a job, file names are built as "Job<id>_<name>",
 * and call first checks that they resolve inside the working directory.
 */
package workstation.task;

import Jama.Matrix;

import communication.Job;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.Callable;

import rs.ac.bg.etf.kdp.math.Creator;
import rs.ac.bg.etf.kdp.math.Equations;

public class EquationFunction implements Callable<ResultHolder> {

	private Equations eq;
	private Job job = null;
	private File fileA;
	private File fileB;
	private double[] b;
	private Matrix A;
	private FunctionType type;
	/**
	 * Filled by call through setMatrix, setArray or setDeterminant, depending on the operation.
	 */
	private ResultHolder rh;
	
	public EquationFunction(String func, File fileA, File fileB) {
		// valueOf throws IllegalArgumentException unless func is exactly a constant name.
		type = FunctionType.valueOf(func);
		this.fileA = fileA;
		this.fileB = fileB;
		eq = Creator.createEquations();
		rh = new ResultHolder();
	}
	
	/**
	 * Leaves fileB null, so unpack reads only A and b stays unset.
	 */
	public EquationFunction(String func, File fileA) {
		this(func, fileA, null);
	}
	
	public EquationFunction(Job job) {
		this.job = job;
		// Upper-casing lets a command name such as "solve" map to SOLVE.
		this.type = FunctionType.valueOf(job.getCmd().getMatOp().toUpperCase());
		// For example, job id 7 with input "A.txt" gives "Job7_A.txt", relative to the working
		// directory.
		fileA = new File("Job" + 
			Integer.toString(job.getJobID()) + 
			"_" + job.getCmd().getInMatrix());
		fileB = null;
		// A second file is used only when the command reports two files; its name comes from
		// getData.
		if (job.getCmd().getNumFiles() == 2) {
			fileB = new File("Job" +
				Integer.toString(job.getJobID()) +
				"_" + job.getCmd().getData());
		}
		eq = Creator.createEquations();
		rh = new ResultHolder();
	}
	
	@Override
	public ResultHolder call() throws Exception {
		// The path check runs only for job-built names; the direct constructors take their files
		// as given.
		if (job != null) {
			checkInWorkingDir(fileA);
			checkInWorkingDir(fileB);
		}
		// unpack prints and swallows read errors, so a missing A shows up as an exception from
		// A.getArray below.
		unpack();
		switch (type) {
		case SOLVE:
			rh.setArray(eq.solve(A.getArray(), b));
			break;
		case CALCULATE:
			rh.setArray(eq.calculate(A.getArray(), b));
			break;
		case GETLUDECOMPOSITION:
			rh.setMatrix(eq.getLUDecomposition(A.getArray()));
			break;
		case GETEIGENVALUEDECOMPOSITION:
			rh.setArray(eq.getEigenvalueDecomposition(A.getArray()));
			break;
		case GETINVERSEMATRIX:
			rh.setMatrix(eq.getInverseMatrix(A.getArray()));
			break;
		case GETMATRIXDETERMINANT:
			rh.setDeterminant(eq.getMatrixDeterminant(A.getArray()));			
		}
		return rh;
	}
	
	/**
	 * Canonical paths resolve ".." and links, so a name escaping the working directory is
	 * rejected. Path.startsWith compares whole name elements, so "/work2" does not match a base of
	 * "/work". Null means no file.
	 */
	private static void checkInWorkingDir(File file) throws IOException {
		if (file == null) {
			return;
		}
		File base = new File(".").getCanonicalFile();
		if (!file.getCanonicalFile().toPath().startsWith(base.toPath())) {
			throw new IOException("Invalid job file name: " + file.getPath());
		}
	}
	
	private void unpack() {
		BufferedReader br1, br2;
		br1 = null;
		br2 = null;
		try {
			br1 = new BufferedReader(new FileReader(fileA));
			A = Matrix.read(br1);
			if (fileB != null) {
				br2 = new BufferedReader(new FileReader(fileB));
				// getColumnPackedCopy flattens column by column, so a one-column file yields b in
				// row order.
				b = Matrix.read(br2).getColumnPackedCopy();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Each reader is closed only if it was opened, so a failure on A leaves br2 untouched.
			try {
				if (br1 != null) {
					br1.close();
				}
				if (br2 != null) {
					br2.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}

	public FunctionType getType() {
		return type;
	}
	
	public Job getJob() {
		return job;
	}

	/**
	 * Throws NullPointerException on instances built without a job.
	 */
	public int getJobID() {
		return job.getJobID();
	}
	
	/**
	 * Standalone check that reads Job1_A.txt and Job1_b.txt from the working directory and prints
	 * A row by row, then b one value per line.
	 */
	public static void main(String[] argv) {
		File fileA = new File("Job1_A.txt");
		try {
			BufferedReader br = new BufferedReader(new FileReader(fileA));
			Matrix m = Matrix.read(br);
			double[][] matrix = m.getArray();
			for (int i=0; i<matrix.length; i++) {
				for (int j=0; j<matrix[0].length; j++) {
					if (j != 0) {
						System.out.print(" ");
					}
					System.out.print(matrix[i][j]);
				}
				System.out.print("\n");
			}
			File fileB = new File("Job1_b.txt");
			if (fileB != null) {
				br = new BufferedReader(new FileReader(fileB));
				Matrix B = Matrix.read(br);
				double[] b = B.getColumnPackedCopy();
				System.out.println("aaaa");
				for (int i=0; i<b.length; i++) {
					System.out.println(b[i]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
