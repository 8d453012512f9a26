/*
 * Describes one icon-and-text menu row and builds its view on request, reusing a recycled row and
 * its cached child views when the list offers one.
 */
package com.solladex.voicerecorder.recording;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solladex.voicerecorder.R;

public class RecordingItem {
	private final int iconRes;
	private final String text;

	public RecordingItem(int iconRes, String text) {
		this.iconRes = iconRes;
		this.text = text;

	}

	public View getView(LayoutInflater inflater, View convertView, ViewGroup parent, int layoutResourceId) {

		View row = convertView;
		ViewHolder holder;

		// A fresh row gets its child views looked up once and stored as the tag; a recycled row
		// reuses them from the tag.
		if (row == null) {
			row = inflater.inflate(layoutResourceId, parent, false);
			holder = new ViewHolder();
			holder.textView = (TextView) row.findViewById(R.id.text_item);
			holder.iconView = (ImageView) row.findViewById(R.id.icon_item);
			row.setTag(holder);
		} else
			holder = (ViewHolder) row.getTag();
		
		holder.iconView.setBackgroundResource(iconRes);
		holder.textView.setText(text);

		return row;
	}



	static class ViewHolder {
		TextView textView;
		ImageView iconView;
	}



}
