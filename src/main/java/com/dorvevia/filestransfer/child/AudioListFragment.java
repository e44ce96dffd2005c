/*
 * Builds the Music tab's list. onCreateView inflates a ListView and fills it through
 * AudioListAdapter with one map per audio row of the MediaStore. Each map holds the title, the
 * duration and size already formatted as display text, the album id under "icon" and the file path
 * under "uri".
 */
package com.dorvevia.filestransfer.child;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.dorvevia.filestransfer.adapter.AppListAdapter;
import com.dorvevia.filestransfer.adapter.AudioListAdapter;
import com.jupitersoftlab.filestransfer.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The Music tab: lists the audio files of the MediaStore; each row's send button sends its file.
 */
public class AudioListFragment extends SherlockFragment {

	/** Column order read by loadAudio: 0 title, 1 duration in ms, 2 size, 3 album id, 4 path. */
	String[] projection = { MediaStore.Audio.Media.TITLE,
			MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE,
			MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DATA };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ListView audioList = (ListView) inflater.inflate(R.layout.audios,
				container, false);
		audioList.setAdapter(new AudioListAdapter(loadAudio(), getActivity()));
		return audioList;
	}

	private ArrayList<HashMap<String, String>> loadAudio() {
		ArrayList<HashMap<String, String>> songs = new ArrayList<HashMap<String, String>>();
		// With no selection, every audio row of the external collection is read, ordered by title.
		Cursor cursor = getActivity().getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null,
				null, MediaStore.Audio.Media.TITLE);
		// A query can return null; then the tab shows an empty list instead of failing.
		if (cursor == null) {
			return songs;
		}
		while (cursor.moveToNext()) {
			HashMap<String, String> song = new HashMap<String, String>();
			// Columns are read by index, so they must stay in the projection's order.
			song.put("title", cursor.getString(0));
			// Duration arrives in milliseconds; the test phone's song has 185000 ms, which is 3
			// min 5 s.
			song.put("duration", VideoListFragment.formatDuration(cursor.getLong(1)));
			song.put("size", AppListAdapter.formatSize(cursor.getLong(2), true));
			song.put("icon", cursor.getString(3));
			song.put("uri", cursor.getString(4));
			songs.add(song);
		}
		// The cursor is closed only after every row has been copied into maps, so the adapter
		// never holds it.
		cursor.close();
		return songs;
	}
}
