/*
 * Runs the main window of a job client that talks to a server over one blocking SocketChannel.
 * Each message is a Message serialized to XML by XStream and ended by the Message.DELIMITER byte,
 * and receiveMessage reads up to that byte. The window builds its widgets and then shows the modal
 * LoginDialog, which opens the channel and loads the job list. Only after that can the buttons and
 * CreateJobDialog use the channel. Each button runs a fixed request and reply sequence, and most
 * sequences end with getJobs refreshing both the list model and the jobs map.
 */
package client;

import com.thoughtworks.xstream.XStream;

import communication.Job;
import communication.Message;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/** Implementira korisnicki grafincki interfejs za klijenta
 *  pozivanjem metoda i komunikacijom sa serverom.
 *
 */

public class Client extends javax.swing.JFrame implements ActionListener {
	private static final long serialVersionUID = -5927183924576404640L;
	private JList jobList;
	private JButton result;
	private JTextArea log;
	private JLabel jLabel1;
	private JButton refresh;
	private JButton abort;
	private JButton create;
	private DefaultListModel lmodel;
	private LoginDialog ld;
	private CreateJobDialog cjd;
	private SocketChannel channel;
	/**
	 * Used for every fromXML in this class, so it decides which classes may be rebuilt from what
	 * the server sends.
	 */
	private XStream xs = createXStream();
	/**
	 * Maps each job's toString text, which is also the text shown in the list, back to its Job, so
	 * the selected list value works as the key.
	 */
	private HashMap<String, Job> jobs = new HashMap<String, Job>();
	
	/* poziva se pri startovanju programa */
	
