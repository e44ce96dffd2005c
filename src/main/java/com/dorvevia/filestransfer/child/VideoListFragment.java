/*
 * Lists the device's videos from MediaStore and sends chosen ones over a Wi-Fi Direct link through
 * FileTransferService. onCreateView fills the list with a VideoListAdapter built from loadVideos.
 * The multi button swaps in a MultiVideoAdapter on the same ListView, and row taps collect file
 * paths in selectedUris. The send button starts the first file and registers a receiver that sends
 * each next file when the service broadcasts under the "vedio" name, with sentCount as the shared
 * index into selectedUris. The peer address comes from discoverDevices, which writes an "owner"
 * preference on a background thread that the send paths read back.
 */
package com.dorvevia.filestransfer.child;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.dorvevia.filestransfer.adapter.VideoListAdapter;
import com.dorvevia.filestransfer.wifidirect.FileTransferService;
import com.jupitersoftlab.filestransfer.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

public class VideoListFragment extends SherlockFragment implements
		WifiP2pManager.ConnectionInfoListener {

	private VideoListAdapter adapter = null;
	ArrayList<HashMap<String, String>> videoList = null;
	Cursor cursor;
	ListView videoListView;
	/**
	 * Column order is fixed: loadVideos reads title, duration, size, _ID and DATA by index 0 to 4,
	 * so reordering this array changes what each row shows.
	 */
	String[] projection = { MediaStore.Video.VideoColumns.TITLE,
			MediaStore.Video.VideoColumns.DURATION,
			MediaStore.Video.VideoColumns.SIZE,
			MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.DATA };
	/**
	 * Builds the SQL filter "_data != 0" passed as the query's selection.
	 */
	String selection = MediaStore.Video.VideoColumns.DATA + " != "
			+ 0;
	Button sendButton, cancelButton;
	Button multiButton;
	LinearLayout multiLayout;
	ListView multiListView;
	/**
	 * File paths, taken from the DATA column, of the rows ticked in multi mode. It is recreated
	 * each time multi mode is entered.
	 */
	ArrayList<String> selectedUris;
	/**
	 * Index into selectedUris of the next file to send. 0 means no batch is running.
	 */
	int sentCount;
	BroadcastReceiver sendReceiver;
	/**
	 * Bound to the thread that creates the fragment, so the delayed sends posted by the receiver
	 * run there.
	 */
	private final Handler handler = new Handler();
	String connectionType;
	SharedPreferences prefs;
	String groupOwner;

	@Override
	public SherlockFragmentActivity getSherlockActivity() {
		return super.getSherlockActivity();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.videos, container, false);
		videoListView = (ListView) root.findViewById(R.id.list);
		multiButton = (Button) root.findViewById(R.id.multi);
		sendButton = (Button) root.findViewById(R.id.send);
		cancelButton = (Button) root.findViewById(R.id.cancel);
		multiLayout = (LinearLayout) root.findViewById(R.id.multi_lay);
		// connectionType is read once per view creation and defaults to "both", which routes sends
		// through sendFile.
		prefs = getActivity().getSharedPreferences("filetransfer", Context.MODE_PRIVATE);
		connectionType = prefs.getString("con_type", "both");
		videoList = new ArrayList<HashMap<String, String>>();
		adapter = new VideoListAdapter(VideoListFragment.this.loadVideos(),
				getActivity());
		videoListView.setAdapter(adapter);
		discoverDevices();
		// discoverDevices runs on its own thread, so this read returns whatever "owner" was stored
		// before, or null on first use.
		groupOwner = PreferenceManager.getDefaultSharedPreferences(
				getActivity().getApplicationContext()).getString("owner", null);
		// Leaves multi mode: hides the send and cancel bar, re-enables the multi button and puts a
		// fresh plain adapter on the list.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				root.invalidate();
				multiButton.setEnabled(true);
				multiButton.setClickable(true);
				multiLayout.setVisibility(View.GONE);
				multiButton.setBackgroundResource(R.drawable.selector_icon);

				adapter.notifyDataSetChanged();
				sendButton.setText("Send");
				adapter = new VideoListAdapter(loadVideos(), getActivity());
				videoListView.setAdapter(adapter);
				discoverDevices();
			}
		});
		// This is the same R.id.list view as videoListView, so multi mode replaces that list's adapter.
		multiListView = (ListView) root.findViewById(R.id.list);
		// Enters multi mode on the shared list, with a new MultiVideoAdapter and an empty
		// selection.
		multiButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				discoverDevices();
				multiButton.setEnabled(false);
				multiButton.setClickable(false);
				root.invalidate();
				multiLayout.setVisibility(View.VISIBLE);
				multiButton
						.setBackgroundResource(R.drawable.selector_icon_hover);
				multiListView
						.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				selectedUris = new ArrayList<String>();
				multiListView
						.setAdapter(new MultiVideoAdapter(VideoListFragment
								.this.loadVideos(), getActivity()));
				multiListView
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								// The row's hidden uri TextView carries the file path that getView
								// copied from the "uri" entry.
								CheckBox checkBox = (CheckBox) view
										.findViewById(R.id.sendVideo);
								TextView uri = (TextView) view
										.findViewById(R.id.uri);
								// performClick toggles the box and runs the listener set in
								// getView, which records the new state in checkedStates. The box's
								// state right after this call decides whether the path is added or
								// removed.
								checkBox.performClick();
								if (checkBox.isChecked()) {
									selectedUris.add(uri.getText()
											.toString());
								} else if (!checkBox.isChecked()) {
									// remove drops only the first equal string, so the list
									// mirrors the box state for that row.
									selectedUris.remove(uri
											.getText().toString());
								}
								for (int i = 0; i < selectedUris.size(); i++) {
									Log.d("values", selectedUris.get(i));
								}
								// Shows the selection count on the button, e.g. "send_3".
								sendButton.setText("send_"
										+ selectedUris.size());
							}
						});
			}
		});
		// Starts a sequential batch send of the selected paths.
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				discoverDevices();
				// selectedUris is set only by the multi button, so this click depends on multi
				// mode having been entered first.
				if (selectedUris.isEmpty()) {
					Toast.makeText(getActivity(), "Please select at least one video",
							Toast.LENGTH_LONG).show();
					return;
				}
				// One receiver drives the batch: an earlier press's receiver goes.
				if (sendReceiver != null) {
					getActivity().unregisterReceiver(sendReceiver);
				}
				// Sends the selected files one at a time. The click handler sends index 0 and sets
				// sentCount to 1; each "vedio" broadcast of the service then sends the file at
				// sentCount after 300 ms and increments it. With 3 selected, the broadcasts send
				// indexes 1 and 2, and the next one finds sentCount == 3 and resets it to 0.
				sendReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						Log.d("getting from service", "size" + sentCount);
						// Sends only while a batch is in progress, that is, 0 < sentCount < size.
						// A broadcast with sentCount 0 does nothing.
						if (sentCount < selectedUris.size() && sentCount > 0) {
							Log.d("count",
									" inside brodcast count" + sentCount);
							// Each next file is sent 300 ms after the service's broadcast arrives.
							handler.postDelayed(new Runnable() {

								@Override
								public void run() {
									try {
										discoverDevices();
										handler.postDelayed(new Runnable() {

											@Override
											public void run() {

											}
										}, 1000L);
										String groupOwner = PreferenceManager
												.getDefaultSharedPreferences(
														getActivity())
												.getString("owner", null);

										Uri uri = Uri
												.fromFile(new File(
														selectedUris
																.get(sentCount)));
										Log.d("path of file", uri.toString());
										// "server" and "both" go through sendFile; any other value
										// builds the service intent here.
										if (connectionType
												.equals("server")
												|| connectionType
														.equals("both")) {
											sendFile(uri);
										} else {
											// Sends to the address stored as "owner" on port 8988
											// and names the "vedio" broadcast, so the service
											// reports back to this receiver.
											Intent intent = new Intent(
													getActivity(),
													FileTransferService.class);
											intent.setAction("com.appsbazaar.filestransfer.SEND_FILE");
											intent.putExtra(
													"file_url",
													uri.toString());
											intent.putExtra(
													"go_host",
													groupOwner);
											intent.putExtra(
													"broadcast_name",
													"vedio");
											Log.d("jsmith", " " + groupOwner);
											intent.putExtra(
													"go_port",
													8988);
											getActivity().startService(intent);
										}
										Toast.makeText(getActivity(),
												"Sending...", Toast.LENGTH_SHORT)
												.show();
										// Advances only when no exception was thrown, so after a
										// failure the next broadcast retries the same index.
										sentCount++;
									} catch (Exception e) {
										e.printStackTrace();
										Log.d("path of file", "this in exception");
									}
								}
							}, 300);
						} else if (sentCount == selectedUris.size()) {
							sentCount = 0;
							Log.d("array complete", "what i am");

						}
					}
				};
				// The action matches the prefix the service uses plus the "vedio" name put in
				// every send intent.
				getActivity().registerReceiver(
						sendReceiver,
						new IntentFilter(
								FileTransferService.BROADCAST_PREFIX + "vedio"));
				// Starts a batch only when none is running. A click while sentCount is above 0
				// only replaces the receiver.
				if (sentCount == 0) {
					Log.d("count", "count" + sentCount);
					try {
						discoverDevices();
						String groupOwner = PreferenceManager
								.getDefaultSharedPreferences(getActivity())
								.getString("owner", null);

						// The first file is always index 0 here, since this branch runs only with
						// sentCount == 0.
						Uri uri = Uri.fromFile(new File(selectedUris
								.get(sentCount)));
						Log.d("path of file", uri.toString());
						if (connectionType.equals("server")
								|| connectionType.equals("both")) {
							sendFile(uri);
						} else {
							Intent intent = new Intent(getActivity(),
									FileTransferService.class);
							intent.setAction("com.appsbazaar.filestransfer.SEND_FILE");
							intent.putExtra(
									"file_url",
									uri.toString());
							intent.putExtra(
									"go_host",
									groupOwner);
							Log.d("jsmith", " " + groupOwner);
							intent.putExtra(
									"go_port",
									8988);
							intent.putExtra(
									"broadcast_name", "vedio");

							getActivity().startService(intent);
						}
						Toast.makeText(getActivity(), "Sending...",
								Toast.LENGTH_SHORT).show();
						sentCount++;
					} catch (Exception e) {
						e.printStackTrace();
						Log.d("path of file", "this in exception");
					}

				}
				discoverDevices();
			}
		});
		return root;
	}

	@Override
	public void onDestroy() {
		// Unregisters the batch receiver so it doesn't outlive the fragment.
		if (sendReceiver != null) {
			getActivity().unregisterReceiver(sendReceiver);
		}
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle saveState) {
		super.onSaveInstanceState(saveState);
		setUserVisibleHint(true);
	}

	/**
	 * This method is used to load videos
	 * 
	 * @return ArrayList<HashMap<String, String>>
	 */
	private ArrayList<HashMap<String, String>> loadVideos() {
		// Rows go to a new videoList, and that same list is returned, so the caller's adapter
		// shares it.
		videoList = new ArrayList<HashMap<String, String>>();
		cursor = this.getActivity().getContentResolver()
				.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
						selection, null, MediaStore.Video.Media.TITLE);
		if (cursor == null || cursor.getCount() == 0) {
			Log.d("cusror value", "nulll");
		} else {
			Log.d("cusror value", "nott nulll");
		}
		// A null cursor gives an empty list rather than an exception.
		while (cursor != null && cursor.moveToNext()) {
			HashMap<String, String> video = new HashMap<String, String>();
			video.put(MediaStore.Video.Media.TITLE, cursor.getString(0));
			long time, size;
			// A null or non-numeric duration or size makes parseLong throw NumberFormatException,
			// and then both values become 0, shown as "0:00:00" and "0 B".
			try {
				time = Long.parseLong(cursor.getString(1));
				size = Long.parseLong(cursor.getString(2));
			} catch (NumberFormatException e) {
				time = 0;
				size = 0;
			}
			String duration = formatDuration(time);
			String videoSize = formatSize(size, true);
			Log.d("timeVid", duration);
			Log.d("Size", videoSize);
			video.put(MediaStore.Video.Media.DURATION, duration);
			video.put("size", videoSize);
			// The _ID is kept as "icon" because MultiVideoAdapter passes it to loadThumbnail as
			// the video id.
			video.put("icon", cursor.getString(3));
			video.put("uri", cursor.getString(4));
			videoList.add(video);
		}
		if (cursor != null) {
			cursor.close();
		}

		return videoList;
	}

	/**
	 * This method is used to format the duration time.
	 * 
	 * @param time
	 *            long
	 * @return String
	 */
	public static String formatDuration(long time) {
		// Splits milliseconds into clock fields. For 3,725,000 ms: second = 3725 % 60 = 5, minute
		// = 62 % 60 = 2, hour = 1, giving "1:02:05". Hours wrap at 24, so 25 hours shows as
		// "1:00:00".
		long second = (time / 1000) % 60;
		long minute = (time / (1000 * 60)) % 60;
		long hour = (time / (1000 * 60 * 60)) % 24;

		return String.format("%d:%02d:%02d", hour, minute, second);
	}

	/**
	 * This method is used to format a file size
	 * 
	 * @param size
	 *            long
	 * @param si
	 *            boolean
	 * @return String
	 */
	public String formatSize(long size, boolean si) {

		// With si the unit is 1000 and prefixes are k, M, G…; otherwise 1024 with Ki, Mi… Sizes
		// below the unit print as bytes, e.g. "999 B".
		int unit = si ? 1000 : 1024;
		if (size < unit)
			return size + " B";

		// exp is the whole number of units. For 1,500,000 with si: log(1.5e6)/log(1000) ≈ 2.06, so
		// exp = 2, prefix 'M', and 1.5e6/1e6 gives "1.5 MB". For 2048 without si: exp = 1, giving
		// "2.0 KiB".
		int exp = (int) (Math.log(size) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1)
				+ (si ? "" : "i");
		return String.format("%.1f %sB", size / Math.pow(unit, exp), pre);

	}

	@Override
	public void onConnectionInfoAvailable(WifiP2pInfo info) {
		if (info.groupFormed) {
			boolean isGroupOwner = info.isGroupOwner;
		}
	}

	/**
	 * Reads the ARP table and stores the last reachable address as "owner".
	 */
	public void discoverDevices() {
		// Runs off the calling thread because isReachable blocks for up to 500 ms per entry.
		new Thread(new Runnable() {
			@Override
			public void run() {
				BufferedReader br = null;
				try {
					boolean first = true;
					br = new BufferedReader(new FileReader("/proc/net/arp"));
					String eachLine;
					while ((eachLine = br.readLine()) != null) {
						// skip the header line
						if (first) {

							first = false;

							continue;

						}
						// ARP rows are space-padded columns, with the IP address in column 0 and
						// the hardware address in column 3. Rows with fewer than four fields are
						// skipped.
						String[] lineDetails = eachLine.split(" +");
						if (lineDetails != null && lineDetails.length >= 4) {
							String ipAddress = lineDetails[0];
							String macAddress = lineDetails[3];

							if (InetAddress.getByName(lineDetails[0])
									.isReachable(500)) {

								Log.d("Device Information", ipAddress + " : "
										+ macAddress);
								SharedPreferences.Editor editor = PreferenceManager
										.getDefaultSharedPreferences(
												getActivity()).edit();
								// Every reachable entry overwrites "owner", so the last reachable
								// one in file order is what the send paths read.
								editor.putString("owner", ipAddress);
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
		}).start();
	}

	/**
	 * This method is used to send file to other device.
	 * 
	 * @param uri
	 *            Uri
	 */
	private void sendFile(final Uri uri) {
		// Builds the same send intent as the other branch, reading "owner" when the thread runs
		// rather than when sendFile is called.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				String groupOwner = PreferenceManager
						.getDefaultSharedPreferences(getActivity()).getString(
								"owner", null);

				Intent serviceIntent = new Intent(getActivity(),
						FileTransferService.class);
				serviceIntent
						.setAction("com.appsbazaar.filestransfer.SEND_FILE");
				serviceIntent.putExtra("file_url",
						uri.toString());
				serviceIntent.putExtra(
						"go_host",
						groupOwner);
				Log.d("jsmith", " " + groupOwner);
				serviceIntent.putExtra(
						"go_port", 8988);
				serviceIntent.putExtra("broadcast_name", "vedio");

				getActivity().startService(serviceIntent);
			}
		});
		// Holds the unstarted thread's monitor and waits up to one second, which blocks the
		// caller, here the main thread, before the send starts.
		synchronized (thread) {
			try {
				thread.wait(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		thread.start();
	}

	/**
	 * 
	 * 
	 * This Adapter gives us a View for each item in the list.
	 * 
	 */
	public class MultiVideoAdapter extends BaseAdapter {
		/**
		 * context supplies the inflater and the content resolver for thumbnails. position holds
		 * the last index passed to getView.
		 */
		Context context;
		int position;
		LayoutInflater inflater;
		ArrayList<HashMap<String, String>> videos;
		boolean checkedStates[];

		public MultiVideoAdapter(
				ArrayList<HashMap<String, String>> videos, Context context) {
			this.videos = videos;
			this.context = context;

			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Check states are indexed by row position and sized once, so they match only the list
			// given to this adapter.
			checkedStates = new boolean[videos.size()];
		}

		@Override
		public int getCount() {

			return videos.size();
		}

		@Override
		public Object getItem(int position) {
			return videos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			this.position = position;
			View showView;
			// Reuses a recycled row when one is given. Because the view is reused, every field and
			// the check state are set again below.
			if (convertView != null) {
				showView = convertView;
			} else {
				showView = inflater.inflate(R.layout.video_row_multi, parent,
						false);

			}
			ImageView icon = (ImageView) showView.findViewById(R.id.app_icon);
			TextView name = (TextView) showView.findViewById(R.id.song_name);
			TextView duration = (TextView) showView
					.findViewById(R.id.song_duration);
			TextView size = (TextView) showView.findViewById(R.id.song_size);
			final TextView uri = (TextView) showView.findViewById(R.id.uri);
			final CheckBox checkBox = (CheckBox) showView.findViewById(R.id.sendVideo);

			try {
				name.setText(videos.get(position).get(
						MediaStore.Video.Media.TITLE));
				duration.setText(videos.get(position).get(
						MediaStore.Video.Media.DURATION));
				size.setText(videos.get(position).get(
						"size"));
				uri.setText(videos.get(position).get(
						"uri"));
				icon.setImageBitmap(loadThumbnail(Long.parseLong(videos.get(
						position).get("icon"))));

			} catch (Exception e) {
				e.printStackTrace();
				name.setText("Unknown");
				duration.setText("Unknown");
				size.setText("Unknown");
			}

			// Restores the check state from checkedStates, so a recycled row doesn't show the
			// previous row's tick.
			if (checkedStates[position]) {
				checkBox.setChecked(true);
			} else {
				checkBox.setChecked(false);
			}
			// This listener is reached through performClick in the row click handler. It captures
			// this call's final position, not the shared field.
			checkBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (checkBox.isChecked()) {
						checkedStates[position] = true;
					} else {
						checkedStates[position] = false;
					}
				}
			});
			// A tap on the box goes to its row, whose click keeps the selection.
			checkBox.setClickable(false);
			return showView;
		}

		/**
		 * This method is used to load thumbnail image of a video.
		 * 
		 * @param id
		 *            Long
		 * @return Bitmap
		 */
		public Bitmap loadThumbnail(Long id) {
			// Asks MediaStore for the small MICRO_KIND thumbnail of the video whose _ID is given,
			// decoded as ARGB_8888.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDither = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			return MediaStore.Video.Thumbnails.getThumbnail(
					context.getContentResolver(), id,
					MediaStore.Video.Thumbnails.MICRO_KIND, options);
		}
	}

}
