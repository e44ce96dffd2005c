/*
 * Lists text, PDF, spreadsheet and word-processor files from the external MediaStore and sends the
 * chosen ones to a peer through FileTransferService. onCreateView fills the list from queryFiles
 * and wires three buttons: multi swaps in FileMultiAdapter and gathers tapped paths into
 * selectedUris, cancel restores the plain list, and send starts the first transfer and registers a
 * receiver that sends each later file on a "file" broadcast. discoverDevices runs on background
 * threads and stores a reachable ARP peer as the "owner" preference, which every send reads as its
 * host. sentCount is shared by the send click and the receiver and holds the index of the next
 * file.
 */
package com.dorvevia.filestransfer;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Files;
import android.provider.MediaStore.MediaColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.dorvevia.filestransfer.adapter.FileListAdapter;
import com.dorvevia.filestransfer.wifidirect.FileTransferService;
import com.jupitersoftlab.filestransfer.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

public class FileTransferFragment extends SherlockFragment {
	ListView fileList;
	Button multiButton, sendButton, cancelButton;
	LinearLayout multiLayout;
	/**
	 * Holds the paths of rows checked in multi mode, read from each row's uri text; a new list is
	 * made on every multi press.
	 */
	ArrayList<String> selectedUris;
	SharedPreferences preferences;
	/**
	 * Read once in onCreateView with default "both"; "server" or "both" send through sendFile, and
	 * any other value starts the service directly.
	 */
	String connectionType;
	/**
	 * Found from the same R.id.list as fileList, so both fields name one ListView; multi mode
	 * changes its adapter and choice mode in place.
	 */
	ListView multiList;
	private FileListAdapter adapter = null;
	ArrayList<HashMap<String, String>> fileItems = null;
	/**
	 * Column order matters: queryFiles reads index 0 as title, 1 as size and 2 as the data path.
	 */
	String projection[] = { MediaColumns.TITLE, MediaColumns.SIZE, MediaColumns.DATA };
	private final Handler handler = new Handler();
	/**
	 * Zero means no batch is running, so the send click sends index 0; the receiver advances it
	 * and sets it back to 0 at the end.
	 */
	int sentCount;
	/**
	 * Kept so the next send press and onDestroy can unregister it.
	 */
	BroadcastReceiver sendReceiver;

