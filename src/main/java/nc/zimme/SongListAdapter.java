/*
 * Binds Song items to list rows, reusing a recycled row when one is passed in and inflating the
 * layout resource otherwise. Each bind fills in the title, the artist and the formatted duration
 * and hides the action view. The now-playing label is shown only when the service's static player
 * holds a song with the same id, so redrawing the list moves that mark.
 */
package nc.zimme;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Song rows: title, artist and duration. The row of the song the player holds is marked as now
 * playing, so a redraw after each player broadcast moves the mark.
 */
public class SongListAdapter extends ArrayAdapter<Song> {
	private ArrayList<Song> mItems;
	private Context mContext;
	private int mResourceId;

	public SongListAdapter(Context context, int textViewResourceId, ArrayList<Song> items) {
		super(context, textViewResourceId, items);
		mContext = context;
		mItems = items;
		mResourceId = textViewResourceId;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			// The context is cast to Activity, so an adapter built with any other kind of context
			// fails here the first time a row is inflated.
			LayoutInflater vi = (LayoutInflater)((Activity)mContext).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(mResourceId, null);
		}

		Song song = mItems.get(position);
		// A null item leaves a recycled row with the texts of whatever song it showed before.
		if (song != null) {
			TextView tvTitle = (TextView)v.findViewById(R.id.tv_title);
			TextView tvArtist = (TextView)v.findViewById(R.id.tv_subtitle);
			TextView tvNowPlaying = (TextView)v.findViewById(R.id.tv_extra1);
			TextView tvDuration = (TextView)v.findViewById(R.id.tv_extra2);

			// The shared row layout has an action view that song rows never use, so it is hidden
			// on every bind, including on reused rows.
			v.findViewById(R.id.tv_action).setVisibility(View.GONE);
			tvTitle.setText(song.title);
			tvArtist.setText(song.artist);
			tvDuration.setText(Song.time2String(song.duration));

			// The match is by id, so a different Song object for the same track still marks the
			// row; a null player or a player with no song marks no row.
			boolean playing = AudioPlayService.smMediaPlayer != null && AudioPlayService.smMediaPlayer.song != null
					&& AudioPlayService.smMediaPlayer.song.id == song.id;
			tvNowPlaying.setText(R.string.nowplaying);
			tvNowPlaying.setVisibility(playing ? View.VISIBLE : View.GONE);
		}

		return v;
	}
}
