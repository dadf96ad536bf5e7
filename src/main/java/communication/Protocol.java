package communication;

import java.nio.ByteBuffer;

/**
 * Interface describing protocols involved in the communication.
 * 
 */
public interface Protocol extends ErrorHandler {
	/**
	 * Methods that takes the byte received and parses it; might need
	 * data buffering, if network messages are split in several TCP packets.
	 * 
	 * @param buf - incoming data
	 */
	public void decode(ByteBuffer buf);
	
	/**
	 * Added so Protocol could contact/access Connection
	 */
	public void setConnection(Connection con);
	
	public void registerOver();
	
	/**
	 * Signals receiving of one of the files in network message.
	 */
	public void fileReceived();
	
	public void fileSent();
}
