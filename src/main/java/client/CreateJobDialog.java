/*
 * Runs a modal dialog that builds a Command and uploads its input files through the owning
 * Client's channel. The four fields can be typed in or filled from a text file of key=value lines
 * chosen with Open. Create checks the command against a fixed list, requires a matrix and a result
 * name, and checks that the matrix file exists in the working directory. It then sends the job,
 * each file's size and each file's bytes, and waits for one server reply after every step. The
 * Client must already be connected, which LoginDialog takes care of before this dialog can be
 * opened.
 */
package client;

import com.thoughtworks.xstream.XStream;

import communication.Command;
import communication.Message;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/** Klasa implementira korisnicki grafinki interfejs i neophodne funkcionalnosti za
 *  kreiranje novog job-a.
 * 
 *
 */

public class CreateJobDialog extends JDialog implements ActionListener {
	private static final long serialVersionUID = -4605254626961940303L;
	private JLabel jLabel1;
	private JLabel jLabel2;
	private JLabel jLabel3;
	private JLabel jLabel4;
	private JTextField result;
	private JButton open;
	private JButton create;
	private JLabel file;
	private JPanel jPanel1;
	private JTextField data;
	private JTextField inMatrix;
	private JTextField command;
	private JFileChooser fc;
	private Client client;
	/**
	 * Used only for toXML here. Deserialization of replies happens in Client's own XStream.
	 */
	private XStream xs = new XStream();
	/**
	 * Set to true before the command check and cleared only when the typed command matches an
	 * allowed name.
	 */
	private boolean error = false;
	private JLabel status;

