package communication;

import javax.swing.JTextArea;

/**
 * Used for logging info on the server, as it receives commands
 * from connected clients
 * 
 */
public class LogBox {
	private JTextArea log;
	
	// Static nested class for creating a Holder
    // Initialization on demand holder idiom
	private static class LogBoxHolder {
        private static final LogBox INSTANCE = new LogBox();
    }

    public static LogBox getInstance() {
        return LogBoxHolder.INSTANCE;
    }
	
	private LogBox() {
		
	}

	public void setLogBox(JTextArea log) {
		this.log = log;
	}
	
	public synchronized void write(String text) {
		log.append(text + "\n"); // adds new line after each event
	}
	
}
