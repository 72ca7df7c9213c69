package pritenia.zoleo;

/**
 * Wrapper class for status bar UI configuration constants
 */
public class StatusBar {

	/**
	 * Bottom margin for main content views when status bar is visible
	 */
	public static final int MARGIN_BOTTOM_SB_VISIBLE = 50;


	/**
	 * Bottom margin for main content views when status bar is gone
	 */
	public static final int MARGIN_BOTTOM_SB_GONE = 0;

	/**
	 * Bottom margin for buttons when status bar is visible
	 */
	public static final int FAB_MARGIN_BOTTOM_SB_VISIBLE = 66;

	/**
	 * Bottom margin for buttons when status bar is gone
	 */
	public static final int FAB_MARGIN_BOTTOM_SB_GONE = 16;

}
