/*
 * Sends an ADUCID request or binding to the AIM server as a SOAP POST and returns the HTTP result
 * with the parsed response attached. Both doRequestAIM overloads follow the same steps. They
 * serialize to a SOAP envelope string, post it through HttpComm with fixed User-Agent and
 * Content-type headers, parse the reply as XML, deserialize it into the matching response type and
 * store that on the result. The duration of each successful exchange is saved in a static field. A
 * listener registered when the class loads feeds that value into EntropySeed updates.
 */
package com.dralenia.peig.communication;

import com.dralenia.common.log.Log;
import com.dralenia.exception.NetworkOperationException;
import com.dralenia.iface.ADUCIDbinding;
import com.dralenia.iface.ADUCIDbindingResponse;
import com.dralenia.iface.ADUCIDrequest;
import com.dralenia.iface.ADUCIDresponse;
import com.dralenia.net.soap.Element;
import com.dralenia.net.soap.SOAPElement;
import com.dralenia.net.soap.SOAPUtils;
import com.dralenia.net.soap.XMLParser;
import com.dralenia.security.provider.crypto.EntropySeed;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class CommRequest {

	static {
		// The listener is registered once, when the class is first initialized.
		EntropySeed.getInstance().addUpdateSeedListener(new CommunicationUpdateSeed());
	}
	
	public static final class CommunicationUpdateSeed implements EntropySeed.OnUpdateSeedListener {

		@Override
		public byte[] onUpdate() {
			
			// Returns the decimal text of the last saved duration as platform-default bytes.
			// Before any successful request the field is 0, so this yields the bytes of "0".
			return String.valueOf(CommRequest.communication_timestamp).getBytes();
		}
		
	}
	
	// Communication timestamp
	private static long communication_timestamp;
	
	// Perform Communication with AIM
	public static HttpResult doRequestAIM(ADUCIDrequest draleniaRequest, String strURL) throws NetworkOperationException {
		
		HttpResult retVal = null;
		long starttime = 0;
		long endtime = 0;

		
		// This local shadows the static field of the same name; the static field is written
		// explicitly through the class name below.
		long communication_timestamp = 0;
		try {
			// Measure timestamp at start of communication
			starttime = System.currentTimeMillis();

			String strRequest = SOAPUtils.elementToString(draleniaRequest.serialize().getsEnvelope().getSOAPEnvelopeElement());
			// Contact AIM
			HashMap<String,String> hashMap = new HashMap<String,String>();
			hashMap.put("User-Agent", "PEIG");
			hashMap.put("Content-type","application/soap+xml;charset=UTF-8;");
			// Any failure along the way, including a null result, an I/O error or a parse error,
			// is caught below and rethrown as a bare NetworkOperationException. The original cause
			// survives only in the debug log.
			retVal = HttpComm.callHttpPost(strURL, strRequest, hashMap);
			if(retVal == null) {
				throw new NetworkOperationException();
			}

			// Create ADUCIDresponse Object
			ADUCIDresponse theResponse = new ADUCIDresponse();

			// Return parsed string
			XMLParser xmlParser = new XMLParser();
			Element element;
			try {
				// Encoding the body as UTF-8 and decoding it with the same charset gives the
				// parser a Reader over the original text. The fallback uses the platform default
				// charset on both sides.
				element = xmlParser.parse(new InputStreamReader(new ByteArrayInputStream(retVal.getData().getBytes("UTF-8")), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				element = xmlParser.parse(new InputStreamReader(new ByteArrayInputStream(retVal.getData().getBytes())));
			}
			theResponse.deserialize(new SOAPElement(element));

			// Measure timestamp at end of communication
			endtime = System.currentTimeMillis();
			// The duration covers serialization, the round trip and parsing; for example, a start
			// of 1000 and an end of 1250 give 250 ms. It is stored only when every step succeeded,
			// so a failed call leaves the previous value in place.
			communication_timestamp = (endtime - starttime);

			// Save timestamp for generating random number
			CommRequest.communication_timestamp = communication_timestamp;

			retVal.setDraleniaResponse(theResponse);
		}
		catch(Exception e) {
			Log.d(CommRequest.class.getSimpleName(), e.getMessage(), e);
			throw new NetworkOperationException();
		}
		
		return retVal;
	}
	
	// Perform Communication with AIM
	public static HttpResult doRequestAIM(ADUCIDbinding draleniaBinding, String strURL) throws NetworkOperationException {
		
		HttpResult retVal = null;
		long starttime = 0;
		long endtime = 0;

		
		long communication_timestamp = 0;
		try {
			// Measure timestamp at start of communication
			starttime = System.currentTimeMillis();

			String strRequest = SOAPUtils.elementToString(draleniaBinding.serialize().getsEnvelope().getSOAPEnvelopeElement());
			// Contact AIM
			HashMap<String,String> hashMap = new HashMap<String,String>();
			hashMap.put("User-Agent", "PEIG");
			hashMap.put("Content-type","application/soap+xml;charset=UTF-8;");
			retVal = HttpComm.callHttpPost(strURL, strRequest, hashMap);
			if(retVal == null) {
				throw new NetworkOperationException();
			}

			// Create ADUCIDbindingResponse Object
			ADUCIDbindingResponse theResponse = new ADUCIDbindingResponse();

			// Return parsed string
			XMLParser xmlParser = new XMLParser();
			Element element;
			try {
				element = xmlParser.parse(new InputStreamReader(new ByteArrayInputStream(retVal.getData().getBytes("UTF-8")), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				element = xmlParser.parse(new InputStreamReader(new ByteArrayInputStream(retVal.getData().getBytes())));
			}
			theResponse.deserialize(new SOAPElement(element));

			// Measure timestamp at end of communication
			endtime = System.currentTimeMillis();
			communication_timestamp = (endtime - starttime);

			// Save timestamp for generating random number
			CommRequest.communication_timestamp = communication_timestamp;

			// Same flow as the request overload, except that the binding response is stored in its
			// own slot on the result.
			retVal.setDraleniaBindingResponse(theResponse);
		}
		catch(Exception e) {
			Log.d(CommRequest.class.getSimpleName(), e.getMessage(), e);
			throw new NetworkOperationException();
		}
		
		return retVal;
	}
	
}
