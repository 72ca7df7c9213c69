package pritenia.zoleo;

/**
 * Wrapper class for SOS state codes
 */
public class SOSState {

	/**
	 * SOS inactive
	 */
	public static final int INACTIVE = 0;
	/**
	 * SOS pending, waiting for signal to return
	 */
	public static final int PENDING = 1;
	/**
	 * SOS is sending
	 */
	public static final int SENDING = 2;
	/**
	 * SOS is active
	 */
	public static final int ACTIVE = 3;
	/**
	 * SOS is cancelling
	 */
	public static final int CANCELLING = 4;

}