	/** Poziva se pri startovanju programa */
	
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Building a Client also shows its modal login dialog first, so this dialog
				// appears only after that dialog has closed.
				JFrame frame = new Client();
				CreateJobDialog inst = new CreateJobDialog(frame);
				inst.setVisible(true);
			}
		});
	}
	
	/**
	 * Konstruktor koji poziva grafički interfejs
	 */
	public CreateJobDialog(JFrame frame) {
		super(frame);
		// The owner must be a Client, because every network step goes through its send and
		// receiveMessage.
		client = (Client) frame;
		initGUI();
	}
	
	private void initGUI() {
		try {
			fc = new JFileChooser();
			FileFilter filter = new FileNameExtensionFilter("Text files", "txt");
			fc.addChoosableFileFilter(filter);
			this.setTitle("Create Job");
			this.setResizable(false);
			this.setModal(true);
			getContentPane().setLayout(null);
			{
				jLabel1 = new JLabel();
				getContentPane().add(jLabel1);
				jLabel1.setText("command=");
				jLabel1.setBounds(48, 15, 63, 16);
			}
			{
				jLabel2 = new JLabel();
				getContentPane().add(jLabel2);
				jLabel2.setText("inMatrix=");
				jLabel2.setBounds(48, 43, 51, 16);
			}
			{
				jLabel3 = new JLabel();
				getContentPane().add(jLabel3);
				jLabel3.setText("data=");
				jLabel3.setBounds(48, 71, 31, 16);
			}
			{
				jLabel4 = new JLabel();
				getContentPane().add(jLabel4);
				jLabel4.setText("result=");
				jLabel4.setBounds(48, 99, 37, 16);
			}
			{
				command = new JTextField();
				getContentPane().add(command);
				command.setText("solve");
				command.setBounds(161, 12, 126, 22);
			}
			{
				inMatrix = new JTextField();
				getContentPane().add(inMatrix);
				inMatrix.setText("A.txt");
				inMatrix.setBounds(161, 40, 126, 22);
			}
			{
				data = new JTextField();
				getContentPane().add(data);
				data.setText("b.txt");
				data.setBounds(161, 68, 126, 22);
			}
			{
				result = new JTextField();
				getContentPane().add(result);
				result.setText("x.txt");
				result.setBounds(161, 96, 126, 22);
			}
			{
				jPanel1 = new JPanel();
				getContentPane().add(jPanel1);
				jPanel1.setLayout(null);
				jPanel1.setBounds(20, 144, 303, 75);
				jPanel1.setSize(300, 75);
				jPanel1.setBorder(BorderFactory.createTitledBorder("File"));
				{
					file = new JLabel();
					jPanel1.add(file);
					file.setBounds(17, 38, 185, 10);
				}
				{
					open = new JButton();
					jPanel1.add(open);
					open.setText("Open");
					open.setBounds(214, 33, 70, 22);
					open.addActionListener(this);
				}
			}
			{
				create = new JButton();
				getContentPane().add(create);
				create.setText("Create");
				create.setBounds(130, 241, 79, 22);
				create.addActionListener(this);
			}
			{
				status = new JLabel();
				getContentPane().add(status);
				status.setBounds(20, 124, 300, 14);
				status.setForeground(new Color(255,0,0));
				status.setHorizontalAlignment(SwingConstants.CENTER);
			}
			this.setSize(350, 300);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Omogucava odgovor na pritisak na dugmad.*/ 
	
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == open) {
			int returnVal = fc.showOpenDialog(this);

			if (returnVal == JFileChooser.APPROVE_OPTION) {
				File f = fc.getSelectedFile();
				file.setText(f.getAbsolutePath());
				try {
					// Each call reopens and rescans the chosen file. A key that is missing sets
					// its field to an empty string.
					command.setText(getParm(f, "command"));
					inMatrix.setText(getParm(f, "inMatrix"));
					data.setText(getParm(f, "data"));
					result.setText(getParm(f, "result"));
				} catch (Exception ex) {
					status.setText("Greska!!!");
					ex.printStackTrace();
				}
			}
		} else if (e.getSource() == create) {
			String[] cmds = {"solve", "calculate", "getLUDecomposition", "getEigenvalueDecomposition", "getInverseMatrix", "getMatrixDeterminant"};
			error = true;
			// The match is exact and case-sensitive, so for example "Solve" is rejected.
			for (int i = 0; i < cmds.length; i++) {
				if (command.getText().equals(cmds[i])) {
					error = false;
					break;
				}
			}
			if (error || (inMatrix.getText().equals("") || result.getText().equals(""))) {
				status.setText("Greska u parametrima!");
				return;
			}
			
			String curDir = System.getProperty("user.dir");
			
			Command cmd;
			
			// An empty data field picks the three-argument Command, so no data file is uploaded.
			if (data.getText().equals("")) {
				cmd = new Command(command.getText(), inMatrix.getText(), result.getText());			
			} else {
				cmd = new Command(command.getText(), inMatrix.getText(), data.getText(), result.getText());			
			}
			
			File inm = new File(curDir + "/" + cmd.getInMatrix());
			File dt  = null;
			
			if (cmd.getData() != null) {
				dt = new File(curDir + "/" + cmd.getData());
			}
			
			// Only the matrix file is looked up before sending. Both files are resolved against
			// the process working directory, not the file chosen with Open.
			if (!inm.exists()) {
				status.setText("Ne postoje datoteke!");
				return;
			}
			
			try {
				// Every send is followed by a blocking receiveMessage whose content is ignored,
				// which keeps the client in step with the server's replies.
				client.send(client.makeMessage(Message.CNEWJOB, xs.toXML(cmd)));
				client.receiveMessage();
				// The file's length goes out as XML before the raw bytes. For example, a 1200-byte
				// A.txt sends the size 1200, followed by one 1200-byte chunk from sendFile.
				client.send(client.makeMessage(Message.CINMATRIX, xs.toXML(inm.length())));
				client.receiveMessage();
				status.setText("Sending inMatrix...");
				client.sendFile(inm);
				client.receiveMessage();
				
				if (dt != null) {
					client.send(client.makeMessage(Message.CDATA, xs.toXML(dt.length())));
					client.receiveMessage();
					status.setText("Sending data...");
					client.sendFile(dt);
					client.receiveMessage();
				}
			
				status.setText("");
				file.setText("");
				// The dialog is closed only after every step succeeds. On an IOException it stays
				// open with the last status text shown.
				this.setVisible(false);
				this.dispose();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}
	
	/** Cita parametre iz otvorene datoteke */ 
	
	private String getParm(File f, String key) throws IOException {
		// Uses the first line that, once trimmed, starts with the key and contains '='. The value
		// is everything after the first '=', with no trimming. For example, "result=x.txt" gives
		// "x.txt", and "data = b.txt" gives " b.txt". Because the match is a prefix, a line
		// "database=y" also matches the key "data".
		BufferedReader br = new BufferedReader(new FileReader(f));
		String line = null;
		String value = "";
		while ((line = br.readLine()) != null) {
			line = line.trim();
			if (line.startsWith(key) && line.contains("=")) {
				value = line.substring(line.indexOf("=") + 1);
				break;
			}
		}
		br.close();
		return value;
	}
}
