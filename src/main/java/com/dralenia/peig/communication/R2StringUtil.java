package com.dralenia.peig.communication;

import com.dralenia.iface.LocalParameterType;
import com.dralenia.peig_core.PeigCoreInput;
import com.dralenia.peig_core.PeigCoreResult;
import com.dralenia.util.encoding.Base64;
import com.dralenia.util.encoding.URLEncoder;

import java.util.HashMap;

/**
 * Request handling
 *
 */
public class R2StringUtil {

	/**
	 * Build url with Auth information
	 */
	public static String buildUrl (PeigCoreResult peigCoreResult, String retUrl) {
		// All three values stay null when the result is null or the field is missing.
		String authId = null;
		String authKey = null;
		String returnName = null;

		if (peigCoreResult != null) {

			if (peigCoreResult.getAuthId() != null) {
				authId = peigCoreResult.getAuthIdAsString();
			}

			if (peigCoreResult.getAuthKey() != null) {
				authKey = peigCoreResult.getAuthKeyAsString();
			}
			if (peigCoreResult.getPeigReturnName() != null) {
				returnName = peigCoreResult.getPeigReturnName();
			}
		}

		String baseUrl = retUrl;
		// The result's return name takes precedence over the retUrl argument.
		if (returnName != null) {
			baseUrl = returnName;
		}

		// Without an authId the base is returned unchanged, and that base may be null.
		if (authId == null) {
			return baseUrl;
		}

		if (baseUrl != null) {
			// Uses '?' to start a query, or '&' when the base already has one. For example,
			// "page?x=1" becomes "page?x=1&authId=…".
			int character = '?';
			if (baseUrl.indexOf('?') != -1) {
				character = '&';
			}
			baseUrl += (char) character + "authId="
					+ URLEncoder.encode(authId)
					+ (authKey != null && !authKey.equals("null") ? "&authKey=" + URLEncoder.encode(authKey) : "");
		}
		return baseUrl;
	}

	/**
	 * Translation of input to the URI string
	 */
	public static String inputToString (PeigCoreInput peigCoreInput) {
		// Each encoding failure is swallowed, and that parameter is left out of the URI.
		String result = "dralenia://callback?";
		if (peigCoreInput.getAimUrl() != null) {
			try {
				result += "r3Url=" + URLEncoder.encode(peigCoreInput.getAimUrl());
			} catch (Exception e) {
			}
		}
		if (peigCoreInput.getLocalIndex() != null) {
			try {
				result += "&localIndex=" + URLEncoder.encode(peigCoreInput.getLocalIndex());
			} catch (Exception e) {
			}
		}
		if (peigCoreInput.getLocalParameters() != null) {
			for (LocalParameterType p : peigCoreInput.getLocalParameters()) {
				try {
					// Every local parameter is appended as its encoded name=value pair.
					result += "&"  + URLEncoder.encode(p.getParameterName()) + "=" + URLEncoder.encode(p.getParameterValue());
				} catch (Exception e) {
				}
			}
		}
		return result;
	}


	/**
	 * Builds the PEIG input from the parameters of the URI link
	 */
	public static PeigCoreInput prepareRequest (String url, HashMap<String, String> params) {
		//evaluate params
		PeigCoreInput input = new PeigCoreInput();

		// "authId" is preferred and "id" is the fallback. The AIM URL works the same way with
		// "r3Url" and then "url".
		String authId = params.get("authId");
		if (authId == null) {
			authId = params.get("id");
		}
		if (authId != null) {
			input.setAuthId(authId);
		}
		String aimUrl = params.get("r3Url");
		if (aimUrl == null) {
			aimUrl = params.get("url");
		}

		if (aimUrl == null) {
			//url from url itself
			try {
				// The host is taken from the link itself: the text between "//" and "?", cut at
				// its first '/'. It is then placed in an http URL with the path /AIM/services/R3.
				// If there is no '?' or no '/' in that part, substring throws, the exception is
				// caught and aimUrl stays null.
				int qp = url.indexOf('?');
				String domain = url.substring(url.indexOf("//") + 2, qp);
				int pp = domain.indexOf('/');
				String addr = domain.substring(0, pp);
				aimUrl = "http://" + addr + "/AIM/services/R3";
			} catch (Exception e) {
			}
		}
		input.setAimUrl(aimUrl);

		String bindingId = params.get("bindingId");
		if (bindingId != null) {
			input.setBindingId(bindingId);
		}

		String bindingKey = params.get("bindingKey");
		if (bindingKey != null) {
			input.setBindingKeyString(bindingKey);
		}

		String localIndex = params.get("localIndex");
		if (localIndex != null) {
			input.setLocalIndex(localIndex);
		}

		// LocalLinkSecret is carried as a named local parameter, not as a field of its own.
		String linkSecret = params.get("LocalLinkSecret");
		if (linkSecret != null) {
			LocalParameterType  linkParameters = new LocalParameterType();
			linkParameters.setParameterName("LocalLinkSecret");
			linkParameters.setParameterValue(linkSecret);
			input.addLocalParameters(linkParameters);
		}

		String offLine = params.get("offline");
		if (offLine != null) {
			input.setOffLineParameter(offLine);
		}

		String gui = params.get("gui");
		if (gui != null) {
			input.setGuiControl(gui);
		}
		// The version is always "1.0", whatever the link contains.
		input.setVersion("1.0");

		return input;
	}

	/**
	 * Builds the QR code string
	 */
	public static String createQRString (PeigCoreInput peigCoreInput, byte[] bindingKey) {

		// authId is always written. The AIM URL, binding ID and key are added only when non-null,
		// and any exception makes the method return null.
		String authId = peigCoreInput.getAuthIdAsString();
		String aimUrl = peigCoreInput.getAimUrl();
		String bindingId = peigCoreInput.getBindingIdAsString();
		// The binding key is Base64-encoded first and then URL-encoded when it is appended.
		String bKey = Base64.encode(bindingKey);
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("dralenia://callback?authId=" + URLEncoder.encode(authId));
			if (aimUrl != null) {
				sb.append("&r3Url=" + URLEncoder.encode(aimUrl));
			}
			if (bindingId != null) {
				sb.append("&bindingId=" + URLEncoder.encode(bindingId));
			}
			if (bKey != null) {
				sb.append("&bindingKey=" + URLEncoder.encode(bKey));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}


	// returns the auth id of the result
	public static String getAuthId (PeigCoreResult peigCoreResult) {
		// Returns null both for a null result and for a result without an auth ID.
		if (peigCoreResult != null) {
			if (peigCoreResult.getAuthId() != null) {
				return peigCoreResult.getAuthIdAsString();
			} else {
				return null;
			}
		} else {
			return null;
		}
	}


	// pripravi navratovu adresu
	public static String prepareReturnUrl (PeigCoreResult  peigCoreResult) {
		// Unlike buildUrl, this never falls back to a separate URL and never appends authKey. It
		// returns null when there is no return name.
		if (peigCoreResult != null && peigCoreResult.getPeigReturnName() != null) {
			String peigReturnName = peigCoreResult.getPeigReturnName();
			if (peigCoreResult.getAuthId() != null) {
				String authId = peigCoreResult.getAuthIdAsString();
				peigReturnName += (peigReturnName.indexOf('?') != -1 ? "&" : "?") + "authId=" + URLEncoder.encode(authId);
			}
			return peigReturnName;
		} else {
			return null;
		}
	}
}
