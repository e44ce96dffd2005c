/*
 * Lists installed applications as rows showing label, package name, icon and APK size, each with a
 * send button. Building a row and pressing its button start background scans of the kernel ARP
 * table, which write a reachable peer's IP into the default shared preferences under "owner". A
 * press looks the package up again and turns its public source path into a file URI. It then
 * starts a thread that sends that URI, the stored owner and port 8988 to FileTransferService in a
 * SEND_FILE intent.
 */
package com.dorvevia.filestransfer.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvevia.filestransfer.wifidirect.FileTransferService;
import com.jupitersoftlab.filestransfer.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.List;

public class AppListAdapter extends ArrayAdapter {
	private final Context context;
	/**
	 * Read once in the constructor from the private "filetransfer" preferences, with "both" as the
	 * default, so later changes to "con_type" are not seen by this adapter.
	 */
	SharedPreferences prefs;
	String conType;
	private List<ApplicationInfo> apps = null;
	private final PackageManager packageManager;

	public AppListAdapter(Context context, int textViewResourceId,
			List objects) {
		super(context, textViewResourceId, objects);

		this.context = context;
		// Unchecked cast: every element must be an ApplicationInfo, or a ClassCastException is
		// thrown when a row reads it.
		this.apps = (List<ApplicationInfo>) objects;
		packageManager = context.getPackageManager();
		prefs = context.getSharedPreferences("filetransfer",
				Context.MODE_PRIVATE);
		conType = prefs.getString("con_type", "both");
	}

	@Override
	public int getCount() {
		// A null list yields zero rows, so getView is never asked for a position.
		return this.apps != null ? apps.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return getAppInfo(position);
	}

	public ApplicationInfo getAppInfo(int position) {
		// An out-of-range position throws IndexOutOfBoundsException from the list itself.
		return this.apps != null ? this.apps.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// The holder is never stored as the row's tag, so recycled rows repeat every findViewById
		// lookup.
		final AppViewHolder holder = new AppViewHolder();
		/* load pref */
		discoverDevices();
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with a null parent means the row root's own layout parameters are not
			// applied.
			row = inflater.inflate(R.layout.list_row, null);
		}

