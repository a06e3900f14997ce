package com.syrevan.epub;

import android.view.animation.Animation;

/** When the web view's slide-out ends, the slide-in (next) starts on it. */
class AnimationEndListener implements Animation.AnimationListener {
	final PageView owner;
	final Animation next;

	AnimationEndListener(PageView v, Animation next){
		this.owner = v;
		this.next = next;
	}

	@Override
	public void onAnimationStart(Animation animation){
	}

	@Override
	public void onAnimationEnd(Animation animation){
		owner.webView.startAnimation(next);
	}

	@Override
	public void onAnimationRepeat(Animation animation){
	}
}
