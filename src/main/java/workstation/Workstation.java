/*
 * Swing window that takes a server host and port, a local port and a job limit, then connects to
 * the server and hands the channel to a background selector thread. The selector thread starts
 * when the window is built, before any connection exists. Start opens the channel, builds a
 * ServerStationProtocol from the job limit and local port, and registers both with that thread.
 * The log area is handed to the LogBox singleton so other code can write into it. Stop halts the
 * selector, shuts the protocol's executor and disposes the window.
 */
package workstation;

import communication.LogBox;
import communication.SelectorThread;
import communication.ServerStationProtocol;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.SocketChannel;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class Workstation extends JFrame implements ActionListener {

	private static final long serialVersionUID = -4287187308278976798L;
	
	private JLabel jLabel1;
	private JTextField sHost;
	private JLabel jLabel2;
	private JLabel jLabel3;
	private JLabel jLabel4;
	private JLabel jLabel5;
	private JTextArea log;
	private JButton stop;
	private JButton start;
	private JTextField mJobs;
	private JTextField wsPort;
	private JTextField sPort;
	/**
	 * Created with the frame and started in initGUI; Start later registers the server channel with
	 * it.
	 */
	private SelectorThread st = new SelectorThread();
	private SocketChannel wsChannel;
	private JScrollPane jScrollPane1;
	/**
	 * Protocol for the current connection; null until Start succeeds, which is also when Stop
	 * becomes enabled.
	 */
	private ServerStationProtocol ssp;

	public static void main(String[] args) {
	    // invokeLater builds and shows the frame on the event dispatch thread, as Swing requires.
	    SwingUtilities.invokeLater(new Runnable() {
	        @Override
	        public void run() {
		        Workstation inst = new Workstation();
		        inst.setLocationRelativeTo(null);
		        inst.setVisible(true);
	        }
	    });
	}
	
	public Workstation() {
		super();
		initGUI();
	}
	
	private void initGUI() {
		try {
			// Starting the selector here means it runs even if Start is never pressed.
			st.start();
			setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
			setResizable(false);
			setTitle("Workstation");
			// With a null layout each component sits at the pixel rectangle from its setBounds
			// call, so the fixed window size below must cover them all.
			getContentPane().setLayout(null);
			jLabel1 = new JLabel();
			getContentPane().add(jLabel1);
			jLabel1.setText("Server:");
			jLabel1.setBounds(12, 48, 49, 14);
			sHost = new JTextField();
			getContentPane().add(sHost);
			sHost.setText("127.0.0.1");
			sHost.setBounds(73, 45, 104, 21);
			jLabel2 = new JLabel();
			getContentPane().add(jLabel2);
			jLabel2.setText("Port:");
			jLabel2.setBounds(199, 48, 36, 14);
			sPort = new JTextField();
			getContentPane().add(sPort);
			sPort.setText("5001");
			sPort.setBounds(247, 45, 79, 21);
			jLabel3 = new JLabel();
			getContentPane().add(jLabel3);
			jLabel3.setText("Adresa i port servera:");
			jLabel3.setBounds(12, 12, 155, 14);
			jLabel4 = new JLabel();
			getContentPane().add(jLabel4);
			jLabel4.setText("Serverski port stanice:");
			jLabel4.setBounds(67, 96, 140, 21);
			wsPort = new JTextField();
			getContentPane().add(wsPort);
			wsPort.setText("6000");
			wsPort.setBounds(219, 96, 52, 21);
			jLabel5 = new JLabel();
			getContentPane().add(jLabel5);
			jLabel5.setText("Max broj poslova:");
			jLabel5.setBounds(67, 134, 128, 14);
			mJobs = new JTextField();
			getContentPane().add(mJobs);
			mJobs.setText("2");
			mJobs.setBounds(219, 131, 52, 21);
			start = new JButton();
			getContentPane().add(start);
			start.setText("Start");
			start.setBounds(100, 180, 66, 21);
			start.addActionListener(this);
			stop = new JButton();
			getContentPane().add(stop);
			stop.setText("Stop");
			stop.setBounds(186, 180, 66, 21);
			// Disabled until a connection is registered, because its handler uses ssp.
			stop.setEnabled(false);
			stop.addActionListener(this);
			{
				jScrollPane1 = new JScrollPane();
				getContentPane().add(jScrollPane1);
				jScrollPane1.setBounds(12, 220, 320, 92);
				{
					log = new JTextArea();
					jScrollPane1.setViewportView(log);
					log.setBounds(12, 220, 320, 92);
					log.setEditable(false);
					// Gives the text area to the LogBox singleton, which makes it the target for
					// log output.
					LogBox.getInstance().setLogBox(log);
				}
			}
			pack();
			// The fixed 350 by 350 size replaces whatever pack computed and leaves room for the
			// scroll pane, which ends at y 312.
			this.setSize(350, 350);
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		if (ev.getSource() == start) {
			try {
				// A non-numeric port makes parseInt throw NumberFormatException; the catch below
				// prints it and leaves Start enabled.
				SocketAddress adr = new InetSocketAddress(sHost.getText(),
										Integer.parseInt(sPort.getText()));
				// open with an address connects in blocking mode, so the event thread waits until
				// the connection succeeds or throws.
				wsChannel = SocketChannel.open(adr);
				ssp = new ServerStationProtocol(Integer.parseInt(mJobs.getText()), 
													Integer.parseInt(wsPort.getText()));
				st.registerChannel(wsChannel, ssp);
				System.out.println("....");
				if (wsChannel.isConnected()) {
					System.out.println("Connected");
				}
				// Buttons swap only after registration succeeds; any earlier exception skips these
				// lines so Start can be retried.
				start.setEnabled(false);
				stop.setEnabled(true);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (ev.getSource() == stop) {
			// The selector is stopped first, so no new traffic reaches the protocol while its
			// executor shuts down.
			st.stop();
			ssp.shutdownExecutor();
			dispose();
		}
	}
}
