/*
 * A background task that receives one file over TCP. It opens a server socket on port 8988 and
 * waits for one sender. It reads a name header, then streams every later byte into a folder on
 * external storage, publishing progress as it goes. On the UI thread it then reports the result
 * and, once a connection was accepted, starts a fresh receiver, so receivers run one after
 * another. Progress is also written to static state outside this class: the child MainActivity's
 * progress bar and PositionHolder.
 */
package com.dorvevia.filetransferjupiter;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvevia.filestransfer.PositionHolder;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class FileReceiver extends AsyncTask<Void, Integer, String> {

    private final Context context;
    TextView statusView;
    public static int counter = 1;
    File file;
    int totalSize;
    String fileName = null;
    String extension = null;
    /**
     * Static, so the latest header outlives this task and is shared by all receiver instances.
     */
    static String lastHeader;
    ProgressDialog progressDialog = null;
    ServerSocket serverSocket;
    Socket client;

    protected String doInBackground(Void... params) {
        return receiveFile(params);
    }

    @Override
    protected void onPostExecute(String result) {

        onFileReceived(result);

    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        updateProgress(progress);
    }

    public FileReceiver(Context context, TextView statusView) {
        this.context = context;
        this.statusView = statusView;
    }

    /**
     * Blocks in accept until a sender connects, so it must run off the UI thread. It returns the
     * saved file's absolute path, or null if any I/O step throws.
     */
    protected String receiveFile(Void... params) {
        try {
            serverSocket = new ServerSocket(8988);
            Log.d("Jordan", "Server: Socket opened");
            client = serverSocket.accept();
            Log.d("Jordan", "Server: connection done");
            final InputStream is = client.getInputStream();
            DataInputStream dis = new DataInputStream(is);
            // The sender must first write the name with writeUTF, a two-byte length then modified
            // UTF-8; every byte after it is file content.
            lastHeader = dis.readUTF();
            Log.d("namef", lastHeader);
            // split "name.ext" at the last dot; a name without one has no extension
            final String[] parts = lastHeader.split("\\.(?=[^\\.]+$)");
            // getName drops any directory part, so header "a/b/report.pdf" splits into
            // "a/b/report" and "pdf" and lands as report.pdf in the transfer folder.
            fileName = new File(parts[0]).getName();
            extension = parts.length > 1 ? parts[1] : "";
            Log.d("namef", fileName);
            Log.d("extf", extension);

            String dirName = Environment.getExternalStorageDirectory() + "/File Transfer";


            // The dot is restored only if the header had one, so a header "notes" saves as
            // "notes".
            file = new File(dirName + "/" + fileName + (parts.length > 1 ? "." : "")
                    + extension);

            Log.d("tag", lastHeader);


            File dirs = new File(file.getParent());
            if (!dirs.exists())
                dirs.mkdirs();
            // If the file already exists this does nothing, and the FileOutputStream below
            // truncates it, so a repeated name overwrites the earlier file.
            file.createNewFile();

            Log.d("Jordan", "copying files " + file.toString());


            FileOutputStream fos = new FileOutputStream(file);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            byte[] buf = new byte[1024];
            int len;
            int transferred = 0;
            totalSize = lastHeader.length();

            try {
                // No length is sent, so the copy runs until the sender closes its side and read
                // returns -1.
                while ((len = is.read(buf)) != -1) {
                    bos.write(buf, 0, len);
                    bos.flush();
                    transferred = transferred + len;


                    try {
                        // Progress is counted in units of 100000 bytes: after 250000 bytes it
                        // publishes 2.
                        publishProgress(transferred / 100000);
                    } catch (Exception e) {
                        // progress updates are best-effort
                    }
                }

                is.close();

                fos.close();

                bos.close();
                client.close();
                serverSocket.close();
            } catch (Exception e) {
                e.printStackTrace();
                // a copy cut short is no received file
                bos.close();
                return null;
            }
            serverSocket.close();
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.d("erro", "error");
            e.printStackTrace();
        } finally {
            try {
                if (client != null) {
                    client.close();
                }
                if (serverSocket != null) {
                    serverSocket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    /**
     * Runs on the UI thread with receiveFile's result; a null result skips the status text and
     * toast.
     */
    protected void onFileReceived(String result) {

        if (result != null) {

            Log.d("file copied", result);
            statusView.setVisibility(View.VISIBLE);
            statusView.setText("copying files ");
            statusView.setText("file copied" + file.toString());
            // Resets the child screen's static progress bar before the next transfer.
            com.dorvevia.filestransfer.child.MainActivity.progressBar.setProgress(0);

            Toast.makeText(this.context, "File Recieved" + file.toString(), Toast.LENGTH_LONG).show();
        }
        // listen for the next incoming file, also after a transfer that failed
        if (client != null) {
            // client is set only after accept returns, so if the port cannot be opened no new
            // receiver starts. From Honeycomb on, execute uses a serial executor; the thread pool
            // lets this receiver start without queuing behind other tasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new FileReceiver(context, statusView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new FileReceiver(context, statusView).execute();
            }
        }


    }

    /**
     * Called on the UI thread for each publishProgress. progress[0] is the count of 100000-byte
     * units; it is shown in the text, stored in PositionHolder and set on the bar.
     */
    protected void updateProgress(Integer... progress) {
        super.onProgressUpdate(progress);
        com.dorvevia.filestransfer.child.MainActivity.progressBar.setVisibility(View.VISIBLE);
        statusView.setVisibility(View.VISIBLE);
        statusView.setText("copying files "+ progress[0]);
        try {
            PositionHolder.setPosition(progress[0]);
            com.dorvevia.filestransfer.child.MainActivity.progressBar.setProgress(progress[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onPreExecute() {

        // Stays hidden until the first progress update shows it again.
        statusView.setVisibility(View.INVISIBLE);
    }


}
