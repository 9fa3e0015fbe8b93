package com.dralenia.peig.env;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dralenia.common.log.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The bridge between a page and RequestInspectorWebViewClient. The script from getScript() wraps
 * the page's XMLHttpRequest, fetch and form submission and reports each request here before it is
 * sent, with what a WebResourceRequest does not carry: the body, the headers set by the script,
 * the form's encoding and the stack that sent it. The client takes each record out again when the
 * WebView asks for the same URL.
 */
public class RequestInspectorJavaScriptInterface {

	private static final String TAG = "RequestInspectorJS";
	static final String INTERFACE_NAME = "RequestInspection";
	/** Records that no request ever takes out are dropped, oldest first, beyond this count. */
	private static final int MAX_RECORDED_REQUESTS = 100;

	/**
	 * What the page reported of one request.
	 */
	public static class RecordedRequest {
		public WebViewRequestType type;
		public String url;
		public String method;
		public String body;
		public Map<String, String> headers;
		public String trace;
		public String enctype;
	}

	private final ArrayList<RecordedRequest> recordedRequests = new ArrayList<RecordedRequest>();

	public RequestInspectorJavaScriptInterface(WebView webView) {
		webView.addJavascriptInterface(this, INTERFACE_NAME);
	}

	/**
	 * Takes out the latest record for the URL (a fragment is not compared), or returns null.
	 */
	public synchronized RecordedRequest findRecordedRequestForUrl(String url) {
		String wanted = withoutFragment(url);
		for (int i = recordedRequests.size() - 1; i >= 0; i--) {
			if (wanted.equals(withoutFragment(recordedRequests.get(i).url))) {
				return recordedRequests.remove(i);
			}
		}
		return null;
	}

	private static String withoutFragment(String url) {
		if (url == null) {
			return "";
		}
		int hash = url.indexOf('#');
		return hash < 0 ? url : url.substring(0, hash);
	}

	@JavascriptInterface
	public void recordFormSubmission(String url, String method, String body, String headers, String trace, String enctype) {
		record(WebViewRequestType.FORM, url, method, body, headers, trace, enctype);
	}

	@JavascriptInterface
	public void recordXhr(String url, String method, String body, String headers, String trace) {
		record(WebViewRequestType.XML_HTTP, url, method, body, headers, trace, null);
	}

	@JavascriptInterface
	public void recordFetch(String url, String method, String body, String headers, String trace) {
		record(WebViewRequestType.FETCH, url, method, body, headers, trace, null);
	}

	private synchronized void record(WebViewRequestType type, String url, String method, String body, String headers,
			String trace, String enctype) {
		RecordedRequest request = new RecordedRequest();
		request.type = type;
		request.url = url;
		request.method = method;
		request.body = body;
		request.headers = parseHeaders(headers);
		request.trace = trace;
		request.enctype = enctype;
		recordedRequests.add(request);
		if (recordedRequests.size() > MAX_RECORDED_REQUESTS) {
			recordedRequests.remove(0);
		}
	}

	/**
	 * The headers come as a JSON object of names and values.
	 */
	private static Map<String, String> parseHeaders(String json) {
		Map<String, String> headers = new HashMap<String, String>();
		if (json == null || json.isEmpty()) {
			return headers;
		}
		try {
			JSONObject object = new JSONObject(json);
			Iterator<String> names = object.keys();
			while (names.hasNext()) {
				String name = names.next();
				headers.put(name, object.optString(name));
			}
		} catch (JSONException e) {
			Log.w(TAG, "Headers not readable: " + json);
		}
		return headers;
	}

	/**
	 * The script that a page runs to report its requests; it installs itself once per page.
	 */
	static String getScript() {
		return "(function(){"
				+ "var b=window." + INTERFACE_NAME + ";if(!b||window.__requestInspector)return;window.__requestInspector=true;"
				+ "function abs(u){try{return new URL(u,document.baseURI).href;}catch(e){return String(u);}}"
				+ "function stack(){try{throw new Error();}catch(e){return e.stack||'';}}"
				+ "function text(d){if(d==null)return '';if(typeof d==='string')return d;"
				+ "if(window.URLSearchParams&&d instanceof URLSearchParams)return d.toString();return '';}"
				+ "function hdrs(h){var o={};if(!h)return o;if(typeof h.forEach==='function'&&!Array.isArray(h)){h.forEach(function(v,k){o[k]=v;});}"
				+ "else if(Array.isArray(h)){h.forEach(function(p){o[p[0]]=p[1];});}else{for(var k in h)o[k]=String(h[k]);}return o;}"
				+ "var P=XMLHttpRequest.prototype,open=P.open,set=P.setRequestHeader,send=P.send;"
				+ "P.open=function(m,u){this.__ri={m:m,u:abs(u),h:{}};return open.apply(this,arguments);};"
				+ "P.setRequestHeader=function(n,v){if(this.__ri)this.__ri.h[n]=v;return set.apply(this,arguments);};"
				+ "P.send=function(d){var r=this.__ri;if(r)b.recordXhr(r.u,r.m,text(d),JSON.stringify(r.h),stack());return send.apply(this,arguments);};"
				+ "if(window.fetch){var f=window.fetch;window.fetch=function(i,o){o=o||{};var req=(typeof i==='object'&&i.url)?i:null;"
				+ "b.recordFetch(abs(req?req.url:i),o.method||(req&&req.method)||'GET',text(o.body),JSON.stringify(hdrs(o.headers||(req&&req.headers))),stack());"
				+ "return f.apply(this,arguments);};}"
				+ "function form(fm,s){var m=(fm.getAttribute('method')||'GET').toUpperCase(),t=fm.enctype||'application/x-www-form-urlencoded',c=t,d,x='';"
				+ "try{d=new FormData(fm,s);}catch(e){d=new FormData(fm);}"
				+ "if(t==='multipart/form-data'){var k='----RequestInspector'+Date.now();c=t+'; boundary='+k;"
				+ "d.forEach(function(v,n){x+='--'+k+'\\r\\nContent-Disposition: form-data; name=\"'+n+'\"'"
				+ "+(typeof v==='string'?'\\r\\n\\r\\n'+v:'; filename=\"'+v.name+'\"\\r\\nContent-Type: application/octet-stream\\r\\n\\r\\n')+'\\r\\n';});x+='--'+k+'--\\r\\n';}"
				+ "else if(t==='text/plain'){d.forEach(function(v,n){x+=n+'='+(typeof v==='string'?v:v.name)+'\\r\\n';});}"
				+ "else{var q=new URLSearchParams();d.forEach(function(v,n){q.append(n,typeof v==='string'?v:v.name);});x=q.toString();}"
				+ "var u=abs(fm.action);if(m==='GET'){try{var g=new URLSearchParams();d.forEach(function(v,n){g.append(n,typeof v==='string'?v:v.name);});"
				+ "var a=new URL(u),h=a.hash;a.hash='';a.search='';u=a.href+'?'+g.toString()+h;}catch(e){}}"
				+ "b.recordFormSubmission(u,m,x,JSON.stringify({'content-type':c}),stack(),t);}"
				+ "document.addEventListener('submit',function(e){form(e.target,e.submitter);},true);"
				+ "var fs=HTMLFormElement.prototype.submit;HTMLFormElement.prototype.submit=function(){form(this);return fs.apply(this,arguments);};"
				+ "})();";
	}
}
