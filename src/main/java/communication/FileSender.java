package communication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * For sending files to network. Given a client that originated connection.
 * Sets his status afterwards.
 * 
 */
public class FileSender {
	private FileInputStream fis;
	private FileChannel fc;
	private long size;
	private Connection con;
	
	public FileSender(Connection con, File file) throws IOException {
		this.con = con;
		fis = new FileInputStream(file);
		fc = fis.getChannel();
		size = fc.size();
	}
	
	public void sendFile() {
		ByteBuffer buf = ByteBuffer.allocate(8*1024);
		int rc = 0;
		try {
			rc = fc.read(buf); // read from file to buffer
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if (rc > 0) { // -1 at end of file must not grow the remaining size
			size -= rc;
		}
		buf.flip(); // prepare to write it to channel
		con.putDataForSending(buf); // buffer is ready for sending
		if (size <= 0) { // all data has been sent
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			LogBox.getInstance().write("---  FILE SENT  ---");
			con.setMessagingStatus(); // change status
			con.getProtocol().fileSent(); // notify
		}
	}
	
	public long left() {
		return size;
	}

}
