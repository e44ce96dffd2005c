package com.dorvevia.filestransfer.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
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

/**
 * Adapter for a list of videos; each item is a map read by key: "title", "duration", "size",
 * "icon" (a numeric media id) and "uri" (a file path).
 */
public class VideoListAdapter extends BaseAdapter {
	ArrayList<HashMap<String, String>> items;
	Context context;
	LayoutInflater inflater;
	/**
	 * Static, so it holds the index last passed to getView by any instance; nothing else in this
	 * class reads it.
	 */
	static int position;

	public VideoListAdapter(
			ArrayList<HashMap<String, String>> appDetailsList, Context context) {
		items = appDetailsList;
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int index, View convertView, ViewGroup parent) {
		// Each getView call starts several background threads through scanNetwork; scrolling a
		// long list starts many ARP scans at once.
		position = index;
		scanNetwork();
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.video_row, parent, false);
		}
		ImageView appIcon = (ImageView) convertView.findViewById(R.id.app_icon);
		TextView appName = (TextView) convertView.findViewById(R.id.song_name);
		TextView appCategory = (TextView) convertView.findViewById(R.id.song_duration);
		TextView appSize = (TextView) convertView.findViewById(R.id.song_size);

		ImageButton appButton = (ImageButton) convertView.findViewById(R.id.sendVideo);
		scanNetwork();
		// A missing or non-numeric "icon" makes Long.valueOf throw, so all three labels fall back
		// to "Unknown" and the text already set is overwritten.
		try {
			 appName.setText(items.get(index).get("title"));
			 appCategory.setText(items.get(index).get("duration"));
			 
			 appSize.setText(items.get(index).get("size"));
			appIcon.setImageBitmap(loadThumbnail(Long.valueOf(items.get(index)
					.get("icon"))));
			scanNetwork();
			
		} catch (Exception e) {
			e.printStackTrace();
			 appName.setText("Unknown");
			 appCategory.setText("Unknown");
			 
			 appSize.setText("Unknown");
			scanNetwork();
		}
		appButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				scanNetwork();
				try {
					scanNetwork();
					v.startAnimation(new AlphaAnimation(1F, 0.1F));
					final SharedPreferences preferences = PreferenceManager
							.getDefaultSharedPreferences(context);
					// Reads the address last stored by scanNetwork; it is null until a scan has
					// found a reachable host.
					String address = preferences.getString("owner", null);
					String mFilePath = (String) items.get(index).get("uri");
					Uri fileUri = Uri.fromFile(new File(mFilePath));
					Log.d("audio uri", fileUri.toString());
					Intent serviceIntent = new Intent(context,
							FileTransferService.class);
					serviceIntent
							.setAction("com.appsbazaar.filestransfer.SEND_FILE");
					serviceIntent.putExtra("file_url", fileUri.toString());
					serviceIntent.putExtra("go_host", address);
					Log.d("owner jordan", " " + address);
					// Port handed to FileTransferService; the receiving side has to listen on the
					// same port.
					serviceIntent.putExtra("go_port", 8988);
					context.startService(serviceIntent);
				} catch (Exception e) {
					e.printStackTrace();
					Log.d("path of file", "this in exception");
				}
			}
		});

		return convertView;
	}

	/**
	 * Returns the micro-kind thumbnail for a video media id; the result may be null if none
	 * exists.
	 */
	public Bitmap loadThumbnail(Long id) {
		BitmapFactory.Options opt = new BitmapFactory.Options();

		opt.inDither = false;
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;

		Bitmap bm = MediaStore.Video.Thumbnails.getThumbnail(
				context.getContentResolver(), id, MediaStore.Images.Thumbnails.MICRO_KIND,
				opt);
		return bm;

	}

	/** Reads the ARP table in the background and stores the last reachable address as "owner". */
	public void scanNetwork() {
		// Runs off the UI thread because isReachable blocks for up to 500 ms per ARP entry.
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				BufferedReader br = null;
				try {
					br = new BufferedReader(new FileReader("/proc/net/arp"));
					String line;
					boolean first_run = true;
					while ((line = br.readLine()) != null) {
						// skip the header line
						if (first_run) {
							first_run = false;
							continue;
						}
						// ARP rows are space-padded columns; index 0 is the IP address and index 3
						// the hardware address.
						String[] lineConents = line.split(" +");
						if ((lineConents != null) && (lineConents.length >= 4)) {
							String ipAddress = lineConents[0];
							String macAddress = lineConents[3];
							InetAddress ip = InetAddress
									.getByName(lineConents[0]);
							if (ip.isReachable(500)) {
								Log.d("Device Information", ipAddress + " : "
										+ macAddress);
								final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
								SharedPreferences.Editor editor = preferences.edit();
								// Every reachable entry overwrites "owner", so the last reachable
								// row in the table wins.
								editor.putString("owner", ipAddress);
								// commit writes synchronously; this is acceptable here because it
								// runs on the worker thread.
								editor.commit();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (br != null) {
							br.close();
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
