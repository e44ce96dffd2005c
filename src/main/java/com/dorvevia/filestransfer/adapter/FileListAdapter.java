/*
 * Backs a list of generic files, each a string map with the keys title, size and uri (a file
 * path), showing the title and size per row. The send button wraps the path as a file URI and
 * starts FileTransferService with the stored "owner" host and port 8988. Binding rows and pressing
 * buttons each start a background ARP scan that stores a reachable peer's IP as "owner".
 */
package com.dorvevia.filestransfer.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dorvevia.filestransfer.wifidirect.FileTransferService;
import com.jupitersoftlab.filestransfer.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

public class FileListAdapter extends BaseAdapter {
	ArrayList<HashMap<String, String>> items;
	Context context;
	LayoutInflater inflater;
	/**
	 * Static, so it is shared by every FileListAdapter; it is set at the start of getView and read
	 * right after to fill the row's text.
	 */
	static int position;

	public FileListAdapter(ArrayList<HashMap<String, String>> items,
			Context context) {
		this.items = items;
		this.context = context;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {

		return items.size();
	}

	@Override
	public Object getItem(int index) {

		return items.get(index);
	}

	@Override
	public long getItemId(int index) {

		return index;
	}

	@Override
	public View getView(final int pos, View outerView, ViewGroup group) {
		position = pos;

		if (outerView == null) {
			outerView = inflater.inflate(R.layout.file_row, group, false);
		}
		// The result is discarded, so the icon keeps whatever the layout defines.
		outerView.findViewById(R.id.app_icon);
		TextView titleView = (TextView) outerView.findViewById(R.id.song_name);
		TextView sizeView = (TextView) outerView.findViewById(R.id.song_size);
		ImageButton sendButton = (ImageButton) outerView
				.findViewById(R.id.sendFile);

		discoverDevices();
		try {
			// A missing entry or index error falls to the catch block, which shows "Unknown" for
			// both fields.
			titleView.setText(items.get(position).get("title"));
			sizeView.setText(items.get(position).get("size"));
			discoverDevices();
		} catch (Exception e) {
			e.printStackTrace();
			titleView.setText("Unknown");
			sizeView.setText("Unknown");

			discoverDevices();
		}

		// The listener uses the captured pos, not the shared static field, so it sends this row's
		// file.
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				discoverDevices();
				try {
					// button starts disappearing anim
					AlphaAnimation alpha = new AlphaAnimation(1.0F, .1F);
					v.startAnimation(alpha);

					SharedPreferences pref = PreferenceManager
							.getDefaultSharedPreferences(context);

					// Null when no scan has found a reachable peer yet.
					String owner = pref.getString("owner", null);
					// A missing "uri" value throws a NullPointerException in File's constructor,
					// which is caught and logged.
					String path = items.get(pos).get("uri");
					Uri docUri = Uri.fromFile(new File(path));
					Log.d("audio uri",
							docUri.toString());
					Intent serviceIntent = new Intent(context,
							FileTransferService.class);
					serviceIntent
							.setAction("com.appsbazaar.filestransfer.SEND_FILE");
					serviceIntent.putExtra(
							"file_url",
							docUri.toString());
					serviceIntent
							.putExtra(
									"go_host",
									owner);
					Log.d("ownerinfo", " " + owner);
					serviceIntent
							.putExtra(
									"go_port",
									8988);
					context.startService(serviceIntent);
				} catch (Exception e) {

					e.printStackTrace();
					Log.d("path of file", "this in exception");

				}

			}
		});

		return outerView;
	}

	public void discoverDevices() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				/*
				 * Reads the ARP table and stores each reachable peer's
				 * address as the owner.
				 */
				BufferedReader bufferedReader = null;
				try {
					bufferedReader = new BufferedReader(new FileReader(
							"/proc/net/arp"));
					String line;
					boolean firstLine = true;
					while ((line = bufferedReader.readLine()) != null) {
						if (firstLine) { /* to skip first line */
							firstLine = false;
							continue;
						}
						// Splits on runs of spaces: column 0 is the IP address and column 3 the
						// hardware address, and rows with fewer than four columns are skipped.
						String[] elements = line.split(" +");
						if (elements == null || elements.length < 4) {
							continue;
						}
						String knownIP = elements[0];
						String macAddress = elements[3];
						InetAddress knownAddress = InetAddress
								.getByName(elements[0]);
						// Probes with a 500 ms timeout on this background thread only.
						if (knownAddress.isReachable(500)) {
							Log.d("Device Information", knownIP + " : "
									+ macAddress);
							SharedPreferences pref = PreferenceManager
									.getDefaultSharedPreferences(context);
							SharedPreferences.Editor editor = pref.edit();
							// Each reachable entry overwrites "owner", so the last one in the
							// table wins; commit writes synchronously.
							editor.putString("owner", knownIP);
							editor.commit();
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (bufferedReader != null) {
							bufferedReader.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}
		});
		thread.start();

	}
}
