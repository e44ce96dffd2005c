/*
 * Lists every image in the device's external media store in a grid and sends chosen images to a
 * peer by starting FileTransferService with the file's URI, the peer host stored under "owner" in
 * the default preferences, and port 8988. In single mode each cell has its own send button. The
 * multi button swaps in a checkable thumbnail grid, and the send button then sends the checked
 * paths one at a time. The first path is sent right away, and each later one is sent when the
 * service broadcasts under the "image" name. scanNetwork runs in the background throughout and
 * rewrites "owner" with the last reachable ARP peer, which each send reads again at send time.
 */
package com.dorvevia.filestransfer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.dorvevia.filestransfer.wifidirect.FileTransferService;
import com.jupitersoftlab.filestransfer.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;

public class ImagePickerFragment extends SherlockFragment {
	/**
	 * Set once from preferences when the view is created and may be null; the send paths read
	 * "owner" again into locals of the same name.
	 */
	public static String ownerAddress;
	private String[] filePaths;
	private String[] thumbPaths;
	/**
	 * Paths chosen at the last send press, walked in order by sendIndex.
	 */
	private String[] selectedPaths;
	private int[] imageIds;
	private Bitmap[] thumbnails;
	private boolean[] thumbnailSelection;
	private int imageCount;
	Context context;
	/**
	 * Number of boxes checked at the last send press; the receiver compares sendIndex against it
	 * to detect the end of a batch.
	 */
	int selectedCount;
	String connType;
	public static int selectedPosition;
	private CheckableImageAdapter thumbAdapter;
	View rootView;
	Button multiButton, sendButton, cancelButton;
	LinearLayout multiLayout;
	GridView imageGrid;
	/**
	 * Index of the next entry of selectedPaths to send; 0 means no batch is running, and the
	 * receiver resets it to 0 once it equals selectedCount.
	 */
	int sendIndex;
	private int thumbCount;
	SharedPreferences prefs;
	/**
	 * Bound to the looper of the thread that constructs the fragment, so delayed sends run on that
	 * thread.
	 */
	private final Handler handler = new Handler();
	private ImageAdapter adapter;
	/**
	 * At most one is registered at a time: each send press replaces it, and onDestroy unregisters
	 * it.
	 */
	BroadcastReceiver receiver;
	/**
	 * Per-position check flags, sized to the image count here and to the thumbnail count in multi
	 * mode, so the flags line up with the grid on screen.
	 */
	private boolean[] checked;
	
	@Override
	public SherlockFragmentActivity getSherlockActivity() {
		return super.getSherlockActivity();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Kept for the adapters and background threads, which have no other route to a Context.
		context = this.getActivity();
		ownerAddress = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("owner", null);
		scanNetwork();
		rootView = inflater.inflate(R.layout.images, container, false);
		multiButton = (Button) rootView.findViewById(R.id.multi);
		sendButton = (Button) rootView.findViewById(R.id.send);
		cancelButton = (Button) rootView.findViewById(R.id.cancel);
		multiLayout = (LinearLayout) rootView.findViewById(R.id.multi_lay);
		scanNetwork();
		prefs = getActivity().getSharedPreferences("filetransfer",
				Context.MODE_PRIVATE);

		// "server" or "both" sends through sendFileInBackground; any other value starts the
		// service directly on this thread.
		connType = prefs.getString("con_type", "both");
		scanNetwork();
		imageGrid = (GridView) rootView.findViewById(R.id.PhoneImageGrid);
		String[] projection = { MediaStore.Images.Media.DATA,
				MediaStore.Images.Media._ID };
		// Ordered by _ID, so cursor position i becomes grid position i and filePaths[i] and
		// imageIds[i] describe the same image.
		Cursor cursor = getActivity().getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null,
				null, MediaStore.Images.Media._ID);

