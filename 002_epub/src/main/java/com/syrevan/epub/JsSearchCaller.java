/*
 * Same round trip for the search web view, using owner.latchForSearch. The expression goes
 * straight into GJI.setResult without a try/catch wrapper or string conversion. A result of
 * "undefined" is turned into "", and execute must run first so the latch that setResult counts
 * down exists.
 */
package com.syrevan.epub;

import android.webkit.JavascriptInterface;

import java.util.concurrent.CountDownLatch;

final class JsSearchCaller{
	String result;
	BookView owner;
	JsSearchCaller(BookView owner){
		this.owner = owner;
		result = new String();
	}
	public void execute(String javascript){
		result = "";
		owner.latchForSearch = new CountDownLatch(1);		
		
		String statement = "javascript:"+ getInterfaceName()+".setResult("+ javascript+")";
		owner.searchWebView.loadUrl(statement);
	}
	@JavascriptInterface
	public void setResult(final String result){
		this.result = result;
		if(this.result.equals("undefined"))this.result = "";
		owner.latchForSearch.countDown();
	}
	@JavascriptInterface
	public void dummy(final String result){
		setResult(result);
	}
	public String getInterfaceName(){
		return "GJI";
	}
}
