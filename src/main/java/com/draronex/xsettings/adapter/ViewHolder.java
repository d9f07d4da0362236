/*
 * Inflates one row and caches its child views by id, so repeated binds skip findViewById.
 */
package com.draronex.xsettings.adapter;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** One list row inflated from its layout, with its views found once. */
public class ViewHolder {

	private final SparseArray<View> views = new SparseArray<>();
	final View convertView;

	ViewHolder(ViewGroup parent, int layoutId) {
		// Passing the parent with attach false gives the row the parent's layout params without
		// adding it.
		convertView = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
		convertView.setTag(this);
	}

	@SuppressWarnings("unchecked")
	public <T extends View> T getView(int viewId) {
		View view = views.get(viewId);
		if (view == null) {
			view = convertView.findViewById(viewId);
			// A missing id caches null, so it is searched again on the next call.
			views.put(viewId, view);
		}
		// Unchecked cast: a wrong type fails as ClassCastException where the caller assigns the
		// result.
		return (T) view;
	}

	public ViewHolder setText(int viewId, String text) {
		((TextView) getView(viewId)).setText(text);
		return this;
	}
}
