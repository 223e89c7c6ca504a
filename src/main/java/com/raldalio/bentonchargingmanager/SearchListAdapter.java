/*
 * Adapts a list of BluetoothDevice objects to list rows. The row count follows the list's size,
 * and each row is a freshly inflated layout whose text view gets a fixed label.
 */
package com.raldalio.bentonchargingmanager;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SearchListAdapter extends ArrayAdapter<BluetoothDevice> {
	protected static final String LOG_TAG = "SearchListAdapter";
	/**
	 * The caller's list is kept by reference, so getCount reflects later additions; the ListView
	 * redraws only after the adapter is told its data changed.
	 */
	private ArrayList<BluetoothDevice> device_list;
	private Context context;
	private int layoutResourceId;

	/**
	 * context must be an Activity, since getView casts it to one to get a layout inflater; only
	 * context and layout go to the base class, and getCount and getView work from device_list
	 * instead.
	 */
	public SearchListAdapter(Context context, int layoutResourceId, ArrayList<BluetoothDevice> device_list) {
		super(context, layoutResourceId);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.device_list = device_list;
	}

	@Override
	public int getCount() {
		return device_list.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ScrollHolder holder = new ScrollHolder();
		// A new row is inflated every time; every row shows the same fixed device name
		View v = ((Activity) context).getLayoutInflater().inflate(layoutResourceId, parent, false);
		holder.txt_list_lang_item 	= v.findViewById(R.id.txt_list_lang_item);
		holder.txt_list_lang_item .setText("ICEMAN 5.0 BLE");

		v.setTag(holder);
		return v;
	}

	public static class ScrollHolder {
		TextView txt_list_lang_item;
	}
}
