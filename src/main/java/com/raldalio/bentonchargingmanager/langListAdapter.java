/*
 * Shows a fixed array of language names as list rows, one row per array entry in array order, so a
 * row's position equals its index in the array.
 */
package com.raldalio.bentonchargingmanager;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class langListAdapter extends ArrayAdapter<String> {
	protected static final String LOG_TAG = "langListAdapter";
	private String[] lang_list;
	private Context context;
	private int layoutResourceId;

	public langListAdapter(Context context, int layoutResourceId, String[] lang_list) {
		// The base class receives no data; getCount and getView work from lang_list, and context
		// must be an Activity because getView casts it.
		super(context, layoutResourceId);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.lang_list = lang_list;
	}

	@Override
	public int getCount() {
		return lang_list.length;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ScrollHolder holder = new ScrollHolder();
		// A new row is inflated every time; convertView is not reused
		View v = ((Activity) context).getLayoutInflater().inflate(layoutResourceId, parent, false);
		holder.txt_list_lang_item = v.findViewById(R.id.txt_list_lang_item);
		// Row text is the array entry at position; for example, position 2 shows "Français" when
		// MainActivity's lang_array is passed.
		holder.txt_list_lang_item.setText(lang_list[position]);
		v.setTag(holder);
		return v;
	}

	public static class ScrollHolder {
		TextView txt_list_lang_item;

	}
}
