package communication;

/**
 * Error handling interface. Handle connection breakage.
 * 
 */
public interface ErrorHandler{
	
	/**
	 * Handles breakage of the connection
	 * @param forClient - on which half has error occurred
	 */
	public void handleError(int forClient);
}
