/*
 * Lists transcoded streams for selection, with an extra AUTO row at position 0, so adapter
 * position p maps to entry p-1 of the reversed input array. currTranscode holds a stream number,
 * not a row position, and getView wraps the matching row's quality label in asterisks.
 * setCurrTranscode calls notifyDataSetChanged so the list redraws and the mark moves.
 */
package com.obteto.mobilesdk.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obteto.mobilesdk.ffmpeg.FFmpegStreamInfo;
import com.obteto.mobilesdk.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class StreamInfoAdapter extends BaseAdapter {
	private Context context;

	private List<FFmpegStreamInfo> items;
	
	private int currTranscode = -1;

	public StreamInfoAdapter(Context context, FFmpegStreamInfo[] items) {
		this.context = context;
		// asList is backed by the given array, so reversing the list also reorders the caller's
		// array in place.
		this.items = Arrays.asList(items);
		Collections.reverse(this.items);
	}

	public int getCount() {
		return items.size() + 1; // first item is for auto
	}

	public Object getItem(int pos) {
		
		// Position 0 is the AUTO row and has no item, hence null; with three streams, positions 1
		// to 3 give list entries 0 to 2.
		if (pos > 0) return items.get(pos-1);
		else return null;

	}
	
	public void setCurrTranscode(int pos) {
		Log.i("SteamInfoAdapter setCurrTranscode %d", pos);
		
		currTranscode = pos;
		notifyDataSetChanged();
	}
	
	public int getCurrTranscode() {
		
		return currTranscode;
	}
	
	public int getStreamNumber(int pos) {
		
		// Gives -1 for the AUTO row, the same value currTranscode starts with.
		if (pos > 0) return items.get(pos-1).getStreamNumber();
		else return -1;
		
	}

	public long getItemId(int pos) {
		return pos;
	}

	// create a text row for each item referenced by the Adapter
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
	    if (view == null) {
	         LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	         view = inflater.inflate(android.R.layout.simple_list_item_1, null);
	     }

	    TextView textView = (TextView)view.findViewById(android.R.id.text1);
	    
	    textView.setGravity(Gravity.CENTER);
	    
		if (position == 0) {
	         textView.setText("AUTO");
		} else {
			FFmpegStreamInfo si = (FFmpegStreamInfo)getItem(position);
			String tf = (String)si.getMetadata().get("quality");
			// Compared with the stream number, so a reordered list still stars the right row.
			if (currTranscode == si.getStreamNumber()) {
				tf = "* " + tf + " *";
			}
			textView.setText(tf);
		}

	    return view;
	}
}
