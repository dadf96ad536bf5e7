/*
 * STAND-IN for the course math library rs.ac.bg.etf.kdp.math, which no package registry
 * serves. Written from its callers in this project alone; see README.md.
 */
package rs.ac.bg.etf.kdp.math;

import Jama.EigenvalueDecomposition;
import Jama.LUDecomposition;
import Jama.Matrix;

/**
 * Matrix operations, handed on to Jama. What Jama refuses (a singular or non-square matrix)
 * throws.
 */
public class Equations {

	/**
	 * @return x of Ax=b
	 */
	public double[] solve(double[][] A, double[] b) {
		return new Matrix(A).solve(new Matrix(b, b.length)).getColumnPackedCopy();
	}

	/**
	 * @return the product A*b
	 */
	public double[] calculate(double[][] A, double[] b) {
		return new Matrix(A).times(new Matrix(b, b.length)).getColumnPackedCopy();
	}

	/**
	 * @return L's multipliers below the diagonal and U on and above it, in one matrix
	 */
	public double[][] getLUDecomposition(double[][] A) {
		LUDecomposition lu = new LUDecomposition(new Matrix(A));
		double[][] l = lu.getL().getArray();
		double[][] u = lu.getU().getArray();
		double[][] r = new double[A.length][A[0].length];
		for (int i = 0; i < r.length; i++) {
			for (int j = 0; j < r[i].length; j++) {
				r[i][j] = i > j ? l[i][j] : u[i][j];
			}
		}
		return r;
	}

	/**
	 * @return the real parts of A's eigenvalues
	 */
	public double[] getEigenvalueDecomposition(double[][] A) {
		return new EigenvalueDecomposition(new Matrix(A)).getRealEigenvalues();
	}

	public double[][] getInverseMatrix(double[][] A) {
		return new Matrix(A).inverse().getArray();
	}

	public double getMatrixDeterminant(double[][] A) {
		return new Matrix(A).det();
	}
}
