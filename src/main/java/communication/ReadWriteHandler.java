/*
 * Callbacks that a selector-driven connection implements for readiness, reading and writing.
 */
package communication;

/**
 * Handles read/write operation
 * 
 */
public interface ReadWriteHandler{
	
	public int handleRead();
	public void handleWrite();
	public void channelReady();
	
}