		int imageIdColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
		imageCount = cursor.getCount();
		filePaths = new String[imageCount];
		imageIds = new int[imageCount];
		checked=new boolean[imageCount];
		for (int i = 0; i < imageCount; i++) {
			cursor.moveToPosition(i);
			imageIds[i] = cursor.getInt(imageIdColumn);
			int dataColumnIndex = cursor
					.getColumnIndex(MediaStore.Images.Media.DATA);
			filePaths[i] = cursor.getString(dataColumnIndex);
		}
		scanNetwork();
		// The adapter reads imageCount, filePaths and imageIds, so those must be filled before it
		// is attached.
		adapter = new ImageAdapter();
		imageGrid.setAdapter(adapter);

		scanNetwork();

		// Closing here is safe for the grid because the adapter reads only the copied arrays,
		// never the cursor.
		cursor.close();

		imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// Records the tapped position in the shared static field; sending in this mode
				// goes through each cell's own button.
				selectedPosition = position;

			}
		});

		multiButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				scanNetwork();
				// Stays disabled until cancel re-enables it, so multi mode cannot be entered
				// twice.
				multiButton.setEnabled(false);
				rootView.invalidate();
				multiLayout.setVisibility(View.VISIBLE);
				multiButton.setBackgroundResource(R.drawable.selector_icon_hover);

				// The store is queried again, so thumbCount can differ from imageCount if images
				// changed since the view was created.
				String[] projection = { MediaStore.Images.Media.DATA,
						MediaStore.Images.Media._ID };
				Cursor cursor = getActivity().getContentResolver().query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						projection, null, null, MediaStore.Images.Media._ID);
				int imageIdColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
				thumbCount = cursor.getCount();
				thumbnails = new Bitmap[thumbCount];
				thumbPaths = new String[thumbCount];
				thumbnailSelection = new boolean[thumbCount];
				// A fresh array clears any earlier selection each time multi mode is entered.
				checked = new boolean[thumbCount];
				for (int i = 0; i < thumbCount; i++) {
					cursor.moveToPosition(i);
					int id = cursor.getInt(imageIdColumn);
					int dataColumnIndex = cursor
							.getColumnIndex(MediaStore.Images.Media.DATA);
					// Every micro thumbnail is loaded here on the click's thread before the grid
					// is shown.
					thumbnails[i] = MediaStore.Images.Thumbnails.getThumbnail(
							getActivity().getContentResolver(), id,
							MediaStore.Images.Thumbnails.MICRO_KIND, null);
					thumbPaths[i] = cursor.getString(dataColumnIndex);
				}
				thumbAdapter = new CheckableImageAdapter();

				imageGrid.setAdapter(thumbAdapter);
				scanNetwork();
				cursor.close();
			}
		});

		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				scanNetwork();
				// Walks the flags by position; after multi mode their length matches thumbPaths.
				int length = checked.length;
				int count = 0;
				String images = "";
				selectedCount = 0;
				for (int i = 0; i < length; i++)
					if (checked[i]) {

						count++;
						selectedCount++;
						// Builds a pipe-separated list: with boxes 0 and 2 checked over paths a,
						// b, c this gives "a|c|", which the split below turns into {"a", "c"}
						// because String.split drops trailing empty strings.
						images = images + thumbPaths[i] + "|";
						
					}
				if (count == 0) {
					Toast.makeText(getActivity(),
							"Please select at least one image",
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getActivity(),
							"You've selected Total " + count + " image(s).",
							Toast.LENGTH_LONG).show();

					Log.d("SelectedImages", images);
					// The pipe is escaped because split takes a regular expression.
					selectedPaths = images.split("\\|");
					scanNetwork();

					// one receiver drives the batch: an earlier press's receiver goes
					if (receiver != null) {
						getActivity().unregisterReceiver(receiver);
					}
					// Advances the batch on each service broadcast. With 3 selected, the press
					// sends index 0 and sets sendIndex to 1. The first broadcast sends index 1
					// after 300 ms, and the second sends index 2. The third finds sendIndex equal
					// to 3 and resets it to 0. Broadcasts that arrive while sendIndex is 0 are
					// ignored.
					receiver = new BroadcastReceiver() {
						@Override
						public void onReceive(Context context, Intent intent) {
							Log.d("getting from service", "size" + sendIndex);
							if (sendIndex < selectedCount && sendIndex > 0) {
								Log.d("count", " inside brodcast count"
										+ sendIndex);
								handler.postDelayed(new Runnable() {
									public void run() {

										try {
											scanNetwork();

											handler.postDelayed(
													new Runnable() {
														public void run() {
														}
													}, 1000);
											
											// Read again at each send, so the latest scan result
											// is the target.
											String ownerAddress = PreferenceManager
											.getDefaultSharedPreferences(
													getActivity()).getString(
													"owner", null);
											String path = selectedPaths[sendIndex];
											Uri selectedImage = Uri
													.fromFile(new File(path));
											Log.d("path of file",
													selectedImage.toString());

											if (connType.equals("server")
													|| connType.equals("both")) {
												sendFileInBackground(selectedImage);
											} else {

												// user is client
												Intent serviceIntent = new Intent(
														getActivity(),
														FileTransferService.class);
												serviceIntent
														.setAction("com.appsbazaar.filestransfer.SEND_FILE");
												serviceIntent.putExtra(
														"file_url",
														selectedImage
																.toString());
												serviceIntent.putExtra(
														"go_host",
														ownerAddress);
												Log.d("sampleuser", " "
														+ ownerAddress);
												serviceIntent
														.putExtra("go_port",
																8988);
												serviceIntent.putExtra(
														"broadcast_name",
														"image");
												getActivity()
														.startService(
																serviceIntent);
												adapter.notifyDataSetChanged();

											}
											Toast.makeText(getActivity(),
													"Sending...",
													Toast.LENGTH_SHORT).show();
											// Incremented only after the send was started; an
											// exception above leaves the index unchanged.
											sendIndex++;

										} catch (Exception e) {
											e.printStackTrace();
											Log.d("path of file",
													"this in exception");
										}

									}

								}, 300);

							}

							else if (sendIndex == selectedCount) {
								sendIndex = 0;
								Log.d("array complete", "what i am");
							}
						}
					};

					// Listens for FileTransferService.BROADCAST_PREFIX plus "image", the same name
					// passed to the service as "broadcast_name".
					getActivity().registerReceiver(
							receiver,
							new IntentFilter(
									FileTransferService.BROADCAST_PREFIX + "image"));


					// Starts a batch only when none is running; if sendIndex is already above 0,
					// the press just replaces selectedPaths and the receiver, and later broadcasts
					// continue from the current index.
					if (sendIndex == 0) {
						Log.d("count", "count" + sendIndex);

						try {
							scanNetwork();
							String ownerAddress = PreferenceManager
									.getDefaultSharedPreferences(getActivity())
									.getString("owner", null);
							String path = selectedPaths[sendIndex];
							Uri selectedImage = Uri.fromFile(new File(path));
							Log.d("path of file", selectedImage.toString());

							if (connType.equals("server")
									|| connType.equals("both")) {
								sendFileInBackground(selectedImage);
							} else {

								// user is client
								Intent serviceIntent = new Intent(getActivity(),
										FileTransferService.class);
								serviceIntent
										.setAction("com.appsbazaar.filestransfer.SEND_FILE");
								serviceIntent.putExtra(
										"file_url",
										selectedImage.toString());
								serviceIntent
										.putExtra(
												"go_host",
												ownerAddress);
								Log.d("sampleuser", " " + ownerAddress);
								serviceIntent
										.putExtra(
												"go_port",
												8988);
								serviceIntent.putExtra("broadcast_name",
										"image");
								getActivity().startService(serviceIntent);
								adapter.notifyDataSetChanged();

							}
							Toast.makeText(getActivity(), "Sending...",
									Toast.LENGTH_SHORT).show();
							// Moving sendIndex to 1 is what lets the receiver's greater-than-zero
							// check accept the next broadcast.
							sendIndex++;

						} catch (Exception e) {
							e.printStackTrace();
							Log.d("path of file", "this in exception");
						}
					}
				}
			}
		});

		// Returns to the single-image grid and re-enables the multi button.
		cancelButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				rootView.invalidate();
				multiButton.setEnabled(true);
				sendButton.setText("Send");
				multiLayout.setVisibility(View.GONE);
				multiButton.setBackgroundResource(R.drawable.selector_icon);

				imageGrid.setAdapter(adapter);

				scanNetwork();
			}
		});
		return rootView;
	}

	@Override
	public void onDestroy() {
		// Unregisters the receiver from the last send press so broadcasts stop reaching this
		// fragment.
		if (receiver != null) {
			getActivity().unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

	/**
	 * Builds the same send intent as the client branch, but starts the service from a new thread
	 * using the stored context. Before starting that thread, the caller waits up to 1000 ms on the
	 * thread object's monitor.
	 */
	private void sendFileInBackground(final Uri selectedImage) {
		Thread senderThread = new Thread(new Runnable() {

			@Override
			public void run() {

				String ownerAddress = PreferenceManager
						.getDefaultSharedPreferences(context).getString("owner",
								null);
				Intent serviceIntent = new Intent(context,
						FileTransferService.class);
				serviceIntent
						.setAction("com.appsbazaar.filestransfer.SEND_FILE");
				serviceIntent.putExtra("file_url",
						selectedImage.toString());
				serviceIntent
						.putExtra("go_host",
								ownerAddress);
				Log.d("sampleuser", " " + ownerAddress);
				serviceIntent.putExtra("go_port",
						8988);
				serviceIntent.putExtra("broadcast_name", "image");
				context.startService(serviceIntent);

			}
		});
		synchronized (senderThread) {
			try {
				senderThread.wait(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		senderThread.start();

	}

	// Reads the ARP table and stores each reachable peer as the "owner" address.
	public void scanNetwork() {
		// Each call starts its own thread. Every line of /proc/net/arp after the header is split
		// on runs of spaces, with column 0 taken as the IP and column 3 as the MAC. The IP is
		// pinged with a 500 ms timeout, and each reachable IP is committed as "owner". If two rows
		// both answer, the later row's IP is what stays stored.
		new Thread(new Runnable() {
					public void run() {
						BufferedReader br = null;
						try {
							br = new BufferedReader(new FileReader("/proc/net/arp"));
							String line;
							boolean first = true;
							while ((line = br.readLine()) != null) {
								// skip the header line
								if (first){
									first = false; 
									continue;
								}
								String[] splitted = line.split(" +");
								// Rows with fewer than four fields are skipped.
								if ((splitted != null) && (splitted.length >= 4)) {
									String ipaddr = splitted[0];
									String macAddress = splitted[3];									
									boolean isReachable = InetAddress
											.getByName(splitted[0]).isReachable(500);
									if (isReachable) {
										Log.d("Device Information", ipaddr + " : "
												+ macAddress);
										SharedPreferences.Editor editor = PreferenceManager
												.getDefaultSharedPreferences(context)
												.edit();
										editor.putString("owner", ipaddr);
										// commit writes synchronously, which is acceptable here
										// since this runs off the calling thread.
										editor.commit();
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						finally{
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
	 * One cell per image from the view-creation query; the position doubles as the item id.
	 */
	public class ImageAdapter extends BaseAdapter {
		private final LayoutInflater inflater;

		public ImageAdapter() {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return imageCount;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, 	ViewGroup parent) {

			ViewHolder holder;
			// The holder is created once per inflated cell and found again through the view tag
			// when the cell is recycled.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.image_row, null);
				holder.image = (ImageView) convertView
						.findViewById(R.id.thumbImage);
				holder.sendButton = (ImageButton) convertView
						.findViewById(R.id.sendImage);
				scanNetwork();
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();

			holder.image.setId(position);
			holder.sendButton.setId(position);
			scanNetwork();

			// A new listener is bound on every call, so a recycled button always sends the image
			// now at its position.
			holder.sendButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					scanNetwork();

					try {
						Intent intent = new Intent(getActivity(),
								FileTransferService.class);
						// Stops any running transfer service before starting a new one for this
						// image.
						getActivity().stopService(intent);
					} catch (Exception e1) {
						e1.printStackTrace();

					}
					scanNetwork();

					// Fades the tapped button as feedback that the send was started.
					v.startAnimation(new AlphaAnimation(1.0f, 0.1f));
					try {
						String ownerAddress = PreferenceManager
								.getDefaultSharedPreferences(getActivity())
								.getString("owner", null);

						String path = filePaths[position];

						Uri selectedImage = Uri.fromFile(new File(path));
						Log.d("image uri", selectedImage.toString());
						Intent serviceIntent = new Intent(getActivity(),
								FileTransferService.class);
						serviceIntent
								.setAction("com.appsbazaar.filestransfer.SEND_FILE");
						serviceIntent
								.putExtra(
										"file_url",
										selectedImage
												.toString());
						serviceIntent
								.putExtra(
										"go_host",
										ownerAddress);
						Log.d("sampleuser", "" + ownerAddress);
						serviceIntent
								.putExtra(
										"go_port",
										8988);
						serviceIntent.putExtra("broadcast_name", "image");
						getActivity().startService(serviceIntent);
						adapter.notifyDataSetChanged();

					} catch (Exception e) {

						e.printStackTrace();
						Log.d("path of file", "tis in exception");
					}
					Log.d("tag", "Service is started");

				}
			});
			try {
				// Any Throwable is swallowed, so a thumbnail failure leaves the cell's old image
				// instead of ending getView.
				loadThumbnail(holder.image, imageIds[position]);
			} catch (Throwable e) {

			}

			holder.position = position;
			return convertView;
		}

	}

	private void loadThumbnail(final ImageView imageView, final int imageId) {
		// a recycled cell takes only the thumbnail of the image it shows last
		imageView.setTag(imageId);
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... arg0) {
				return MediaStore.Images.Thumbnails.getThumbnail(
						context.getContentResolver(), imageId,
						MediaStore.Images.Thumbnails.MICRO_KIND, null);
			}

			@Override
			protected void onPostExecute(Bitmap thumbnail) {
				super.onPostExecute(thumbnail);
				// The tag and imageId are both boxed Integers, so this compares values. If a cell
				// showing id 40 is reused for id 41 before 40's load finishes, the tag is 41 and
				// the stale bitmap is dropped.
				if (imageView.getTag().equals(imageId)) {
					imageView.setImageBitmap(thumbnail);
				}
			}
		}.execute();
	}

	class ViewHolder {
		ImageView image;
		int position;
		ImageButton sendButton;

	}
	
	/**
	 * Backs multi mode with the thumbnails, thumbPaths and checked arrays filled by the multi
	 * button.
	 */
	public class CheckableImageAdapter extends BaseAdapter {
		private final LayoutInflater inflater;

		public CheckableImageAdapter() {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public int getCount() {
			return thumbCount;

		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			GalleryViewHolder holder;
			if (convertView == null) {
				holder = new GalleryViewHolder();
				convertView = inflater.inflate(R.layout.gallery_item, null);
				holder.thumb = (ImageView) convertView
						.findViewById(R.id.thumbImage);
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.itemCheckBox);

				convertView.setTag(holder);
				scanNetwork();
			} else
				holder = (GalleryViewHolder) convertView.getTag();

			holder.checkBox.setId(position);
			holder.thumb.setId(position);
			scanNetwork();

			// The view id set to the position above is used as the index into checked. The box has
			// already flipped itself by the time this runs, so setChecked forces it back in line
			// with the array.
			holder.checkBox.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					scanNetwork();
					CheckBox cb = (CheckBox) v;
					int id = cb.getId();
					
					  if (checked[id]) { cb.setChecked(false); checked[id] = false; }
					  else { cb.setChecked(true); checked[id] = true; }
					 
				}
			});
			holder.thumb.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					scanNetwork();
					int id = v.getId();
					Intent viewIntent = new Intent();
					viewIntent.setAction(Intent.ACTION_VIEW);
					viewIntent.setDataAndType(Uri.parse("file://" + thumbPaths[id]),
							"image/*");
					startActivity(viewIntent);
				}
			});
			// Both values come from the arrays because recycled cells still carry the previous
			// position's bitmap and check state.
			holder.thumb.setImageBitmap(thumbnails[position]);
			holder.checkBox.setChecked(checked[position]);
			holder.position = position;
			return convertView;
		}
	}
	class GalleryViewHolder {
		ImageView thumb;
		CheckBox checkBox;
		int position;

	}

}
