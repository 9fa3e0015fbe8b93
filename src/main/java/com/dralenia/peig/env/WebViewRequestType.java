/*
 * Request kinds for WebViewRequest, which defaults to XML_HTTP when none is recorded.
 */
package com.dralenia.peig.env;

public enum WebViewRequestType {
	FETCH,
	XML_HTTP,
	FORM,
	HTML
}
