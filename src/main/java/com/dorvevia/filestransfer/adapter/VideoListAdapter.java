/*
 * Shows rows of video details and lets each row send its video to another device. getView fills a
 * recycled or newly inflated row from the map at its index and loads a micro thumbnail from the
 * media store id. It also wires the send button to start FileTransferService with the file, port
 * 8988 and a host read from default shared preferences. scanNetwork writes that host under "owner"
 * from a background thread, so a send uses whatever address the latest finished scan stored.
 */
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

public class VideoListAdapter extends BaseAdapter {
	/**
	 * Each map is read by the keys title, duration, size, icon (a media store id as decimal text)
	 * and uri (a plain file path).
	 */
	ArrayList<HashMap<String, String>> items;
	Context context;
	LayoutInflater inflater;
	/**
	 * Static, so it is shared by every instance and holds only the index of the most recently
	 * bound row; the click handler uses its own captured index.
	 */
	static int position;

	public VideoListAdapter(
			ArrayList<HashMap<String, String>> videos, Context context) {
		items = videos;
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
		position = index;
		scanNetwork();
		// A new row is inflated only when no recycled one is passed; a recycled row keeps its old
		// listener until it is replaced below.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.video_row, parent, false);
		}
		ImageView thumbnailView = (ImageView) convertView.findViewById(R.id.app_icon);
		TextView titleView = (TextView) convertView.findViewById(R.id.song_name);
		TextView durationView = (TextView) convertView.findViewById(R.id.song_duration);
		TextView sizeView = (TextView) convertView.findViewById(R.id.song_size);

		ImageButton sendButton = (ImageButton) convertView.findViewById(R.id.sendVideo);
		scanNetwork();
		// Any failure, such as a missing or non-numeric icon value making Long.valueOf throw, sets
		// the three texts to Unknown, while the thumbnail keeps the image the recycled view
		// already showed.
		try {
			 titleView.setText(items.get(index).get("title"));
			 durationView.setText(items.get(index).get("duration"));
			 
			 sizeView.setText(items.get(index).get("size"));
			thumbnailView.setImageBitmap(loadThumbnail(Long.valueOf(items.get(index)
					.get("icon"))));
			scanNetwork();
			
		} catch (Exception e) {
			e.printStackTrace();
			 titleView.setText("Unknown");
			 durationView.setText("Unknown");
			 
			 sizeView.setText("Unknown");
			scanNetwork();
		}
		// The listener captures index, so the button sends the file of the position this row was
		// last bound to.
		sendButton.setOnClickListener(new View.OnClickListener() {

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
					String filePath = items.get(index).get("uri");
					// The stored path is turned into a file URI string for the service.
					Uri fileUri = Uri.fromFile(new File(filePath));
					Log.d("audio uri", fileUri.toString());
					Intent serviceIntent = new Intent(context,
							FileTransferService.class);
					serviceIntent
							.setAction("com.appsbazaar.filestransfer.SEND_FILE");
					serviceIntent.putExtra("file_url", fileUri.toString());
					serviceIntent.putExtra("go_host", address);
					Log.d("owner jordan", " " + address);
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
	 * Asks the media store for the micro-size thumbnail of the video with this id, decoded as
	 * ARGB_8888 without dithering.
	 */
	public Bitmap loadThumbnail(Long id) {
		BitmapFactory.Options options = new BitmapFactory.Options();

		options.inDither = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		return MediaStore.Video.Thumbnails.getThumbnail(
				context.getContentResolver(), id, MediaStore.Video.Thumbnails.MICRO_KIND,
				options);

	}

	/** Reads the ARP table in the background and stores the last reachable address as "owner". */
	public void scanNetwork() {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				BufferedReader br = null;
				try {
					br = new BufferedReader(new FileReader("/proc/net/arp"));
					String line;
					boolean firstLine = true;
					while ((line = br.readLine()) != null) {
						// skip the header line
						if (firstLine) {
							firstLine = false;
							continue;
						}
						// Entry lines in /proc/net/arp are columns separated by runs of spaces,
						// hence the split on one or more spaces; field 0 is the IP address and
						// field 3 the hardware address.
						String[] fields = line.split(" +");
						if ((fields != null) && (fields.length >= 4)) {
							String ipAddress = fields[0];
							String macAddress = fields[3];
							InetAddress ip = InetAddress
									.getByName(fields[0]);
							// Each entry gets a 500 ms reachability probe; every reachable one
							// overwrites owner, so the last reachable entry in the table wins, and
							// if none respond the earlier value stays.
							if (ip.isReachable(500)) {
								Log.d("Device Information", ipAddress + " : "
										+ macAddress);
								final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
								SharedPreferences.Editor editor = preferences.edit();
								editor.putString("owner", ipAddress);
								// commit writes synchronously, which blocks only this background
								// thread.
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
		// Returns at once; the new owner value appears only after the thread finishes probing,
		// which may take 500 ms per unreachable entry.
		thread.start();
	}
}
