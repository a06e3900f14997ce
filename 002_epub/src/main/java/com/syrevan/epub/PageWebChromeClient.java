package com.syrevan.epub;

import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/** PageView's chrome client: a script's alert is logged and confirmed, with no dialog. */
class PageWebChromeClient extends WebChromeClient {
	final PageView owner;

	PageWebChromeClient(PageView v){
		this.owner = v;
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result){
		Setting.debug(message);
		result.confirm();
		return true;
	}
}
