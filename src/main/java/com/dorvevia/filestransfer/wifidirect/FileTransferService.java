package com.dorvevia.filestransfer.wifidirect;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Sends one file to the peer's FileReceiver: the file's name with its extension (writeUTF),
 * then its bytes. When the intent names a broadcast_name, the finished file is announced with
 * the broadcast BROADCAST_PREFIX + broadcast_name, on which a batch sends its next file.
 */
public class FileTransferService extends IntentService {

	public static final String ACTION_SEND_FILE = "com.appsbazaar.filestransfer.SEND_FILE";
	public static final String BROADCAST_PREFIX = "com.jupitersoftlab.filestransfer.";
	private static final int SOCKET_TIMEOUT = 5000;

	public FileTransferService() {
		super("FileTransferService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!ACTION_SEND_FILE.equals(intent.getAction())) {
			return;
		}
		Uri fileUri = Uri.parse(intent.getStringExtra("file_url"));
		String host = intent.getStringExtra("go_host");
		// 8988 is used when the intent carries no go_port; the receiver listens there.
		int port = intent.getIntExtra("go_port", 8988);
		Socket socket = new Socket();
		try {
			// Gives up after 5 s when nothing listens. The IOException then skips the broadcast,
			// so a batch waiting on it sends nothing more.
			socket.connect(new InetSocketAddress(host, port), SOCKET_TIMEOUT);
			Log.d("FileTransferService", "Client socket connected: " + host);
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			// The receiver reads the name before any bytes, so it must be written first. It is the
			// last segment of the URI's path, extension included.
			out.writeUTF(new File(fileUri.getPath()).getName());
			InputStream in = getContentResolver().openInputStream(fileUri);
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			// No length is sent, so closing the stream is what ends the file.
			out.close();
			Log.d("FileTransferService", "Client: Data written");
			String broadcastName = intent.getStringExtra("broadcast_name");
			// Broadcast only after every byte is written and the stream is closed, so a batch's
			// next file never overlaps this one.
			if (broadcastName != null) {
				sendBroadcast(new Intent(BROADCAST_PREFIX + broadcastName));
			}
		} catch (IOException e) {
			Log.e("FileTransferService", e.getMessage(), e);
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
