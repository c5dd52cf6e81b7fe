package nc.zimme;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Builds media lists from content provider queries.
 * @param uri: Content Provider's URI Location.
 * @param projection: Array of DataBase Columns to query upon.
 * @param where: DataBase column's Value to query against.
 * @param called_by: 2=Album Tracks (ordered by track), otherwise ordered by title.
 * */
public class ListUtil {
		/**
		 * Columns are read by position, so projection must supply id, title and six more in Song's
		 * constructor order; column 4 is divided by 1000, e.g. 245999 becomes 245.
		 */
		public static ArrayList<Song> getSongList(Context ctx,Uri uri,String[] projection,String where,int called_by){			
			long ms=System.currentTimeMillis();
			
			ArrayList<Song> songs=new ArrayList<Song>();			
			
			ContentResolver cr=ctx.getContentResolver();
			String order="title COLLATE NOCASE ASC";
			
			Cursor c;
			// called_by 2 orders by track number; any other value orders by title, ignoring case.
			if(called_by==Constants.CALL_FROM_ALBUM){
				order="track asc";									//Add order by clause
				c=cr.query(uri, projection, where, null, order);					//Query								
			}else{
				c=cr.query(uri, projection, where, null, order);					//Query
			}			
			
			//Traverse through the cursor bucket!
			c.moveToFirst();
			while(!c.isAfterLast()){				
				Song s=new Song(c.getLong(0), c.getString(1), c.getString(2), c.getString(3),
							(c.getInt(4))/1000, c.getString(5),c.getLong(6),c.getInt(7));
				
				songs.add(s);												//Add to the list
							
				Log.d("tag","id:"+c.getLong(0)+" title:"+c.getString(1));
				c.moveToNext();
			}
			
			c.close();	//Cleanup		
			Log.i("tag","created queue string in "+(System.currentTimeMillis()-ms)+" ms" + "   size:"+songs.size());	

			return songs;
		}
		
		/**
		 * where is not passed to the query, so every row under uri is returned, sorted by album
		 * ignoring case; columns are read as long, three strings, int.
		 */
		public static ArrayList<Album> getAlbumList(Context ctx,Uri uri,String[] projection,String where){
			ArrayList<Album> albums=new ArrayList<Album>();
			
            ContentResolver cr=ctx.getContentResolver();
            
            Cursor c=cr.query(uri,projection,null,null,"album COLLATE NOCASE ASC");
            c.moveToFirst();
            
            albums.clear();
            
            //Tranverse through the cursor bucket and add them to the list.
        	while(!c.isAfterLast()){
        		albums.add(new Album(c.getLong(0), c.getString(1),c.getString(2),c.getString(3),//To include album art
        					c.getInt(4)));        		        		
        		c.moveToNext();        		
        	}        	
        	
        	//Cursor clean up!
        	c.close();            
			
			return albums;           
		}
		
		/**
		 * As in getAlbumList, where is not used and rows come sorted by artist; columns are read
		 * as long, string, int, int.
		 */
		public static ArrayList<Artist> getArtistList(Context ctx,Uri uri,String[] projection,String where){
			ArrayList<Artist> artists=new ArrayList<Artist>();
			
            ContentResolver cr=ctx.getContentResolver();
            
            Cursor c=cr.query(uri,projection,null,null,"artist asc");
            c.moveToFirst();
            
            artists.clear();
            
            //Tranverse through the cursor bucket and add them to the list.
        	while(!c.isAfterLast()){
        		artists.add(new Artist(c.getLong(0), c.getString(1),
        					c.getInt(2),c.getInt(3)));        		        		
        		c.moveToNext();        		
        	}        	
        	
        	c.close();            
			
			return artists;           
		}
		
		/**
		 * Index 0 always holds a placeholder with id -1 and an empty name, which PlaylistAdapter
		 * draws as the create-new-playlist row; real playlists follow, sorted by name.
		 */
		public static ArrayList<Playlist> getPlaylist(Context ctx){
			ArrayList<Playlist> playlists=new ArrayList<Playlist>();
			
            ContentResolver cr=ctx.getContentResolver();
            
            Cursor c=cr.query(Constants.PLAYLIST_URI,Constants.PLAYLIST_PROJECTION,null,null,"name asc");
            c.moveToFirst();
            
            playlists.clear();
            Playlist p=new Playlist(-1, "", 0);
            playlists.add(0, p);
            //Tranverse through the cursor bucket and add them to the list.
        	while(!c.isAfterLast()){
        		long id=c.getLong(0);
        		String name=c.getString(1);
        		Uri uri=MediaStore.Audio.Playlists.Members.getContentUri("external", id);
        		// The song count is the first column of the first row of this playlist's members
        		// query on external storage.
        		Cursor countCursor=cr.query(uri, Constants.MEMBER_PROJECTION, null, null, null);
        		countCursor.moveToFirst();
        		int songs=countCursor.getInt(0);
        		countCursor.close();
        		playlists.add(new Playlist(c.getLong(0), c.getString(1),songs));
        		Log.d("tag", "id:"+id+" name:"+name);
        		c.moveToNext();        		
        	}        	
        	
        	c.close();            
			
			return playlists;           
		}
		
		/**
		 * Builds an uppercase shuffle row and adds it as a list header, so it takes position 0 and
		 * item positions reported by the list shift by one.
		 */
		public static LinearLayout placeShuffleButton(Context ctx, ListView list, LinearLayout vgShuffle){
			String shuffle=ctx.getString(R.string.shuffle_all_songs);
			shuffle=shuffle.toUpperCase();
			
			LinearLayout root=new LinearLayout(ctx);
			root.setOrientation(LinearLayout.HORIZONTAL);			
			root.setBackgroundColor(ctx.getResources().getColor(R.color.row_bg));
			
			
			TextView tvShuffle=new TextView(ctx);
			
			tvShuffle.setTextSize(16);
			tvShuffle.setTextColor(Color.WHITE);
			tvShuffle.setPadding(10, 15, 10, 15);			
			tvShuffle.setText(shuffle);
			tvShuffle.setShadowLayer(5.0f, 0, 0, ctx.getResources().getColor(R.color.txt_shadow));					
			tvShuffle.setGravity(Gravity.CENTER_VERTICAL);
						
			tvShuffle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_shuffle, 0);
			tvShuffle.setCompoundDrawablePadding(10);			
						
			root.addView(tvShuffle,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.FILL_PARENT));
			
			list.addHeaderView(root);
			
			return root;
		}
}
