package pritenia.zoleo;

/**
 * Wrapper class for SOS mode control payload values
 */
public class SOSControl {

	/**
	 * Command to deactivate SOS mode
	 */
	public static final int DEACTIVATE = 0;

	/**
	 * Command to activate SOS mode
	 */
	public static final int ACTIVATE = 1;

}