		ApplicationInfo app = apps.get(position);
		discoverDevices();
		if (app != null) {

			holder.nameView = (TextView) row.findViewById(R.id.app_name);
			holder.packageView = (TextView) row.findViewById(R.id.app_package);
			TextView sizeView = (TextView) row.findViewById(R.id.app_size);
			ImageView iconView = (ImageView) row.findViewById(R.id.app_icon);
			holder.sendButton = (ImageButton) row.findViewById(R.id.send_button);

			holder.nameView.setText(app.loadLabel(packageManager));
			holder.packageView.setText(app.packageName);
			iconView.setImageDrawable(app.loadIcon(packageManager));
			// Each getView starts three separate scan threads, and each press adds one more.
			discoverDevices();
		
			holder.sendButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					discoverDevices();
					Log.d("con_type", conType);
					AlphaAnimation alpha = new AlphaAnimation(1F, .1F);
					v.startAnimation(alpha);

					try {

						// The package name is read back from the row's TextView at click time
						// rather than from the bound ApplicationInfo.
						String pkgName = holder.packageView.getText().toString();
						ApplicationInfo info = packageManager
								.getApplicationInfo(pkgName, 0);
						Uri uri = Uri.fromFile(new File(info.publicSourceDir));
						Log.d("path of file", uri.toString());
						
						// sendFile blocks this click for up to one second before the toast
						// appears.
						sendFile(uri);
						Toast.makeText(context, "Sending...", Toast.LENGTH_SHORT)
								.show();

					} catch (Exception e) {

						e.printStackTrace();
						Log.d("path of file", "this in exception");

					}
					Log.d("tag", "Servie is started");

				}
			});

			try {
				// A second lookup of the same package supplies the APK size; if it fails, the size
				// view keeps whatever text a recycled row last held.
				ApplicationInfo info = packageManager.getApplicationInfo(
						holder.packageView.getText().toString(), 0);
				sizeView.setText(formatSize(new File(info.publicSourceDir)
						.length(), true));
			} catch (PackageManager.NameNotFoundException e1) {

				e1.printStackTrace();
			}
		}

		return row;

	}

	class AppViewHolder {
		TextView nameView;
		TextView packageView;
		ImageButton sendButton;
	}

	/**
	 * Formats a byte count with one decimal, in powers of 1000 (k, M, G…) when si is true or 1024
	 * (Ki, Mi…) when false.
	 */
	public static String formatSize(long appSize, boolean si) {
		int unit = si ? 1000 : 1024;
		if (appSize < unit)
			return appSize + " B";
		// The exponent is the floor of log base unit. For 1,500,000 with si it is floor(2.06) = 2,
		// which gives prefix "M" and "1.5 MB". For 2048 without si it is 1, which gives "2.0 KiB".
		int exp = (int) (Math.log(appSize) / Math.log(unit));
		// Index exp-1 is safe because values below unit have already returned; a long's maximum
		// gives exp 6, the last letter "E".
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1)
				+ (si ? "" : "i");
		return String.format("%.1f %sB", appSize / Math.pow(unit, exp), pre);
	}

	/**
	 * Each call starts an independent thread with no join, so concurrent scans may write "owner"
	 * in any order.
	 */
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
					bufferedReader = new BufferedReader(
							new FileReader("/proc/net/arp"));
					String line;
					boolean firstLine = true;
					while ((line = bufferedReader.readLine()) != null) {
						if (firstLine) { /* to skip first line */
							firstLine = false;
							continue;
						}
						// Columns are separated by runs of spaces: column 0 is the IP address and
						// column 3 the hardware address.
						String[] elements = line.split(" +");
						// Rows with fewer than four columns are skipped.
						if (elements == null || elements.length < 4) {
							continue;
						}
						String knownIP = elements[0];
						String macAddress = elements[3];
						// The argument is a numeric address, so getByName parses it without a DNS
						// lookup.
						InetAddress knownAddress = InetAddress
								.getByName(elements[0]);
						// Each probe may block this thread for up to 500 ms, so a table of n
						// entries can take about n × 0.5 s.
						if (knownAddress.isReachable(500)) {
							Log.d("Device Information", knownIP + " : "
									+ macAddress);
							SharedPreferences pref = PreferenceManager
							.getDefaultSharedPreferences(context);
							SharedPreferences.Editor editor = pref.edit();
							// Every reachable row overwrites the same key, so the last reachable
							// entry in the table wins; commit writes synchronously.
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
	
	private void sendFile(final Uri uri){
		final Thread sendThread = new Thread(new Runnable() {
			
			@Override
			public void run() {

				// The owner is read when the thread runs, so it may be null if no scan has yet
				// found a reachable peer; null is then sent as go_host.
				SharedPreferences pref = PreferenceManager
						.getDefaultSharedPreferences(context);
				String owner = pref.getString("owner", null);

				Intent serviceIntent = new Intent(context,
						FileTransferService.class);
				serviceIntent
						.setAction("com.appsbazaar.filestransfer.SEND_FILE");
				serviceIntent.putExtra(
						"file_url",
						uri.toString());
				serviceIntent.putExtra(
						"go_host",
						owner);
				Log.d("sender", " " + owner);
				serviceIntent
						.putExtra(
								"go_port",
								8988);
				context.startService(serviceIntent);


			}
		});
		// Blocks the calling thread for up to 1000 ms on the not-yet-started thread's monitor; an
		// interrupt ends the wait early and is only logged.
		synchronized (sendThread) {
			try {
				sendThread.wait(1000);
			} catch (InterruptedException e) {

				e.printStackTrace();
			}
		}
		sendThread.start();
	}

}
