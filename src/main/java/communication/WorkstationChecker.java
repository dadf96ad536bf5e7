/*
 * Watches one workstation connection on its own thread: every five seconds it checks that a WPONG
 * arrived since the last ping, and if none did it reports the station down through
 * WorkstationManager and ends. It pings only when the station is idle and no file is moving. The
 * protocol sets the pong and idle flags under lock. The connection's protocol must be a
 * StationServerProtocol, or the cast in the constructor fails.
 */
package communication;

import server.WorkstationManager;

public class WorkstationChecker extends Thread {

	private Connection con;
	private boolean pong;
	private MessageDecoder md;
	private Object lock = new Object();
	private boolean idle = true;
	private StationServerProtocol ssp;

	public WorkstationChecker(Connection con) {
		this.con = con;
		// Starts true so the first check passes before any ping has been sent.
		pong = true;
		md = new MessageDecoder();
		ssp = (StationServerProtocol) con.getProtocol();
	}

	@Override
	public void run() {
		try {
			while (!interrupted()) {
				sleep(5000);
				synchronized (lock) {	
					if (!pong) {
						LogBox.getInstance().write("Nema PONG");
						WorkstationManager.getInstance().workstationDown(
								ssp.getWsInfo());
						return;
					}					
				}
				// Cleared before pinging, so only a WPONG that arrives before the next check keeps
				// the station up.
				pong = false;
				int status = this.con.getCommStatus();
				// ping only when the connection is neither receiving nor sending a file and the station
				// is idle; otherwise treat the station as alive
				if (status != Connection.FILE_RECEIVING && status != Connection.FILE_SENDING && idle)
					this.con.putDataForSending(md.makeMessagePacket(new Message(Message.WPING, null)));
				else
					pong = true;
			}
		} catch (InterruptedException e) {
		} catch (Exception e) {
			LogBox.getInstance().write("Exception");
			e.printStackTrace();
		}
	}

	public void pong() {
		synchronized (lock) {
			pong = true;
		}
	}

	public void setIdle() {
		synchronized (lock) {
			idle = true;
		}
	}

	public void resetIdle() {
		synchronized (lock) {
			idle = false;
		}
	}

}
