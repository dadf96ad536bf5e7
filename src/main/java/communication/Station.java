package communication;

import java.util.Objects;

/**
 * Address, listening port and job limit of one workstation, as it travels in messages.
 * Two stations with the same address and port are the same station.
 * 
 */
public class Station {
	private String address;
	private int port;
	private int maxJobs;
	
	public Station(String address, int port, int maxJobs) {
		this.address = address;
		this.port = port;
		this.maxJobs = maxJobs;
	}

	public String getAddress() {
		return address;
	}

	public int getPort() {
		return port;
	}

	public int getMaxJobs() {
		return maxJobs;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Station))
			return false;
		Station s = (Station) o;
		return port == s.port && Objects.equals(address, s.address);
	}

	@Override
	public int hashCode() {
		return Objects.hash(address, port);
	}
}
