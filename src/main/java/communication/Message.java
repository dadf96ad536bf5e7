package communication;

/**
 * Represents message passed over network. Message can be one of the types, which
 * signifies the use as for instance login/logout requests, results,... Each type is paired
 * with optional data, in many cases only signaling occurs (just type). Messages usually
 * set Protocol invariants, for instance that CINMATRIX file is sent before CDATA. 
 *  
 */
public class Message {
	public static final byte DELIMITER = (byte) 3; // Delimits message ends
	
	// Client to server messages
	public static final int CLOGIN = 1;
	public static final int CJOBSLIST = 2;
	public static final int CNEWJOB = 3;
	public static final int CABORTJOB = 4;
	public static final int CINMATRIX = 5;
	public static final int CDATA = 6;
	public static final int CGETRESULT = 7;
	public static final int CRESULT = 8;
	public static final int CREP = 9;
	
	// Workstation to server messages
	public static final int WLOGIN = 10;
	public static final int WJOBFINISHED = 11;
	public static final int WJOBFAILED = 12;
	public static final int WPING = 13;
	public static final int WPONG = 14;
	
	// Server to workstation messages
	public static final int WSLIST = 15;
	public static final int WNEWJOB = 16;
	public static final int WABORT = 17;
	public static final int WINMATRIX = 18;
	public static final int WDATA = 19;
	public static final int WOKTOSEND = 20;
	public static final int WFILERECEIVED = 21;
	public static final int WRESULT = 22;
	
	// messages to clients
	public static final int OK = 101;
	
	private int type; // type of the message
	private String data; // NOTE: this data field must be serialized if not null
	
	public Message(int type, String data) {
		this.type = type;
		this.data = data;
	}
	
	public Message() {
		
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
