/*
 * Shared constants for building URIs and service paths, plus HTTP timeout values.
 */
package com.dralenia.contansts;

public class MainConstants {
	/** prefix for uri scheme */
	public static final String URI_PREFIX = "dralenia://";
	/**
	 * Path suffix for the R3 service.
	 */
	public static final String R3_SUFFIX = "/AIM/services/R3";
	/**
	 * Query suffixes that mark a request's kind: the older &web=1 form and the &type= forms.
	 */
	public final static String URI_SUFFIX_WEB_OLD = "&web=1";
	public final static String URI_SUFFIX_WEB = "&type=web";
	public final static String URI_SUFFIX_APP = "&type=app";
	public final static String URI_SUFFIX_QR = "&type=qr";

	public final static int HTTP_CONNECT_TIMEOUT = 10;
	public final static int HTTP_READ_TIMEOUT = 120;
	public final static int HTTP_WRITE_TIMEOUT = 120;
	
	public static final String HTTPS_PREFIX = "https://";
	public static final String HTTP_PREFIX = "http://";
	
	public static final int BLACK = 0;
}
