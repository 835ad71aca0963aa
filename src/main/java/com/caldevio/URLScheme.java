/*
 * Holds the custom URL scheme and the host names used to build in-app redirect links. It also
 * builds the play link for a single book.
 */
package com.caldevio;

public class URLScheme {
	public static final String SCHEMA = "kada";
	
	public static final String REDIRECT_URI_FORMAT_OPENLOGIN = "openlogin";
	public static final String REDIRECT_URI_FORMAT_OPENCATEGORY = "opencategory";
	public static final String REDIRECT_URI_FORMAT_OPENSTORY = "openstory";
	public static final String REDIRECT_URI_FORMAT_OPENBOOK = "openbook";
	public static final String REDIRECT_URI_FORMAT_OPENOFFLINEDOWNLOAD = "openofflinedownload";
	public static final String REDIRECT_URI_FORMAT_OPENOFFLINEDOWNLOAD_SELECT_ITEM = "openofflinedownloadselectitem";
	public static final String REDIRECT_URI_FORMAT_OPENSETTING = "opensetting";
	public static final String REDIRECT_URI_FORMAT_OPENURL = "openurl";
	
	public static String buildRedirectURIPlay(int bookId) {
		return SCHEMA + "://play/?bookId=" + bookId;
	}
}
