/*
 * Drives the Create Job dialog of one client, logged in to a server that is started once for the
 * whole class. It checks three things: a refused create leaves the dialog open and adds no job,
 * the dialog's static main opens it over a new client, and Open fills the four fields from a
 * key=value parameter file picked in the dialog's file chooser.
 */
package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.Windows.*;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Create Job dialog over a logged-in client.
 */
public class CreateJobDialogTest {
	private static Client client;
	private static int port;

	/**
	 * Runs once before all tests, so every test shares this server and client, and port keeps the
	 * client port for the extra login that main needs.
	 */
	@BeforeClass
	public static void login() throws Exception {
		port = freePort();
		startServer(port, freePort());
		client = startClient("bob", port);
	}

	@Test
	public void refusesUnknownCommandAndMissingFile() throws Exception {
		CreateJobDialog d = openCreate(client);
		setText(d, "command", "multiply");
		click(d, "create");
		assertEquals("Greska u parametrima!", ((JLabel) get(d, "status")).getText());
		// The command is now accepted, so the status shown next comes from the check on the named
		// files, and missing.txt does not exist.
		setText(d, "command", "getInverseMatrix");
		setText(d, "inMatrix", "missing.txt");
		setText(d, "data", "");
		click(d, "create");
		assertEquals("Ne postoje datoteke!", ((JLabel) get(d, "status")).getText());
		assertTrue(d.isShowing());
		// Neither refused click created a job, so the refreshed list stays empty.
		assertEquals(0, jobs(client).length);
		d.dispose();
	}

	@Test
	public void mainOpensItsDialogOverAClient() throws Exception {
		CreateJobDialog.main(new String[0]);
		testsupport.Windows.login("bob", port); // the client's own login comes first
		final CreateJobDialog d = visible(CreateJobDialog.class);
		assertTrue(d.getOwner() instanceof Client);
		onEdt(() -> { d.dispose(); return null; });
	}

	@Test
	public void openFillsTheFieldsFromAParameterFile() throws Exception {
		write("params.txt", "command=calculate\ninMatrix=M.txt\ndata=v.txt\nresult=r.txt\n");
		CreateJobDialog d = openCreate(client);
		// Uses clickLater because Open shows the modal chooser, and a blocking click would hold
		// the EDT until the chooser closed.
		clickLater(d, "open");
		final JFileChooser fc = get(d, "fc");
		waitFor(() -> fc.isShowing());
		onEdt(() -> {
			fc.setSelectedFile(new File("params.txt").getAbsoluteFile());
			fc.approveSelection();
			return null;
		});
		// The fields are filled only after the chooser closes, so the test polls on result before
		// it reads the other three.
		waitFor(() -> "r.txt".equals(((JTextField) get(d, "result")).getText()));
		assertEquals("calculate", ((JTextField) get(d, "command")).getText());
		assertEquals("M.txt", ((JTextField) get(d, "inMatrix")).getText());
		assertEquals("v.txt", ((JTextField) get(d, "data")).getText());
		d.dispose();
	}
}
