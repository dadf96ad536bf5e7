/*
 * Builds a new Protocol on each call by reflectively instantiating the configured class.
 */
package communication;

/**
 * Creates protocol from given class definition
 * 
 */
public class GenericProtocolFactory implements ProtocolFactory {
	private final Class<? extends Protocol> protocolClass;
	
	public GenericProtocolFactory(Class<? extends Protocol> protocolClass) {
		this.protocolClass = protocolClass;
	}

	@Override
	public Protocol newProtocol() throws InstantiationException, IllegalAccessException {
		// This requires an accessible no-argument constructor, and any failure propagates to the
		// caller.
		return protocolClass.newInstance(); // default constructor
	}

}
