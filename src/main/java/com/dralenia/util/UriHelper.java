package com.dralenia.util;

/**
 * Utility class for uri support.
 */
public final class UriHelper {

	private static final String[] URI_STARTS_WITH = {"dralenia://callback"};
	private static final String[] URI_CONTAINS = {"play.google.com/store/apps/details?id=com.dralenia.peig", "/app/peig/id<APP_STORE_ID>"};

	/**
	 * Check if uri is valid and specified by constant.
	 *
	 * @param uri to be checked
	 *
	 * @return boolean value which set to true only when checked uri starts with
	 * 		   a value specified by our constants
	 */
	public static boolean isUriValid(String uri) {
		for(String u : URI_STARTS_WITH){
			// The prefix match is case-sensitive, and a null uri throws.
			if(uri.startsWith(u)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Check if uri is valid and specified by constant.
	 *
	 * @param uri to be checked
	 *
	 * @return boolean value which set to true only when checked uri contains
	 * 		   constant value
	 */
	public static boolean containsUriWebsite(String uri){
		for(String u : URI_CONTAINS){
			// Matches the text anywhere in the uri, not only at the start.
			if(uri.indexOf(u) > -1){
				return true;
			}
		}
		return false;
	}


	/**
	 * Construct uri for AIM.
	 *
	 * @param uri to be changed
	 *
	 * @return new constructed uri specified by AIM
	 */
	public static String constructAimR3Url(String uri){
		// Only a match past the first character counts; otherwise the path is appended, so "h"
		// becomes "h/AIM/services/R3".
		if(uri.indexOf("/AIM/services/R3") > 0){
			return uri;
		}
		return uri + "/AIM/services/R3";
	}
}
