/*
 * Feeds a ListView with RecordingItem rows. Each row's view is built by the item itself from the
 * layout passed to the constructor, and the adapter declares one view type per ViewType constant.
 */
package com.solladex.voicerecorder.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.solladex.voicerecorder.recording.RecordingItem;

import java.util.ArrayList;

public class RecordingItemAdapter extends ArrayAdapter<RecordingItem> {

	private final Context context;
	private final int layoutResId;

	public RecordingItemAdapter(Context context, int resource,
								ArrayList<RecordingItem> values) {
		super(context, resource,values);
		this.layoutResId = resource;
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The context passed to the constructor must be an Activity, or this cast throws
		// ClassCastException.
		LayoutInflater inflater = ((Activity)context).getLayoutInflater();
		return getItem(position).getView(inflater,convertView,parent,layoutResId);
	}


	public enum ViewType{
		LIST_ITEM,
		HEADER_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		return ViewType.values().length;
	}
}
