package com.dralenia.peig.communication;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Default {@link IHttpHandler}: opens the address in the app that views it (the browser for a
 * web address).
 */
public class HttpHandler implements IHttpHandler {

	@Override
	public void invokeUrl(Context ctx, String host) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(host));
		// The context may be the application, which has no task of its own.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}
}
