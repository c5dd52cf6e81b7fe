/*
 * Adapts a list of playlists to rows inflated from the given layout resource, reusing convertView
 * when one is passed in. Row 0 is drawn as a create-new-playlist action rather than a playlist,
 * matching the placeholder that ListUtil.getPlaylist inserts at index 0. Every other row shows the
 * playlist name and a song count. The context must be a ListActivity, because inflation casts it
 * to one.
 */
package nc.zimme;

import android.app.ListActivity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class PlaylistAdapter extends ArrayAdapter<Playlist>{
	public PlaylistAdapter(Context context, int textViewResourceId,ArrayList<Playlist> items) {
		super(context, textViewResourceId, items);
		mContext=context;
		mItems=items;
		mResourceId=textViewResourceId;
	}

	private Context mContext;
	private ArrayList<Playlist> mItems;
	private int mResourceId;
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View v=convertView;
		if(v == null){
			LayoutInflater vi = (LayoutInflater)((ListActivity)mContext).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v=vi.inflate(mResourceId, null);
		}
		
		Playlist p=mItems.get(position);
		// A null entry returns the view unchanged.
		if(p != null){
			//Find view items.
			TextView tvNewPlaylist=(TextView)v.findViewById(R.id.tv_action);
			TextView tvName=(TextView)v.findViewById(R.id.tv_title);
			TextView tvSubtitle=(TextView)v.findViewById(R.id.tv_subtitle);
			TextView tvExtra1=(TextView)v.findViewById(R.id.tv_extra1);
			TextView tvExtra2=(TextView)v.findViewById(R.id.tv_extra2);
			
			
			// Only position 0 is the action row, and it is also made not long-clickable.
			if(position==0){
				String create_playlist=mContext.getString(R.string.create_new_playlist_caps);
				create_playlist=create_playlist.toUpperCase();
				
				tvNewPlaylist.setText(create_playlist);				
				tvNewPlaylist.setVisibility(View.VISIBLE);
				tvSubtitle.setVisibility(View.GONE);
				tvName.setVisibility(View.GONE);
				tvExtra1.setVisibility(View.GONE);
				tvExtra2.setVisibility(View.GONE);
				
				v.setLongClickable(false);				
			}else{
				tvName.setText(p.name);								
				tvName.setVisibility(View.VISIBLE);				
				tvExtra1.setVisibility(View.VISIBLE);
				
				tvNewPlaylist.setVisibility(View.GONE);
				tvSubtitle.setVisibility(View.GONE);
				tvExtra2.setVisibility(View.GONE);
				// Exactly 1 uses R.string.song; any other count, such as 0 or 3, uses
				// R.string.songs.
				tvExtra1.setText(p.songs==1?p.songs+" "+mContext.getText(R.string.song):p.songs+" "+mContext.getText(R.string.songs));					
			}
		}
		
		return v;
	}
}
