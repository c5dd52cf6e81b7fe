/*
 * Binds Artist rows and serves the fast-scroll letters for the artist list. notifyDataSetChanged
 * rebuilds a map from each upper-cased first letter to the first position starting with it, then a
 * sorted array of those letters. getSections and getPositionForSection read that array and map, so
 * they rely on notifyDataSetChanged having run first. getView fills a row with the name and album
 * and song counts, using singular or plural words.
 */
package nc.zimme;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class ArtistListAdapter extends ArrayAdapter<Artist> implements SectionIndexer { 
	
	private Context mContext;
	private ArrayList<Artist> mItems;
	private int mResourceId;
	/**
	 * Maps a section letter to the lowest list position whose name starts with it.
	 */
	HashMap<String, Integer> alphaIndexer;
	/**
	 * Sorted section letters, null until notifyDataSetChanged first runs.
	 */
	String[] sections;
	
    public ArtistListAdapter(Context context, int textViewResourceId, ArrayList<Artist> items) { 
            super(context, textViewResourceId, items);
            this.mContext = context;
            this.mItems = items;
            this.mResourceId = textViewResourceId;
            
            alphaIndexer = new HashMap<String, Integer>();
    } 
	
    public void notifyDataSetChanged(){
    	super.notifyDataSetChanged();
    	alphaIndexer.clear();
    	
    	int size = mItems.size();
    	Log.d("tag", "size: " + size);

    	//Create alphaIndexer for use in SectionIndexer
    	for (int i = size-1; i >= 0; i--) {
    		Artist artist = mItems.get(i);
    		String name = artist.artist;
    		Log.d("tag", "firstletter: " + name);
    		
            // An empty artist name gets no section. The key is upper-cased, so "a" and "A"
            // share one section.
            if (name.length() > 0)
                alphaIndexer.put(name.substring(0,1).toUpperCase(), i); 
    	}
    	
		Log.d("tag", "alphaIndexer: " + alphaIndexer);
		Set<String> sectionLetters = alphaIndexer.keySet();
        //create a list from the set to sort 
        Iterator<String> iter = sectionLetters.iterator();
        ArrayList<String> sectionList = new ArrayList<String>();
        while(iter.hasNext()){
            String section = iter.next();
            sectionList.add(section);
        }
        
        // Sections sort in String natural order, for example ["A", "B", "Z"].
        Collections.sort(sectionList);
        sections = new String[ sectionList.size() ];
        sectionList.toArray(sections);
        Log.d("tag", "keyList: " + sectionList);
    }

    public View getView(int position, View convertView, ViewGroup parent) { 
        View v = convertView; 
        
        //Inflate a new view if null
        if (v == null) { 
            // Inflated without a parent only when no recycled view is passed in.
            LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
            v = vi.inflate(mResourceId, null); 
        }
        
        Artist artist = mItems.get(position); 

        if (artist != null) { 
                TextView tvArtist = (TextView) v.findViewById(R.id.tv_title); 
                TextView tvAlbums = (TextView) v.findViewById(R.id.tv_subtitle); 
                TextView tvSongs = (TextView) v.findViewById(R.id.tv_extra2); 
                View vgThumb = v.findViewById(R.id.vg_thumb); 

                tvArtist.setText(artist.artist); 
                // Only a count of exactly 1 uses the singular word; 0 or 2 give "0 albums" or "2
                // albums".
                String album = (artist.albums == 1) ? 
                		artist.albums + " " + mContext.getText(R.string.album) : 
            		artist.albums + " " + mContext.getText(R.string.albums);
                String song = (artist.songs == 1) ? 
                		artist.songs + " " + mContext.getText(R.string.song) : 
            		artist.songs + " " + mContext.getText(R.string.songs);

                tvAlbums.setText(album); 
                tvSongs.setText(song); 

                // Artist rows never show the thumbnail area.
                vgThumb.setVisibility(View.GONE); 
        }             
        // Set on every call, so recycled views get the same padding.
        v.setPadding(45, 15, 0, 15);

        return v; 
    } 
    
	@Override
	public int getPositionForSection(int section) {
		// The section index selects from the sorted array. With sections ["A","B"] and map
		// {A=0,B=1}, section 1 gives "B" and then position 1.
		String letter = sections[section];
		Log.d("tag", "letter: " + letter);
		return alphaIndexer.get(letter);		
	}
	
	@Override
	public int getSectionForPosition(int position) {
		// Every position reports section 0, whatever its letter.
		return 0;
	}
	
	@Override
	public Object[] getSections() {
		return sections;
	} 
}