	public static void main(String[] args) {
		// Builds the window on the Swing event thread. The Client constructor does not return
		// until the modal login dialog has closed.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Client inst = new Client();
				inst.setLocationRelativeTo(null);
				inst.setVisible(true);
			}
		});
	}
	
	/**
	 * Konstruktor koji poziva grafički interfejs
	 */
	public Client() {
		super();
		initGUI();
	}
	
	private void initGUI() {
		try {
			this.setTitle("Client");
			this.setResizable(false);
			// The null layout means every widget is placed by its own setBounds call.
			getContentPane().setLayout(null);
			{
				lmodel = new DefaultListModel();
				jobList = new JList(lmodel);
				getContentPane().add(jobList);
				jobList.setBounds(24, 37, 235, 160);
				jobList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			}
			{
				create = new JButton();
				getContentPane().add(create);
				create.setText("Create");
				create.setBounds(290, 37, 80, 22);
				create.addActionListener(this);
			}
			{
				abort = new JButton();
				getContentPane().add(abort);
				abort.setText("Abort");
				abort.setBounds(290, 76, 80, 22);
				abort.addActionListener(this);
			}
			{
				result = new JButton();
				getContentPane().add(result);
				result.setText("Result");
				result.setBounds(290, 115, 80, 22);
				result.addActionListener(this);
			}
			{
				refresh = new JButton();
				getContentPane().add(refresh);
				refresh.setText("Refresh");
				refresh.setBounds(290, 152, 80, 22);
				refresh.addActionListener(this);
			}
			{
				jLabel1 = new JLabel();
				getContentPane().add(jLabel1);
				jLabel1.setText("Jobs:");
				jLabel1.setBounds(24, 10, 60, 16);
			}
			{
				log = new JTextArea();
				getContentPane().add(log);
				log.setBounds(24, 220, 346, 92);
				log.setEditable(false);
				
			}
			pack();
			this.setSize(400, 350);
			// The list model and list must exist before this dialog is shown, because a successful
			// login calls getJobs, which fills lmodel and selects a row in jobList. setVisible
			// blocks here while the modal dialog is open.
			ld = new LoginDialog(this);
			ld.setVisible(true);	
			// Created only after login has returned, so the create dialog is built once per window
			// and later shown again from the Create button.
			cjd = new CreateJobDialog(this);	
			this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}
	
	
	private static XStream createXStream() {
		XStream xstream = new XStream();
		// Starts from XStream's default security setup and then allows, by wildcard, every type in
		// the communication package and its subpackages.
		XStream.setupDefaultSecurity(xstream);
		xstream.allowTypesByWildcard(new String[] { "communication.**" });
		return xstream;
	}
	
	/** Otvara komunikacioni kanal ka serveru */
	
	public void connect(String host, int port) throws IOException {
		SocketAddress adr = new InetSocketAddress(host, port);
		// The channel is left in blocking mode, so the reads and writes below wait instead of
		// returning early with zero bytes.
		channel = SocketChannel.open(adr);
	}
	
	/** Pakuje poruku u niz bajtova */
	
	public ByteBuffer makeMessage(int type, String data) {
		// For example, if the XML text is 10 bytes long, the array gets 11 bytes: the XML copied
		// into the first 10 and the delimiter in the last. Both getBytes calls use the platform
		// default charset.
		Message msg = new Message(type, data);
		String str = xs.toXML(msg);
		byte[] buf = new byte[str.getBytes().length + 1];
		System.arraycopy(str.getBytes(), 0, buf, 0, buf.length - 1);
		buf[buf.length - 1] = Message.DELIMITER; // kraj poruke
		return ByteBuffer.wrap(buf);
	}
	
	/** Prima poruku sa komunikacionog kanala */
	
	public Message receiveMessage() throws IOException {
		// Each read can take at most as many bytes as the socket's receive buffer size.
		ByteBuffer buf = ByteBuffer.allocate(channel.socket().getReceiveBufferSize());
		byte[] byteArry = null;
		LinkedList<byte[]> byteList = new LinkedList<byte[]>();
		int i = 0;
		boolean packetComplete = false;
		
		while (!packetComplete) {
			buf.clear(); // each read fills the buffer from its start
			this.receive(buf);
			buf.flip();
			// When the delimiter turns up, i holds its index in byteArry, so the delimiter itself
			// is left out of the message.
			byteArry = new byte[buf.remaining()];
			i = 0;
			while (buf.hasRemaining()) {
				byteArry[i] = buf.get();
				if (byteArry[i] == Message.DELIMITER) {
					packetComplete = true;
					break;
				}
				i++;
			}
			// A read with no delimiter in it is kept whole, and reading goes on until some later
			// read contains the delimiter.
			if (!packetComplete)
				byteList.add(byteArry);
		}
		
		// For example, reads of 5 and then 3 bytes, with the delimiter at index 2 of the second
		// read, give len = 5 + 2 = 7.
		int len = 0;
		
		for (byte[] ba : byteList)
			len += ba.length;
		
		len += i; // da se ne uzme itd i 0x03
		
		byte[] msg = new byte[len];
		int start = 0;
		
		for (byte[] ba : byteList) {
			System.arraycopy(ba, 0, msg, start, ba.length);
			start += ba.length;
		}
		
		System.arraycopy(byteArry, 0, msg, start, i);
		byteList.clear();
		// Decoded with the platform default charset, the same one makeMessage used to encode.
		String str = new String(msg);
		return (Message) xs.fromXML(str);
	}
	
	/** Salje podatke preko komunikacionog kanala */
	
	public void send(ByteBuffer buf) throws IOException {
		// A single write may send only part of the buffer, so the loop repeats until the whole
		// buffer has been sent.
		while (buf.hasRemaining())
			channel.write(buf);
	}
	
	/** Prima podatke preko komunikacionog kanala; kraj toka (server je zatvorio vezu) baca IOException. */
	
	public int receive(ByteBuffer buf) throws IOException {
		int rc = channel.read(buf);
		if (rc == -1)
			throw new IOException("Server je zatvorio vezu");
		return rc;
	}
	
	/** Trazi od servera ispis liste poslova */
	
	@SuppressWarnings("unchecked")
	public void getJobs() throws IOException {
		// The visible list is emptied before the request goes out, so if the exchange fails the
		// list stays empty.
		lmodel.clear();
		this.send(this.makeMessage(Message.CJOBSLIST, null));
		Message msg = this.receiveMessage();
		// The reply's data is itself XStream XML holding a List of Job.
		List<Job> jl = (List<Job>) xs.fromXML(msg.getData());
		int index = 0;
		for (Job j : jl) {
			lmodel.addElement(j.toString());
			// The map is not cleared here, so a key from an earlier refresh keeps pointing at the
			// Job it was last given. Jobs with the same toString text overwrite one another.
			jobs.put(j.toString(), j);
			index++;
		}
		getContentPane().invalidate();
		getContentPane().validate();
		// After loading, the last job in the list is selected and scrolled into view. Nothing is
		// selected when the list is empty.
		if (index != 0) {
			jobList.setSelectedIndex(index - 1);
			jobList.ensureIndexIsVisible(index - 1);
		}
	}

	
	/** Salje fajl preko komunikacionog kanala */
	
	public void sendFile(File f) {
		// The file is streamed in chunks of at most 8 KiB: flip makes the bytes just read
		// available to send, and clear readies the buffer for the next read. Errors are printed,
		// not thrown, so callers carry on with their next protocol step.
		ByteBuffer buf = ByteBuffer.allocate(8 * 1024);
		FileChannel fc = null;
		int rc = 0;
			try {
				FileInputStream fis = new FileInputStream(f);
				fc = fis.getChannel();

				while ((rc = fc.read(buf)) != -1) {	
					buf.flip();
					this.send(buf);
					buf.clear();
				}
				System.out.println("read -1");
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fc != null) {
					try {
						fc.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
	}
	
	/**
	 * Copies exactly the expected number of bytes from the channel into a file called name,
	 * relative to the working directory. If the file already exists, FileOutputStream truncates
	 * it.
	 */
	public void receiveFile(String name, long size) {
		File f = new File(name);
		FileChannel fc = null;
		long rec = 0;
			try {
				ByteBuffer buf = ByteBuffer.allocate(channel.socket().getReceiveBufferSize());	
				f.createNewFile();
				FileOutputStream fos = new FileOutputStream(f);
				fc = fos.getChannel();
								
				// With a size of 0 the loop never runs and an empty file is left. The count grows
				// by however many bytes each blocking read returned.
				while (rec < size) {
					long rc = this.receive(buf);
					rec += rc;
					buf.flip();
					fc.write(buf);
					buf.clear();	
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fc != null) {
					try {
						fc.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
	}
	
	/** Omogucava odgovor na pritisak na dugmad.*/ 
	
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == create) {
			cjd.setVisible(true);	
		} else if (e.getSource() == abort) {
			String sel = (String) jobList.getSelectedValue(); // null when no job is selected
			Job j = jobs.get(sel);
			// Abort is only offered for a job that is not yet in one of the final states DONE,
			// ABORTED or FAILED.
			if (j != null && j.getStatus() != Job.DONE && j.getStatus() != Job.ABORTED && j.getStatus() != Job.FAILED) {
				try {
					this.send(this.makeMessage(Message.CABORTJOB, xs.toXML(j)));
					this.getJobs();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		} else if (e.getSource() == result) {
			String sel = (String) jobList.getSelectedValue();
			Job j = jobs.get(sel);
			if (j != null && j.getStatus() == Job.DONE) {
				try {
					System.out.println("Rez ");
					// Result download runs in a fixed order. CRESULT sends the job, and the
					// reply's data is the result size as a Long. CGETRESULT then asks for the raw
					// bytes, which receiveFile writes to the file named by the job command's
					// result field.
					this.send(this.makeMessage(Message.CRESULT, xs.toXML(j)));
					Message msg = this.receiveMessage();
					long size = (Long) xs.fromXML(msg.getData());
					this.send(this.makeMessage(Message.CGETRESULT, null));
					System.out.println("Poziva receiveFile");
					this.receiveFile(j.getCmd().getResult(), size);
					this.getJobs();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		} else if (e.getSource() == refresh) {
			try {
				this.getJobs();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		} 
	}

}
