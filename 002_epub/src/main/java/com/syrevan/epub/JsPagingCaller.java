/*
 * Same round trip as the main-view evaluator, but for the paging web view with
 * owner.latchForPaging. The expression is passed to setResult as is, without a try/catch wrapper
 * or string conversion. A result of "undefined" becomes "", and execute must run before setResult,
 * since setResult counts down the latch that execute created.
 */
package com.syrevan.epub;

import android.webkit.JavascriptInterface;

import java.util.concurrent.CountDownLatch;

final class JsPagingCaller{
	String result;
	BookView owner;
	JsPagingCaller(BookView owner){
		this.owner = owner;
		result = new String();
	}
	public void execute(String javascript){
		result = "";
		owner.latchForPaging = new CountDownLatch(1);		
		
		String statement = "javascript:"+ getInterfaceName()+".setResult("+ javascript+")";
		owner.pagingWebView.loadUrl(statement);
	}
	@JavascriptInterface
	public void setResult(final String result){
		this.result = result;
		if(this.result.equals("undefined"))this.result = "";
		owner.latchForPaging.countDown();
	}
	@JavascriptInterface
	public void dummy(final String result){
		setResult(result);
	}
	public String getInterfaceName(){
		return "GJI";
	}
}
