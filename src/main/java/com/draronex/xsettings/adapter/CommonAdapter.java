/*
 * Maps a list to rows of one layout, reuses each recycled row's ViewHolder, and leaves only the
 * binding to subclasses through convert.
 */
package com.draronex.xsettings.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/** A list adapter that shows each item in a row of one layout, filled by {@link #convert}. */
public abstract class CommonAdapter<T> extends BaseAdapter {

	private final int layoutId;
	private final List<T> items;

	public CommonAdapter(Context context, int layoutId, List<T> items) {
		this.layoutId = layoutId;
		// Keeps the caller's list itself, not a copy, so later changes to it show once the adapter
		// is notified.
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow positions rather than items.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row carries the holder that the ViewHolder constructor set as its tag, so
		// only new rows are inflated.
		ViewHolder holder = convertView == null ? new ViewHolder(parent, layoutId) : (ViewHolder) convertView.getTag();
		convert(holder, getItem(position), position);
		return holder.convertView;
	}

	protected abstract void convert(ViewHolder viewHolder, T item, int position);
}
