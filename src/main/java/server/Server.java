/*
 * Swing window that takes two port numbers and starts or stops the server. Start builds one
 * selector thread and one acceptor per port: clients on the first with ClientServerProtocol, and
 * workstations on the second with StationServerProtocol. It then starts the workstation manager
 * and routes log output to the text area. Stop shuts those parts down in turn, and the two buttons
 * are toggled so that only one of them is enabled at a time.
 */
package server;

import communication.ClientServerProtocol;
import communication.GenericProtocolFactory;
import communication.LogBox;
import communication.SelectorThread;
import communication.StationServerProtocol;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * First run it. Specify server ports, then click start.
 * In log box you can see what jobs are doing and some other messages.
 **/

public class Server extends javax.swing.JFrame implements ActionListener {
	private static final long serialVersionUID = 3142425434566208105L;
	private JLabel jLabel1;
	private JLabel jLabel2;
	private JLabel jLabel3;
	private JButton stop;
	private JScrollPane jScrollPane1;
	private JTextArea log;
	private JButton start;
	private JTextField wPort;
	private JTextField cPort;

	private Acceptor cAccp;
	private Acceptor wAccp;
	private SelectorThread st1;
	private SelectorThread st2;

	public static void main(String[] args) {
		// The frame is built on the Swing event thread, where Swing components must be created.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Server inst = new Server();
				inst.setLocationRelativeTo(null);
				inst.setVisible(true);
			}
		});
	}

	public Server() {
		initGUI();
	}

	private void initGUI() {
		try {
			setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			// With no layout manager, each component sits at its setBounds pixel position, which
			// is why the frame is not resizable.
			getContentPane().setLayout(null);
			this.setTitle("Server");
			this.setResizable(false);
			{
				jLabel1 = new JLabel();
				getContentPane().add(jLabel1);
				jLabel1.setText("Server ports for");
				jLabel1.setBounds(12, 12, 113, 16);
			}
			{
				jLabel2 = new JLabel();
				getContentPane().add(jLabel2);
				jLabel2.setText("Clients:");
				jLabel2.setBounds(40, 49, 39, 16);
			}
			{
				jLabel3 = new JLabel();
				getContentPane().add(jLabel3);
				jLabel3.setText("Workstations:");
				jLabel3.setBounds(40, 86, 72, 16);
			}
			{
				cPort = new JTextField();
				getContentPane().add(cPort);
				cPort.setText("5000");
				cPort.setBounds(154, 46, 88, 22);
			}
			{
				wPort = new JTextField();
				getContentPane().add(wPort);
				wPort.setText("5001");
				wPort.setBounds(154, 83, 88, 22);
			}
			{
				start = new JButton();
				getContentPane().add(start);
				start.setText("Start");
				start.setBounds(62, 131, 63, 22);
				start.addActionListener(this);
			}
			{
				stop = new JButton();
				getContentPane().add(stop);
				stop.setText("Stop");
				stop.setBounds(154, 131, 63, 22);
				stop.setEnabled(false);
				stop.addActionListener(this);
			}
			{
				jScrollPane1 = new JScrollPane();
				getContentPane().add(jScrollPane1);
				jScrollPane1.setBounds(12, 182, 270, 130);
				{
					log = new JTextArea();
					jScrollPane1.setViewportView(log);
					log.setBounds(12, 182, 270, 130);
					log.setEditable(false);
				}
			}
			// pack gives no useful size when there is no layout manager, so setSize then fixes the
			// frame at 300 by 350.
			pack();
			this.setSize(300, 350);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public void actionPerformed(ActionEvent e) {

		if (e.getSource() == start) {

			try {
				int cp = Integer.parseInt(cPort.getText());
				int wp = Integer.parseInt(wPort.getText());
				// New selector threads and acceptors are made on every start, because a Thread can
				// be started only once and stop ends them.
				st1 = new SelectorThread();
				st2 = new SelectorThread();
				cAccp = new Acceptor(cp, st1, new GenericProtocolFactory(ClientServerProtocol.class));
				wAccp = new Acceptor(wp, st2, new GenericProtocolFactory(StationServerProtocol.class));
				st1.start();
				st2.start();
				cAccp.start();
				wAccp.start();
				// This restarts the dispatcher if an earlier stop ended it. Otherwise it is
				// already running from its first getInstance call.
				WorkstationManager.getInstance().start();
				this.start.setEnabled(false);
				this.stop.setEnabled(true);
				LogBox.getInstance().setLogBox(log);
			} catch (Exception ex) {
				// A port that is not a number, or that cannot be bound, ends up here. The buttons
				// are then left unchanged, so Start can be pressed again.
				this.log.append(ex.toString());
			}

		} else if (e.getSource() == stop) {

			// The acceptors close first, so no new connection arrives while the selector threads
			// and the workstation manager shut down.
			cAccp.stop();
			wAccp.stop();
			st1.stop();
			st2.stop();
			WorkstationManager.getInstance().stop();
			Logger.getInstance().close();
			this.start.setEnabled(true);
			this.stop.setEnabled(false);
		}
	}
}
