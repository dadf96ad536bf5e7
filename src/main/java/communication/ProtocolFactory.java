package communication;

/**
 * Class used to generate new protocols.
 * 
 */
public interface ProtocolFactory {
	/**
	 * Creates a new protocol from given definition class.
	 * 
	 * @return Protocol object
	 */
	public Protocol newProtocol() throws InstantiationException, IllegalAccessException;
}
