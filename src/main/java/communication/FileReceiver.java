package communication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Receives files direct on the disk. Given a client that originated connection.
 * Sets his status afterwards.
 * 
 */
public class FileReceiver {
	private FileOutputStream fos; // for writing incoming data to file
	private FileChannel fc;
	private long size;
	private Connection con;
	
	public FileReceiver(Connection con, File file, long size) throws IOException {
		this.con = con;
		this.size = size;
		fos = new FileOutputStream(file);
		fc = fos.getChannel();
	}
	
	public void receiveFile(ByteBuffer buf) {
		size -= buf.remaining();
		while (buf.hasRemaining()) { // write buffer to file
			try {
				fc.write(buf);
			} catch (IOException e) { // the rest of this buffer is dropped, not written again
				e.printStackTrace();
				break;
			}
		}
		if (size <= 0) { // all data has been received
			try {
				fc.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			LogBox.getInstance().write("---  FILE RECEIVED  ---");
			con.setMessagingStatus(); // change status
			con.getProtocol().fileReceived(); // notify
		}
	}
	
}