	@Override
	public SherlockFragmentActivity getSherlockActivity() {
		return super.getSherlockActivity();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_files, container, false);
		fileList = (ListView) root.findViewById(R.id.list);
		fileItems = new ArrayList<HashMap<String, String>>();
		discoverDevices();
		// queryFiles also replaces fileItems, so the field and this adapter share one list.
		adapter = new FileListAdapter(queryFiles(), getActivity());
		fileList.setAdapter(adapter);
		discoverDevices();
		multiButton = (Button) root.findViewById(R.id.multi);
		sendButton = (Button) root.findViewById(R.id.send);
		cancelButton = (Button) root.findViewById(R.id.cancel);
		multiLayout = (LinearLayout) root.findViewById(R.id.multi_lay);
		// These "filetransfer" preferences differ from the default preferences where "owner"
		// lives.
		preferences = getActivity().getSharedPreferences("filetransfer", Context.MODE_PRIVATE);
		connectionType = preferences.getString("con_type", "both");
		// Leaves multi mode by re-enabling the multi button, hiding the multi layout and
		// installing a fresh FileListAdapter; selectedUris is not cleared, so a later send still
		// uses the last selection.
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				root.invalidate();
				multiButton.setEnabled(true);
				multiLayout.setVisibility(View.GONE);
				multiButton.setBackgroundResource(R.drawable.selector_icon);
				adapter.notifyDataSetChanged();
				sendButton.setText("Send");
				adapter = new FileListAdapter(queryFiles(), getActivity());
				fileList.setAdapter(adapter);
				discoverDevices();
			}
		});
		multiList = (ListView) root.findViewById(R.id.list);
		// The button stays disabled until cancel, so the selection cannot be rebuilt while multi
		// mode is open.
		multiButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				multiButton.setEnabled(false);
				discoverDevices();
				root.invalidate();
				multiLayout.setVisibility(View.VISIBLE);
				multiButton.setBackgroundResource(R.drawable.selector_icon_hover);
				// Checked state lives in the adapter's checkedStates, not in the ListView's
				// choice.
				multiList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				selectedUris = new ArrayList<String>();
				FileMultiAdapter multiAdapter = new FileMultiAdapter(queryFiles(), getActivity());
				multiList.setAdapter(multiAdapter);
				discoverDevices();
				multiList.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						discoverDevices();
						CheckBox checkBox = (CheckBox) view.findViewById(R.id.sendFile);
						TextView uri = (TextView) view.findViewById(R.id.uri);
						// performClick toggles the box and runs its listener first, so the
						// isChecked test below reads the new state.
						checkBox.performClick();
						if (checkBox.isChecked()) {

							selectedUris.add(uri.getText().toString());
						} else if (!checkBox.isChecked()) {
							// remove drops the first matching path, so tapping a row twice leaves
							// the list as it was.
							selectedUris.remove(uri.getText().toString());
						}

						for (int counter = 0; counter < selectedUris.size(); counter++) {
							Log.d("values", selectedUris.get(counter));
						}
						// The label shows the count, e.g. "send_2" after two rows are checked.
						sendButton.setText("send" + "_" + selectedUris.size());

					}

				});

			}
		});
		sendButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				discoverDevices();
				if (selectedUris.isEmpty()) {
					Toast.makeText(getActivity(), "Please select at least one file", Toast.LENGTH_LONG).show();
					return;
				}
				// One receiver drives the batch: an earlier press's receiver goes.
				if (sendReceiver != null) {
					getActivity().unregisterReceiver(sendReceiver);
				}
				// Files after the first are sent one per broadcast. Each "file" broadcast of the service
				// sends the file at index sentCount after 300 ms and advances the count. When the
				// count reaches the list size it resets to 0, so a later batch starts over.
				sendReceiver = new BroadcastReceiver() {

					@Override
					public void onReceive(Context context, Intent intent) {
						Log.d("getting from service", "size" + sentCount);
						// sentCount > 0 limits this to a batch the click started. Three files: the
						// click sends index 0 (count 1), the first broadcast sends 1, the second
						// sends 2 (count 3), and the third finds 3 == size and resets.
						if (sentCount < selectedUris.size() && sentCount > 0) {
							Log.d("count", " inside brodcast count" + sentCount);
							handler.postDelayed(new Runnable() {

								@Override
								public void run() {
									try {
										discoverDevices();
										handler.postDelayed(new Runnable() {

											@Override
											public void run() {

											}
										}, 1000);
										// Read on each send, so the latest discoverDevices result
										// is used; null until a peer has been stored.
										SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
										String ownerIp = sharedPref.getString("owner", null);
										Uri fileUri = Uri.fromFile(new File(selectedUris.get(sentCount)));
										Log.d("path of file", fileUri.toString());
										if (connectionType.equals("server") || connectionType.equals("both")) {
											sendFile(fileUri);
										} else {
											Intent serviceIntent = new Intent(getActivity(), FileTransferService.class);

											serviceIntent.setAction("com.appsbazaar.filestransfer.SEND_FILE");
											serviceIntent.putExtra("file_url", fileUri.toString());
											serviceIntent.putExtra("go_host", ownerIp);
											// The same "file" name forms the suffix of the filter
											// this receiver is registered with.
											serviceIntent.putExtra("broadcast_name", "file");
											Log.d("alex", " " + ownerIp);
											serviceIntent.putExtra("go_port", 8988);
											getActivity().startService(serviceIntent);
										}
										Toast.makeText(getActivity(), "Sending...", Toast.LENGTH_SHORT).show();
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
				// Registered before the first send, so a broadcast right after it reaches the
				// receiver.
				getActivity().registerReceiver(sendReceiver, new IntentFilter(FileTransferService.BROADCAST_PREFIX + "file"));
				// When a batch is still running, a press only replaces the receiver and sends
				// nothing now.
				if (sentCount == 0) {
					Log.d("count", "count" + sentCount);
					try {
						discoverDevices();
						SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
						String ownerIp = sharedPref.getString("owner", null);
						Uri fileUri = Uri.fromFile(new File(selectedUris.get(sentCount)));
						Log.d("path of file", fileUri.toString());
						if (connectionType.equals("server") || connectionType.equals("both")) {
							sendFile(fileUri);
						} else {
							Intent serviceIntent = new Intent(getActivity(), FileTransferService.class);

							serviceIntent.setAction("com.appsbazaar.filestransfer.SEND_FILE");
							serviceIntent.putExtra("file_url", fileUri.toString());
							serviceIntent.putExtra("go_host", ownerIp);
							Log.d("alex", " " + ownerIp);
							serviceIntent.putExtra("go_port", 8988);
							serviceIntent.putExtra("broadcast_name", "file");
							getActivity().startService(serviceIntent);
						}
						Toast.makeText(getActivity(), "Sending...", Toast.LENGTH_SHORT).show();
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
		// Unregisters the receiver still registered from the last send press, if any.
		if (sendReceiver != null) {
			getActivity().unregisterReceiver(sendReceiver);
		}
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		setUserVisibleHint(true);
	}

	/**
	 * Row adapter for multi mode; checkedStates keeps one flag per item so a recycled row shows
	 * its own item's check.
	 */
	public class FileMultiAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private ArrayList<HashMap<String, String>> items;
		Context context;
		int position;
		boolean[] checkedStates;

		public FileMultiAdapter(ArrayList<HashMap<String, String>> items, Context context) {
			super();

			this.items = items;
			this.context = context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Sized once from items, whose length must stay the same because positions index this
			// array.
			checkedStates = new boolean[items.size()];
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Records the last position drawn; the click listener uses the final parameter
			// instead.
			this.position = position;
			View row = convertView;
			// Reuses convertView when given; every view is set again below.
			if (row == null) {
				row = inflater.inflate(R.layout.file_row_multi, parent, false);
			}
			final ImageView icon = (ImageView) row.findViewById(R.id.app_icon);
			final TextView title = (TextView) row.findViewById(R.id.song_name);
			final TextView size = (TextView) row.findViewById(R.id.song_size);
			final TextView uri = (TextView) row.findViewById(R.id.uri);
			final CheckBox checkBox = (CheckBox) row.findViewById(R.id.sendFile);
			try {
				title.setText(items.get(position).get("title"));
				size.setText(items.get(position).get("size"));
				uri.setText(items.get(position).get("uri"));
				icon.setImageResource(R.drawable.profile_edit_icon);
			} catch (Exception e) {
				e.printStackTrace();
				title.setText("Unknown");
				size.setText("Unknown");
			}
			// Needed because a recycled row's box still holds the state of the item it showed
			// before.
			if (checkedStates[position]) {
				checkBox.setChecked(true);
			} else {
				checkBox.setChecked(false);
			}
			// Keeps checkedStates in step with the box when the row click toggles it.
			checkBox.setOnClickListener(new OnClickListener() {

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
			return row;
		}
	}

	/**
	 * Runs one MediaStore query per MIME type: txt, pdf, xlsx, doc, docx and xls. Matches are
	 * collected in a new fileItems list, which is also the list returned.
	 */
	private ArrayList<HashMap<String, String>> queryFiles() {
		fileItems = new ArrayList<HashMap<String, String>>();
		ContentResolver resolver = getActivity().getContentResolver();
		Uri uri = Files.getContentUri("external");
		String mimeTypes[] = { MimeTypeMap.getSingleton().getMimeTypeFromExtension("txt"), MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf"), MimeTypeMap.getSingleton().getMimeTypeFromExtension("xlsx"), MimeTypeMap.getSingleton().getMimeTypeFromExtension("doc"), MimeTypeMap.getSingleton().getMimeTypeFromExtension("docx"), MimeTypeMap.getSingleton().getMimeTypeFromExtension("xls") };
		for (int counter = 0; counter < mimeTypes.length; counter++) {
			Log.d("Tag", mimeTypes[counter]);
			String[] match = { mimeTypes[counter] };
			// The ? placeholder binds the MIME type as a selection argument.
			Cursor result = resolver.query(uri, projection, "mime_type=?", match, null);

			while (result.moveToNext()) {
				HashMap<String, String> fileMap = new HashMap<String, String>();
				fileMap.put("title", result.getString(0));

				// The size column is parsed from its string form and shown in SI units, e.g.
				// 1500000 becomes "1.5 MB".
				fileMap.put("size", formatSize(Long.parseLong(result.getString(1)), true));
				fileMap.put("uri", result.getString(2));
				fileItems.add(fileMap);
			}
			// Each cursor is closed before the next type's query.
			result.close();
		}
		return fileItems;
	}

	/**
	 * unit is 1000 when si is true, else 1024, and exp picks the prefix. For 1500000 with si: exp
	 * = (int)(log 1500000 / log 1000) = 2, prefix "M", 1500000 / 1000^2 = 1.5, giving "1.5 MB".
	 * For 2048 without si: exp 1, prefix "Ki", "2.0 KiB". Values below unit print as "999 B".
	 */
	public static String formatSize(long size, boolean si) {
		int unit = si ? 1000 : 1024;
		if (size < unit)
			return size + " B";
		int exp = (int) (Math.log(size) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		return String.format("%.1f %sB", size / Math.pow(unit, exp), pre);
	}

	/**
	 * Builds the same SEND_FILE intent as the direct path, with "owner" as go_host, on a new
	 * thread.
	 */
	private void sendFile(final Uri uri) {
		Thread senderThread = new Thread(new Runnable() {

			@Override
			public void run() {
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
				String ownerIp = sharedPref.getString("owner", null);
				Intent serviceIntent = new Intent(getActivity(), FileTransferService.class);

				serviceIntent.setAction("com.appsbazaar.filestransfer.SEND_FILE");
				serviceIntent.putExtra("file_url", uri.toString());
				serviceIntent.putExtra("go_host", ownerIp);
				Log.d("alex", " " + ownerIp);
				serviceIntent.putExtra("go_port", 8988);
				serviceIntent.putExtra("broadcast_name", "file");
				getActivity().startService(serviceIntent);
			}
		});

		// Waiting on the monitor of a thread not yet started delays the caller by up to one second
		// before the thread runs.
		synchronized (senderThread) {
			try {
				senderThread.wait(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		senderThread.start();
	}

	// Scans the ARP table and stores each reachable peer's address as the "owner" preference.
	public void discoverDevices() {
		// A new thread on each call; each reachable entry overwrites "owner", so the last
		// reachable row in the table wins.
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				boolean firstLine = true;
				BufferedReader bufferedReader = null;
				try {
					bufferedReader = new BufferedReader(new FileReader("/proc/net/arp"));
					String ip, macAddr;
					while (true) {
						String inputLine = bufferedReader.readLine();
						if (inputLine == null) {
							break;
						}
						// The first line is the table header.
						if (firstLine) {
							firstLine = false;
							continue;
						}
						// Splits on runs of spaces: column 0 is the IP address and column 3 the
						// hardware address.
						String[] deviceSpecs = inputLine.split(" +");
						if ((deviceSpecs != null) && (deviceSpecs.length >= 4)) {
							ip = deviceSpecs[0];
							macAddr = deviceSpecs[3];
							InetAddress deviceIP = InetAddress.getByName(deviceSpecs[0]);
							// Each entry waits up to 500 ms, so scan time grows with the table
							// size.
							boolean reachable = deviceIP.isReachable(500);
							if (reachable) {
								Log.d("Device Information", ip + " : " + macAddr);
								SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
								SharedPreferences.Editor editor = sharedPref.edit();
								editor.putString("owner", ip);
								// commit writes synchronously, which this background thread
								// allows.
								editor.commit();
							}

						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The reader is closed whether the loop ends normally or by exception.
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
