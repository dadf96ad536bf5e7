/*
 * Runs the modal login dialog that Client shows while it builds its window. Connect parses the
 * port, opens the Client's channel, sends a login message holding the typed client ID as XML,
 * waits for one reply and loads the job list. Only when all of that succeeds does the dialog
 * close. Any exception on the way, such as a non-numeric port or a refused connection, puts an
 * error text in the red label and leaves the dialog open for another try.
 */
package client;

import com.thoughtworks.xstream.XStream;

import communication.Message;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** Klasa implementira korisnicki grafinki interfejs i neophodne funkcionalnosti za prijavljivanje
 *  klijenta na server.
 * 
 *
 */

public class LoginDialog extends JDialog implements ActionListener {
	private static final long serialVersionUID = 4077698221688512198L;
	private JLabel jLabel1;
	private JLabel jLabel2;
	private JLabel jLabel3;
	private JTextField id;
	private JTextField port;
	private JLabel greska;
	private JButton connect;
	private JTextField host;
	private Client client;
	/**
	 * Used only to serialize the client ID string for the login message.
	 */
	private XStream xs = new XStream();
	
	/** Poziva se pri startovanju programa */
	
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JFrame frame = new Client();
				LoginDialog inst = new LoginDialog(frame);
				inst.setVisible(true);
			}
		});
	}
	
	/**
	 * Konstruktor koji poziva grafički interfejs
	 */
	public LoginDialog(JFrame frame) {
		super(frame);
		// The owner must be a Client, because Connect drives its connect, send, receiveMessage and
		// getJobs.
		client = ((Client)frame);
		initGUI();
	}
	
	private void initGUI() {
		try {
			getContentPane().setLayout(null);
			this.setTitle("Login");
			this.setResizable(false);
			this.setModal(true);
			// The window's close button does nothing, so a successful Connect is the only way this
			// dialog closes.
			this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			{
				jLabel1 = new JLabel();
				getContentPane().add(jLabel1);
				jLabel1.setText("ClientID:");
				jLabel1.setBounds(24, 16, 65, 16);
			}
			{
				jLabel2 = new JLabel();
				getContentPane().add(jLabel2);
				jLabel2.setText("Host:");
				jLabel2.setBounds(24, 49, 65, 16);
			}
			{
				jLabel3 = new JLabel();
				getContentPane().add(jLabel3);
				jLabel3.setText("Port:");
				jLabel3.setBounds(24, 82, 65, 16);
			}
			{
				id = new JTextField();
				getContentPane().add(id);
				id.setText("Klijent1");
				id.setBounds(137, 13, 100, 22);
			}
			{
				host = new JTextField();
				getContentPane().add(host);
				host.setText("127.0.0.1");
				host.setBounds(137, 46, 100, 22);
			}
			{
				port = new JTextField();
				getContentPane().add(port);
				port.setText("5000");
				port.setBounds(137, 79, 100, 22);
			}
			{
				connect = new JButton();
				getContentPane().add(connect);
				connect.setText("Connect");
				connect.setBounds(177, 136, 100, 22);
				connect.addActionListener(this);
			}
			{
				greska = new JLabel();
				getContentPane().add(greska);
				greska.setBounds(12, 114, 265, 10);
				greska.setForeground(new Color(255,0,0));
			}
			this.setSize(300, 200);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/** Omogucava odgovor na pritisak na dugmad.*/ 
	
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == connect) {
			String clientID = id.getText();
			String sAdr = host.getText();
			
			try {
				int sPort = Integer.parseInt(port.getText());
				client.connect(sAdr, sPort);
				client.send(client.makeMessage(Message.CLOGIN, xs.toXML(clientID)));
				// The login reply is read but not inspected. A reply of any content counts as
				// success.
				client.receiveMessage();
				// Filling the job list here needs Client's list and model to exist already, which
				// is why Client builds them before showing this dialog.
				client.getJobs();
				this.setVisible(false);
				// Disposing ends the modal wait, so control returns to Client.initGUI.
				this.dispose();
			} catch (Exception ex) {
				greska.setText("Greska!!! Dobro podesavanje servera?");
				ex.printStackTrace();
			}
		}
	}
	
}
