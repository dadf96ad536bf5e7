package server;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Job log of the server. Each line is appended to the file jobs.log in the server's
 * working directory; after close the next write opens the file again.
 */
public class Logger {
	public static final String FILE = "jobs.log";
	private PrintWriter out = null;
	
	private static class LoggerHolder
	{
		private static final Logger INSTANCE = new Logger();
	}
	public static Logger getInstance()
	{
		return LoggerHolder.INSTANCE;
	}
	private Logger() {
	}
	
	public synchronized void write(String line) {
		try {
			if (out == null)
				out = new PrintWriter(new FileWriter(FILE, true));
			out.println(line);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public synchronized void close() {
		if (out != null) {
			out.close();
			out = null;
		}
	}
}
