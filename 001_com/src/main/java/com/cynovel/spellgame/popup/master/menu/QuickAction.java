/*
 * Builds a vertical pop-up from popup_vertical and puts one inflated row per addActionItem call
 * into its tracks container. Each row's click handler captures the row's position and action id
 * and passes them to whatever listener is set at tap time, so the listener may be set before or
 * after the items are added.
 */
package com.cynovel.spellgame.popup.master.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cynovel.spellgame.R;

/** A small pop-up menu shown under a button; a tap on an item hands its action id to the listener. */
public class QuickAction {

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private final LayoutInflater inflater;
	private final PopupWindow window;
	private final ViewGroup tracks;
	private OnActionItemClickListener listener;

	public QuickAction(Context context) {
		inflater = LayoutInflater.from(context);
		View root = inflater.inflate(R.layout.popup_vertical, null);
		tracks = (ViewGroup) root.findViewById(R.id.tracks);
		// Focusable and touchable outside, so a tap outside the pop-up closes it.
		window = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.setOutsideTouchable(true);
	}

	public void addActionItem(final int actionId, String title) {
		// The row's index when added: the third item added gets 2.
		final int pos = tracks.getChildCount();
		View item = inflater.inflate(R.layout.popup_action_item_vertical, tracks, false);
		((TextView) item.findViewById(R.id.tv_title)).setText(title);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onItemClick(QuickAction.this, pos, actionId);
			}
		});
		tracks.addView(item);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	public void show(View anchor) {
		window.showAsDropDown(anchor);
	}

	public void dismiss() {
		window.dismiss();
	}
}
