/*
 * Backs a list of audio tracks, each a string map with the keys title, duration, size, icon (an
 * album id) and uri (a file path). Each row shows the text fields and album art read from the
 * media store. Its send button wraps the path as a file URI and starts FileTransferService with
 * the stored "owner" host and port 8988. As with the other adapters, binding rows and pressing
 * buttons launch background ARP scans that store a reachable peer's IP as "owner".
 */
package com.dorvevia.filestransfer.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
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
import java.io.FileDescriptor;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

public class AudioListAdapter extends BaseAdapter {
	ArrayList<HashMap<String, String>> items;
	Context context;
	LayoutInflater inflater;
	/**
	 * Holds the index most recently passed to getView; the click handlers use their own captured
	 * pos instead.
	 */
	volatile int position;

	public AudioListAdapter(
			ArrayList<HashMap<String, String>> items, Context context) {
		this.items = items;
		this.context = context;
		this.inflater= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
	public View getView(int pos, View outerView, ViewGroup group) {
		this.position = pos;
		// The holder is rebuilt on every call and not attached to the row, so lookups repeat for
		// recycled views.
		AudioViewHolder holder = new AudioViewHolder();
		/* pref load */
		discoverDevices();

		if (outerView == null) {

			// Inflating against the parent without attaching applies the row root's layout
			// parameters.
			outerView = inflater.inflate(R.layout.audio_row, group, false);
			discoverDevices();
		}
		holder.iconView = (ImageView) outerView.findViewById(R.id.app_icon);
		holder.titleView = (TextView) outerView.findViewById(R.id.song_name);
		holder.durationView = (TextView) outerView
				.findViewById(R.id.song_duration);
		holder.sizeView = (TextView) outerView.findViewById(R.id.song_size);
		holder.sendButton = (ImageButton) outerView.findViewById(R.id.sendAudio);

		/*
		 * we pass a hashmap which contain string Key and string Value
		 * therefore, here we're calling it as holder.xyz.setText() , not
		 * setImageView(); and passing it a Title to show on the UI.
		 */
		/* pref load */
		discoverDevices();
		try {

			holder.titleView.setText(items.get(pos).get("title"));
			holder.durationView.setText(items.get(pos).get("duration"));
			holder.sizeView.setText(items.get(pos).get("size"));
			// "icon" must parse as a long. If it is missing or non-numeric, the texts already set
			// are overwritten with "Unknown" in the catch block, and the icon keeps the recycled
			// row's previous image.
			long albumId = Long.parseLong(items.get(pos).get("icon"));
			Bitmap artworkBitmap = loadAlbumArt(albumId);
			// A null bitmap from loadAlbumArt clears the icon.
			holder.iconView.setImageBitmap(artworkBitmap);

		} catch (Exception e) {
			e.printStackTrace();
			holder.titleView.setText("Unknown");
			holder.durationView.setText("Unknown");
			holder.sizeView.setText("Unknown");
			/* pref load */
			discoverDevices();
		}
		// The listener captures pos, so each button sends its own row's item whatever position
		// later holds.
		holder.sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				/* pref load */
				discoverDevices();
				try {
					// button starts disappeared!!
					AlphaAnimation alpha = new AlphaAnimation(1.0F, .1F);
					v.startAnimation(alpha);

					SharedPreferences pref = PreferenceManager
							.getDefaultSharedPreferences(context);

					// Null when no scan has yet stored a peer, and then go_host carries null.
					String owner = pref.getString("owner", null);
					String path = items.get(pos).get("uri");
					// A missing "uri" value throws a NullPointerException in File's constructor,
					// which is caught and logged.
					Uri audioUri = Uri.fromFile(new File(path));
					Log.d("audio uri",
							audioUri.toString());
					Intent serviceIntent = new Intent(context,
							FileTransferService.class);
					serviceIntent
							.setAction("com.appsbazaar.filestransfer.SEND_FILE");
					serviceIntent.putExtra(
							"file_url",
							audioUri.toString());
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

	class AudioViewHolder {
		TextView titleView;
		ImageButton sendButton;
		TextView durationView, sizeView;
		ImageView iconView;
	}

	/**
	 * Appends the album id to the media store's album-art URI, opens it read-only and decodes the
	 * bitmap from the descriptor. Any failure, such as an album without art, returns null.
	 */
	public Bitmap loadAlbumArt(Long albumId) {

		Uri artworkUri = Uri
				.parse("content://media/external/audio/albumart");
		Bitmap artworkBitmap = null;

		try {
			Uri albumArtUri = ContentUris.withAppendedId(artworkUri, albumId);

			ParcelFileDescriptor pfd = context.getContentResolver()
					.openFileDescriptor(albumArtUri, "r");

			if (pfd != null) {
				FileDescriptor fd = pfd.getFileDescriptor();
				artworkBitmap = BitmapFactory.decodeFileDescriptor(fd);
				pfd.close();
			}

		} catch (Exception e) {

		}
		return artworkBitmap;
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
						// hardware address, and shorter rows are skipped.
						String[] elements = line.split(" +");
						if (elements == null || elements.length < 4) {
							continue;
						}
						String knownIP = elements[0];
						String macAddress = elements[3];
						InetAddress knownAddress = InetAddress
								.getByName(elements[0]);
						// Probes with a 500 ms timeout, blocking only this background thread.
						if (knownAddress.isReachable(500)) {
							Log.d("Device Information", knownIP + " : "
									+ macAddress);
							SharedPreferences pref = PreferenceManager
									.getDefaultSharedPreferences(context);
							SharedPreferences.Editor editor = pref.edit();
							// Each reachable entry overwrites "owner", so the last one in the
							// table wins.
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
