package workstation.task;

/**
 * Result of one EquationFunction: a matrix (type 1), an array (type 2) or a
 * determinant (type 3), whichever was set last.
 */
public class ResultHolder {
	private int type;
	private double[][] matrix;
	private double[] array;
	private double determinant;

	public void setMatrix(double[][] matrix) {
		this.matrix = matrix;
		type = 1;
	}

	public void setArray(double[] array) {
		this.array = array;
		type = 2;
	}

	public void setDeterminant(double determinant) {
		this.determinant = determinant;
		type = 3;
	}

	public double[][] getMatrix() {
		return matrix;
	}

	public double[] getArray() {
		return array;
	}

	public double getDeterminant() {
		return determinant;
	}

	public int getType() {
		return type;
	}
}
