package communication;

import java.io.File;
import java.nio.ByteBuffer;

import javax.swing.JTextArea;

import org.junit.Test;

/**
 * Receiving a file onto a disk that refuses the write.
 */
public class FileReceiverTest {

	@Test(timeout = 10000)
	public void failedWriteEndsTheReceive() throws Exception {
		LogBox.getInstance().setLogBox(new JTextArea());
		Connection con = new Connection(null, new ClientServerProtocol() {
			@Override
			public void fileReceived() {
			}
		});
		// every write to /dev/full fails as on a full disk
		new FileReceiver(con, new File("/dev/full"), 3).receiveFile(ByteBuffer.wrap(new byte[] { 1, 2, 3 }));
	}
}
