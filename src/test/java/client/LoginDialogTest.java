/*
 * Checks that logging in works when a reply arrives in pieces. A fake server thread on a free port
 * answers the client's login and job-list requests and splits one reply across two writes. A
 * second test checks that LoginDialog's main shows its dialog owned by a Client.
 */
package client;

import static org.junit.Assert.assertTrue;
import static testsupport.Windows.*;

import communication.Job;
import communication.Message;
import communication.MessageDecoder;

import com.thoughtworks.xstream.XStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedList;

import org.junit.Test;

/**
 * Logging in through the login dialog, to a server whose replies come as TCP sends them, and
 * the dialog's own start.
 */
public class LoginDialogTest {

	@Test
	public void replyInTwoPiecesIsReadWhole() throws Exception {
		// Port 0 lets the system pick a free port.
		final ServerSocket server = new ServerSocket(0);
		new Thread(() -> {
			try (Socket s = server.accept()) {
				MessageDecoder md = new MessageDecoder();
				InputStream in = s.getInputStream();
				OutputStream out = s.getOutputStream();
				skipMessage(in); // CLOGIN
				byte[] rep = md.makeMessagePacket(Message.CREP, null).array();
				// Sends the first ten bytes, then pauses half a second before sending the rest, so
				// the client most likely gets the login reply in two reads and must join them.
				out.write(rep, 0, 10);
				out.flush();
				Thread.sleep(500);
				out.write(rep, 10, rep.length - 10);
				skipMessage(in); // CJOBSLIST
				// The job-list request is answered with an empty LinkedList of Job serialized by
				// XStream.
				out.write(md.makeMessagePacket(Message.CREP, new XStream().toXML(new LinkedList<Job>())).array());
				skipMessage(in);
			} catch (Exception e) {
			}
		}).start();
		// startClient returns only when the login dialog closes, which needs both replies to be
		// decoded.
		startClient("dave", server.getLocalPort());
		server.close();
	}

	@Test
	public void mainOpensItsDialogOverAClient() throws Exception {
		int cPort = freePort();
		startServer(cPort, freePort());
		LoginDialog.main(new String[0]);
		login("erin", cPort); // the client's own login comes first
		final LoginDialog d = visible(LoginDialog.class);
		assertTrue(d.getOwner() instanceof Client);
		onEdt(() -> { d.dispose(); return null; });
	}

	/**
	 * Reads and discards bytes up to and including the delimiter, or up to the end of the stream,
	 * which drops one whole request.
	 */
	private static void skipMessage(InputStream in) throws Exception {
		int c;
		while ((c = in.read()) != Message.DELIMITER && c != -1)
			;
	}
}
