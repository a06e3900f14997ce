/*
 * Evaluates a JavaScript expression in the main web view and captures its value as a string.
 * execute installs a fresh one-count latch on the owner and loads a javascript: URL. The page
 * calls setResult through window.GJI, which stores the value and releases the latch for whoever
 * waits on owner.latch. The expression is wrapped in try/catch and has "" appended, so a thrown
 * error yields "" and other values arrive as their string form. "undefined" is also mapped to "".
 */
package com.syrevan.epub;

import android.webkit.JavascriptInterface;

import java.util.concurrent.CountDownLatch;

final class JsEvaluator{
	String result;
	BookView owner;
	JsEvaluator(BookView owner){
		this.owner = owner;
		result = new String();
	}
	public void execute(String javascript){
		result = "";
		owner.latch = new CountDownLatch(1);		
		String statement = "javascript:window."+getInterfaceName()+".setResult((function(){try{return "+ javascript +"+\"\";}catch(js_eval_err){return '';}})());";
		owner.mainWebView.loadUrl(statement);
	}
	@JavascriptInterface
	public void setResult(final String result){
		this.result = result;
		if(this.result.equals("undefined"))this.result = "";
		owner.latch.countDown();
	}
	@JavascriptInterface
	public void dummy(final String result){
		setResult(result);
	}
	public String getInterfaceName(){
		return "GJI";
	}
}
