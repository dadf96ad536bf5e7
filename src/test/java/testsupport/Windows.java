/*
 * Test helpers that start the server, workstation and client windows and work them by reading
 * their private fields through reflection, with Swing calls run on the event dispatch thread.
 * waitFor polls a condition every 100 ms for up to 30 s. The job helpers get a job's ID and status
 * from the client's refreshed list text, where each entry must contain _Job<id>_ and end with a
 * space and the status.
 */
package testsupport;

import client.Client;
import client.CreateJobDialog;
import client.LoginDialog;

import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import server.Server;
import workstation.Workstation;

/**
 * Drives the three programs' real windows through their own fields and buttons.
 */
public class Windows {
	public static final long TIMEOUT = 30000;

	public static int freePort() throws IOException {
		// Binding port 0 makes the system choose a free port; the socket is then closed and only
		// the number is returned.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	public static void write(String name, String text) throws IOException {
		try (FileWriter w = new FileWriter(name)) {
			w.write(text);
		}
	}

	/** A private field of the window. */
	@SuppressWarnings("unchecked")
	public static <T> T get(Object o, String name) throws Exception {
		// getDeclaredField sees only fields declared in the object's own class, not inherited
		// ones. The cast to T is unchecked, so a wrong type fails at the caller's assignment.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	public static <T> T onEdt(final Callable<T> c) throws Exception {
		// Runs c on the EDT with invokeAndWait and carries its result and any exception back in
		// one-element arrays, so the exception is rethrown on the calling thread.
		final Object[] r = new Object[1];
		final Exception[] ex = new Exception[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					r[0] = c.call();
				} catch (Exception e) {
					ex[0] = e;
				}
			}
		});
		if (ex[0] != null)
			throw ex[0];
		@SuppressWarnings("unchecked")
		T t = (T) r[0];
		return t;
	}

	public static <T> T waitFor(Callable<T> c) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (System.currentTimeMillis() < end) {
			T t = c.call();
			// Null and Boolean.FALSE mean not yet. Any other value, including a non-Boolean one,
			// ends the wait and is returned.
			if (t != null && !Boolean.FALSE.equals(t))
				return t;
			Thread.sleep(100);
		}
		// Fails the test after TIMEOUT milliseconds without success.
		throw new AssertionError("timed out");
	}

	public static void setText(Object window, String field, final String text) throws Exception {
		final JTextField f = get(window, field);
		onEdt(() -> { f.setText(text); return null; });
	}

	/** Clicks and waits for the button's action to end. */
	public static void click(Object window, String button) throws Exception {
		final AbstractButton b = get(window, button);
		// doClick runs the action listeners before it returns, so the action has ended when click
		// returns. A modal dialog opened by that action would block it.
		onEdt(() -> { b.doClick(); return null; });
	}

	/** Clicks without waiting, for a button that opens a modal dialog. */
	public static void clickLater(Object window, String button) throws Exception {
		final AbstractButton b = get(window, button);
		// invokeLater returns at once, so the caller can then find the opened dialog with visible.
		SwingUtilities.invokeLater(() -> b.doClick());
	}

	public static <T extends Window> T visible(final Class<T> type) throws Exception {
		return waitFor(() -> {
			// Returns the first showing window of the given class among all the application's
			// windows.
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing())
					return type.cast(w);
			return null;
		});
	}

	public static Server startServer(int cPort, int wPort) throws Exception {
		// Builds the window on the EDT, types the ports into its cPort and wPort fields and clicks
		// its start button.
		Server s = onEdt(() -> new Server());
		s.setVisible(true);
		setText(s, "cPort", "" + cPort);
		setText(s, "wPort", "" + wPort);
		click(s, "start");
		return s;
	}

	public static Workstation startWorkstation(int wPort, int maxJobs) throws Exception {
		Workstation w = onEdt(() -> new Workstation());
		w.setVisible(true);
		setText(w, "sPort", "" + wPort);
		// Each workstation gets its own free listening port.
		setText(w, "wsPort", "" + freePort());
		setText(w, "mJobs", "" + maxJobs);
		click(w, "start");
		return w;
	}

	/** Fills the login dialog that a new Client opens and connects. */
	public static Client login(String name, int cPort) throws Exception {
		final LoginDialog ld = visible(LoginDialog.class);
		setText(ld, "id", name);
		setText(ld, "port", "" + cPort);
		click(ld, "connect");
		// The dialog hides only after the login finishes, and its owner is the Client that opened
		// it.
		waitFor(() -> !ld.isShowing());
		return (Client) ld.getOwner();
	}

	public static Client startClient(String name, int cPort) throws Exception {
		// The Client is built later on the EDT and opens its login dialog, which login then waits
		// for.
		SwingUtilities.invokeLater(() -> new Client().setVisible(true));
		return login(name, cPort);
	}

	public static CreateJobDialog openCreate(Client c) throws Exception {
		clickLater(c, "create");
		return visible(CreateJobDialog.class);
	}

	/** Creates a job through the Create dialog and returns its ID. */
	public static int createJob(Client c, String cmd, String a, String b, String x) throws Exception {
		final CreateJobDialog d = openCreate(c);
		setText(d, "command", cmd);
		setText(d, "inMatrix", a);
		setText(d, "data", b);
		setText(d, "result", x);
		click(d, "create");
		waitFor(() -> !d.isShowing());
		// The new job is taken to be the last entry in the list. For an entry of the form
		// ..._Job12_..., the text between _Job and the last underscore gives the ID 12.
		String[] all = jobs(c);
		String last = all[all.length - 1];
		return Integer.parseInt(last.substring(last.indexOf("_Job") + 4, last.lastIndexOf('_')));
	}

	/** Refresh, then the list as the client shows it. */
	public static String[] jobs(Client c) throws Exception {
		// Clicks refresh first so the list model lmodel shows the server's jobs, then copies each
		// entry's toString on the EDT.
		click(c, "refresh");
		final DefaultListModel<?> m = get(c, "lmodel");
		return onEdt(() -> {
			String[] r = new String[m.size()];
			for (int i = 0; i < r.length; i++)
				r[i] = m.get(i).toString();
			return r;
		});
	}

	public static String status(Client c, int id) throws Exception {
		// Returns the text after the last space of the entry that contains _Job<id>_, or null if
		// no entry matches. The underscores keep Job1 from matching Job12.
		for (String s : jobs(c))
			if (s.contains("_Job" + id + "_"))
				return s.substring(s.lastIndexOf(' ') + 1);
		return null;
	}

	public static void waitStatus(final Client c, final int id, final String status) throws Exception {
		waitFor(() -> status.equals(status(c, id)));
	}

	/** Selects the job in the client's list and clicks the button. */
	public static void select(Client c, int id, String button) throws Exception {
		final JList<?> list = get(c, "jobList");
		final String[] all = jobs(c);
		// Selection is set on the EDT. If several entries match, the last one wins, and if none
		// match, the selection stays as it was.
		onEdt(() -> {
			for (int i = 0; i < all.length; i++)
				if (all[i].contains("_Job" + id + "_"))
					list.setSelectedIndex(i);
			return null;
		});
		// The clicked button then acts on that selection.
		click(c, button);
	}

	public static boolean exists(String name) {
		return new File(name).exists();
	}
}
