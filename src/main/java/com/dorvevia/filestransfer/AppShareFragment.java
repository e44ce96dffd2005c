/*
 * Lists launchable apps and lets the user pick non-system packages whose APK files are handed, one
 * at a time, to FileTransferService with a host and port 8988. onCreateView fills the list through
 * LoadAppsTask. The multi button swaps in a PackageAdapter of non-system packages, and row clicks
 * add or remove package names in selectedPackages. The send button starts the first transfer, and
 * later transfers are chained through a receiver on the service's "apk" broadcast, with sentIndex
 * as the shared cursor. discoverDevices scans the ARP table on a background thread and stores a
 * reachable address as "owner" in the default preferences, which every send reads as the host.
 */
package com.dorvevia.filestransfer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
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
import com.dorvevia.filestransfer.adapter.AppListAdapter;
import com.dorvevia.filestransfer.wifidirect.FileTransferService;
import com.jupitersoftlab.filestransfer.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppShareFragment extends SherlockFragment implements
		WifiP2pManager.ConnectionInfoListener, AdapterView.OnItemClickListener {
	PackageManager activityPackageManager;

	private PackageManager packageManager = null;
	ListView appListView;
	/**
	 * Set by LoadAppsTask on its background thread to the launchable apps only.
	 */
	private List<ApplicationInfo> applicationInfos = null;
	private AppListAdapter appAdapter = null;
	/**
	 * Package names picked in multi mode; a new list is created on each press of the multi button
	 * and cleared by cancel.
	 */
	ArrayList<String> selectedPackages;
	/**
	 * Looks up the same R.id.list as appListView, so both fields name one ListView whose adapter
	 * changes between the launchable list and the multi-select list.
	 */
	ListView packageListView;
	PackageInfo packageInfo = new PackageInfo();
	LinearLayout multiLayout;
	Button cancelButton;
	Button multiButton;
	Button sendButton;
	private final Handler handler = new Handler();
	BroadcastReceiver sendReceiver;
	 SharedPreferences preferences;
	 /**
	  * Read from "con_type" with default "both"; "server" or "both" sends through sendFile, while
	  * any other value starts the service directly on the calling thread.
	  */
	 String connectionType;
	/**
	 * Position in selectedPackages of the next APK to send; 0 means the batch is starting or has
	 * finished.
	 */
	int sentIndex;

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
		final View root = inflater.inflate(R.layout.apps, container, false);

		appListView = (ListView) root.findViewById(R.id.list);
		multiButton = (Button) root.findViewById(R.id.multi);
		sendButton = (Button) root.findViewById(R.id.send);
		cancelButton = (Button) root.findViewById(R.id.cancel);
		multiLayout = (LinearLayout) root.findViewById(R.id.multi_lay);
		
		 // A private "filetransfer" file, separate from the default preferences where
		 // discoverDevices stores "owner".
		 preferences = getActivity().getSharedPreferences(
                 "filetransfer", Activity.MODE_PRIVATE);

		 connectionType = preferences
                 .getString("con_type", "both");
		packageManager = getActivity().getPackageManager();
		// Discovery runs asynchronously, so a send made right after this call may still read the
		// previous "owner" value.
		discoverDevices();

		new LoadAppsTask().execute();
		appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

			}
		

		});
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Leaves multi mode by re-enabling the multi button, resetting the counter and
				// label, hiding the bar, clearing the picks and reloading the launchable list into
				// the shared ListView.
				root.invalidate();
				multiButton.setEnabled(true);

				sentIndex = 0;
				multiButton.setClickable(true);
				sendButton.setText("Send");
				multiLayout.setVisibility(View.GONE);

				multiButton.setBackgroundResource(R.drawable.selector_icon);
				selectedPackages.clear();

				new LoadAppsTask().execute();
			}
		});

		packageListView = (ListView) root.findViewById(R.id.list);

		multiButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				multiButton.setEnabled(false);
				multiButton.setClickable(false);
				root.invalidate();
				multiLayout.setVisibility(View.VISIBLE);
				multiButton
						.setBackgroundResource(R.drawable.selector_icon_hover);

				// Selection is tracked through selectedPackages and each row's checkbox, not
				// through the list's own choice state.
				packageListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

				activityPackageManager = getActivity().getPackageManager();
				selectedPackages = new ArrayList<String>();

				List<PackageInfo> allPackages = activityPackageManager
						.getInstalledPackages(PackageManager.GET_META_DATA);
				// Fetched only to be cleared below, so it serves as the output list of user
				// packages.
				List<PackageInfo> userPackages = activityPackageManager
						.getInstalledPackages(0);
				try {

					userPackages.clear();
					for (int i = 0; i < allPackages.size(); i++) {
						// FLAG_SYSTEM is the lowest bit, so the masked value is 0 or 1; flags 0x81
						// give 1 and are skipped, while flags 0x80 give 0 and are kept.
						if ((allPackages.get(i).applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 1) {

							try {
								userPackages.add(allPackages.get(i));
								// The list is re-sorted by case-insensitive label after each add,
								// so it ends in alphabetical label order.
								Collections.sort(userPackages,
										new Comparator<PackageInfo>() {

											@Override
											public int compare(PackageInfo lhs,
													PackageInfo rhs) {
												return comparePackages(lhs, rhs);
											}

											public int comparePackages(
													PackageInfo pkgInfo1,
													PackageInfo pkgInfo2) {

												String compare1 = pkgInfo1.applicationInfo
														.loadLabel(getActivity()
																.getPackageManager()).toString();
												String compare2 = pkgInfo2.applicationInfo
														.loadLabel(getActivity()
																.getPackageManager()).toString();
												return compare1
														.compareToIgnoreCase(compare2);
											}

										});
							} catch (NullPointerException npe) {
								npe.printStackTrace();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				PackageAdapter packageAdapter = new PackageAdapter(getActivity(),
						userPackages, packageManager);
				packageListView.setAdapter(packageAdapter);
				discoverDevices();
				packageListView
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								discoverDevices();

								CheckBox checkBox = (CheckBox) view
										.findViewById(R.id.checkBox1);
								TextView textView = (TextView) view
										.findViewById(R.id.pack);

								// CompoundButton.performClick toggles the box and runs the
								// adapter's listener, which records the state in checkedStates;
								// the new state then decides whether the name is added or removed.
								checkBox.performClick();

								if (checkBox.isChecked()) {

									selectedPackages.add(textView.getText()
											.toString());
								} else if (!checkBox.isChecked()) {

									selectedPackages.remove(textView.getText()
											.toString());
								}
								for (int i = 0; i < selectedPackages.size(); i++) {
									Log.d("values", selectedPackages.get(i));
								}
								// The label shows the pick count; for example, three picks give
								// "send_3".
								sendButton.setText("send_"
										+ selectedPackages.size());
							}
						});

			}
		});
		sendButton.setOnClickListener(new View.OnClickListener() {
			

			@Override
			public void onClick(View v) {

				discoverDevices();
				// A press with no picks shows a toast and registers no receiver.
				if (selectedPackages.isEmpty()) {
					Toast.makeText(getActivity(), "Please select at least one app",
							Toast.LENGTH_LONG).show();
					return;
				}
				
				sentIndex = 0;
				// One receiver drives the batch: an earlier press's receiver goes.
				if (sendReceiver != null) {
					getActivity().unregisterReceiver(sendReceiver);
				}
				// Each "apk" broadcast of the service sends the next selected APK 300 ms later,
				// then advances sentIndex; reaching the list size resets it to 0.
				sendReceiver = new BroadcastReceiver() {

					@Override
					public void onReceive(Context context, Intent intent) {
						Log.d("getting from service", "size" + sentIndex);
						// With three picks: the press sends index 0 and sets sentIndex to 1; the
						// next broadcasts send indexes 1 and 2, raising sentIndex to 3; the
						// broadcast after that matches the size and resets the cursor.
						if (sentIndex < selectedPackages.size()
								&& sentIndex > 0) {

							Log.d("count", " inside brodcast count" + sentIndex);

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

										SharedPreferences sp = PreferenceManager
												.getDefaultSharedPreferences(getActivity());
										// Null if no discovery has stored a reachable address yet.
										String owner = sp.getString("owner", null);

										// Throws NameNotFoundException if the package is gone; the
										// catch below then leaves sentIndex unchanged, so the next
										// broadcast retries the same index.
										ApplicationInfo app = packageManager
												.getApplicationInfo(
														selectedPackages
																.get(sentIndex),
														0);
										// publicSourceDir is the path of the installed APK, so the
										// APK file itself is what gets sent.
										Uri path = Uri.fromFile(new File(
												app.publicSourceDir));

										Log.d("path of file", path.toString());

										if (connectionType
												.equals("server")
												|| connectionType
														.equals("both")) {

											sendFile(path);
										} else {

											Intent serviceIntent = new Intent(
													getActivity(),
													FileTransferService.class);

											serviceIntent.setAction("com.appsbazaar.filestransfer.SEND_FILE");
											serviceIntent.putExtra(
													"file_url",
													path.toString());
											serviceIntent.putExtra(
													"go_host",
													owner);
											Log.d("devuser", " " + owner);
											serviceIntent.putExtra(
													"go_port",
													8988);
											// Matches the "apk" suffix the receiver filters on,
											// which lets completed transfers drive the next send.
											serviceIntent.putExtra("broadcast_name",
													"apk");
											getActivity().startService(serviceIntent);
										}

										Toast.makeText(getActivity(),
												"Sending...", Toast.LENGTH_SHORT)
												.show();

										sentIndex++;
									} catch (Exception e) {
										e.printStackTrace();
										Log.d("path of file",
												"this in exception");
									}
								}
							}, 300);

						}

						else if (sentIndex == selectedPackages.size()) {
							sentIndex = 0;

							Log.d("array complete", "what i am");

						}

					}
				};

				// The receiver is registered before the first send starts, so it can see that
				// transfer's broadcast.
				getActivity().registerReceiver(sendReceiver,
						new IntentFilter(FileTransferService.BROADCAST_PREFIX + "apk"));

				// sentIndex was just reset, so this branch always runs and sends index 0.
				if (sentIndex == 0) {
					Log.d("count", "count" + sentIndex);
					try {
						discoverDevices();
						SharedPreferences sp = PreferenceManager
								.getDefaultSharedPreferences(getActivity());
						String owner = sp.getString("owner", null);

						ApplicationInfo app = packageManager
								.getApplicationInfo(selectedPackages.get(0), 0);
						Uri path = Uri.fromFile(new File(app.publicSourceDir));

						Log.d("path of file", path.toString());

						if (connectionType.equals("server")
								|| connectionType.equals("both")) {

							sendFile(path);
						} else {

							Intent serviceIntent = new Intent(getActivity(),
									FileTransferService.class);

							serviceIntent.setAction("com.appsbazaar.filestransfer.SEND_FILE");
							serviceIntent.putExtra("file_url",
									path.toString());
							serviceIntent.putExtra(
									"go_host",
									owner);
							Log.d("devuser", " " + owner);
							serviceIntent.putExtra(
									"go_port",
									8988);
							serviceIntent.putExtra("broadcast_name", "apk");
							getActivity().startService(serviceIntent);
						}

						Toast.makeText(getActivity(), "Sending...",
								Toast.LENGTH_SHORT).show();

						// Moves the cursor to 1 so the receiver's range check takes over the
						// remaining sends.
						sentIndex++;
					} catch (Exception e) {
						e.printStackTrace();
						Log.d("path of file", "this in exception");
					}

				}
			
				for (int i = 0; i < selectedPackages.size(); i++) {

			
				}

			}

		});

		return root;

	}

	@Override
	public void onDestroy() {
		// Releases the batch receiver, which is registered on the activity rather than the
		// fragment.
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

	private class LoadAppsTask extends AsyncTask<Void, Void, Void> {

		private ProgressDialog progress = null;

		@Override
		protected Void doInBackground(Void... params) {

			// The list query, launch-intent checks and adapter construction all run off the main
			// thread; the adapter is attached only in onPostExecute.
			applicationInfos = filterLaunchable(packageManager
					.getInstalledApplications(PackageManager.GET_META_DATA));

			appAdapter = new AppListAdapter(getActivity(), R.layout.list_row,
					applicationInfos);
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {
			appListView.setAdapter(appAdapter);
			discoverDevices();
			// The dialog is created in onPreExecute, which runs before this method, so it is
			// always set here.
			progress.dismiss();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			progress = ProgressDialog.show(getActivity(), null,
					"Loading application info...");
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

	}

	/**
	 * Keeps only apps with a launch intent; an exception for one app skips that app and does not
	 * stop the loop.
	 */
	private List<ApplicationInfo> filterLaunchable(List<ApplicationInfo> list) {
		ArrayList<ApplicationInfo> returnList = new ArrayList<ApplicationInfo>();
		for (ApplicationInfo info : list) {
			try {

				if (packageManager.getLaunchIntentForPackage(info.packageName) != null) {
					returnList.add(info);
				}
			} catch (Exception e) {

				e.printStackTrace();
			}
		}

		return returnList;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	
	}

	@Override
	public void onConnectionInfoAvailable(WifiP2pInfo info) {
		if (info.groupFormed) {

			boolean isGroupOwner = info.isGroupOwner;

		}
	}

	/**
	 * Starts a thread that reads /proc/net/arp, skips its header row and splits each row on runs
	 * of spaces, using column 0 as the IP and column 3 as the MAC. Each address that answers a 500
	 * ms reachability check overwrites "owner", so the last reachable row wins. Each unreachable
	 * row can add up to 500 ms to the scan.
	 */
	public void discoverDevices() {

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {

				BufferedReader br = null;
				String line = null;
				try {

					br = new BufferedReader(new FileReader("/proc/net/arp"));
					boolean isFirstLine = true;

					while ((line = br.readLine()) != null) {
						String ip, mac;
						if (isFirstLine) {
							isFirstLine = false;
							continue;
						}

						// Separate the ip address, mac address...

						String[] split = line.split(" +");
						if (split != null && split.length >= 4) {
							ip = split[0];
							mac = split[3];

							if (InetAddress.getByName(split[0]).isReachable(
									500)) {
								Log.d("Device Information", ip + " : " + mac);

								SharedPreferences sp = PreferenceManager
										.getDefaultSharedPreferences(getActivity());
								SharedPreferences.Editor ed = sp.edit();

								ed.putString("owner", ip);
								// commit writes synchronously, which is acceptable here because
								// this runs on the discovery thread.
								ed.commit();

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

	/**
	 * Builds the same SEND_FILE intent as the direct path, but from a new thread.
	 */
	private void sendFile(final Uri path) {

		final Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {

				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(getActivity());
				String owner = sp.getString("owner", null);

				Intent intent = new Intent(getActivity(),
						FileTransferService.class);

				intent.setAction("com.appsbazaar.filestransfer.SEND_FILE");
				intent.putExtra("file_url",
						path.toString());
				intent.putExtra(
						"go_host", owner);
				Log.d("devuser", " " + owner);
				intent.putExtra("go_port",
						8988);
				intent.putExtra("broadcast_name", "apk");
				getActivity().startService(intent);

			}

		});
		// Blocks the calling thread on the new thread's monitor for up to 1 s before starting it.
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
	 * Backs the multi-select list and keeps one checked flag per position in checkedStates. The
	 * array is sized at construction, so the package list must not change length afterward.
	 */
	public class PackageAdapter extends BaseAdapter {
		Activity activity;
		List<PackageInfo> packages;
		boolean checkedStates[];
		PackageManager packageManager;

		public PackageAdapter(Activity activity, List<PackageInfo> packages,
				PackageManager packageManager) {
			this.activity = activity;
			this.packages = packages;
			this.packageManager = packageManager;
			this.checkedStates = new boolean[packages.size()];
		}

		@Override
		public int getCount() {
			return this.packages.size();
		}

		@Override
		public Object getItem(int index) {
			return this.packages.get(index);
		}

		@Override
		public long getItemId(int index) {
			// Every row reports id 0; rows are told apart by position only.
			return 0;
		}

		@Override
		public View getView(final int index, View convertView, ViewGroup parent) {
			LayoutInflater inflater = this.activity.getLayoutInflater();

			ViewHolder viewHolder = null;
			// A recycled row reuses its holder from the tag, so the findViewById lookups run once
			// per inflated view.
			if (convertView == null) {

				convertView = inflater.inflate(R.layout.list_item_1, null);
				viewHolder = new ViewHolder();

				viewHolder.label = (TextView) convertView
						.findViewById(R.id.textView1);
				viewHolder.packageNameView = (TextView) convertView
						.findViewById(R.id.pack);
				viewHolder.sizeView = (TextView) convertView
						.findViewById(R.id.size);
				viewHolder.checkBox = (CheckBox) convertView
						.findViewById(R.id.checkBox1);

				viewHolder.iconView = (ImageView) convertView
						.findViewById(R.id.app_icon);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			PackageInfo packageInfo = (PackageInfo) getItem(index);
			String pkgName = packageInfo.packageName;
			Drawable appIcon = packageManager
					.getApplicationIcon(packageInfo.applicationInfo);
			String appName = packageManager
					.getApplicationLabel(packageInfo.applicationInfo)
					.toString();
			// Fixes the icon's drawable bounds at 40 by 40 pixels.
			appIcon.setBounds(0, 0, 40, 40);

			viewHolder.iconView.setImageDrawable(appIcon);

			viewHolder.label.setText(appName);
			viewHolder.packageNameView.setText(pkgName);
			viewHolder.checkBox.setChecked(false);

			try {
				// Looks the package up again by its displayed name and shows the APK file length
				// in SI units; if the package is not found, the size view keeps whatever text it
				// already had.
				ApplicationInfo app = packageManager.getApplicationInfo(
						viewHolder.packageNameView.getText().toString() + "", 0);

				File file = new File(app.publicSourceDir);
				viewHolder.sizeView.setText(formatFileSize(file.length(), true));

			} catch (PackageManager.NameNotFoundException e) {

				e.printStackTrace();
			}

			// Restores this position's stored state so a recycled row does not show another row's
			// check mark.
			if (checkedStates[index]) {
				viewHolder.checkBox.setChecked(true);
			} else {
				viewHolder.checkBox.setChecked(false);
			}
			final ViewHolder holder = viewHolder;

			// The listener captures the final index, so each click updates the flag for the
			// position this view was last bound to.
			viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (holder.checkBox.isChecked()) {

						checkedStates[index] = true;
					} else {
						checkedStates[index] = false;
					}

				}
			});
			// A tap on the box goes to its row, whose click keeps the selection.
			viewHolder.checkBox.setClickable(false);
			return convertView;

		}

		private class ViewHolder {
			TextView label;
			TextView packageNameView;
			TextView sizeView;
			CheckBox checkBox;
			ImageView iconView;

		}

	}

	/**
	 * Formats a byte count with one decimal place. Values below the unit stay in bytes. SI:
	 * 1,500,000 gives exp 2, prefix 'M' and "1.5 MB". Binary: 2048 gives exp 1, prefix "Ki" and
	 * "2.0 KiB". Any positive long gives exp 6 at most, which stays within the six prefix letters.
	 */
	public static String formatFileSize(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit)
			return bytes + " B";
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1)
				+ (si ? "" : "i");
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

}
