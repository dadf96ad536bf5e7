package communication;

/**
 * Container class for commands which clients remotely invoke
 * 
 */
public class Command {
	private String matOp; // operation
	private String inMatrix; // input matrix
	private String data; // data file, specific for operation
	private String result; // result file
	private int numFiles;
	
	public Command(String matOp, String inMatrix, String data, String result) {
		this.matOp = matOp;
		this.inMatrix = inMatrix;
		this.data = data;
		this.result = result;
		numFiles = 2;
	}
	
	public Command(String matOp, String inMatrix, String result) {
		this(matOp, inMatrix, null, result);
		numFiles = 1;
	}

	public String getMatOp() {
		return matOp;
	}

	public String getInMatrix() {
		return inMatrix;
	}

	public String getData() {
		return data;
	}

	public String getResult() {
		return result;
	}
	
	public int getNumFiles() {
		return numFiles;
	}

}
