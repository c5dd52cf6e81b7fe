/*
 * Draws album rows with the title, artist, song count and a cover art thumbnail, and supplies the
 * first-letter sections that a fast-scrolling list shows. The section index is rebuilt only in
 * notifyDataSetChanged. AlbumList calls it once after attaching the adapter, and getSections has
 * nothing to return before that call.
 */
package nc.zimme;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class AlbumListAdapter extends ArrayAdapter<Album> implements SectionIndexer{

	/**
	 * Kept by reference, so changes the caller makes to this list are what getView and
	 * notifyDataSetChanged read.
	 */
	private ArrayList<Album> mItems;
	/**
	 * One options object is reused for every row, and getView resets its decode flag before each
	 * decode.
	 */
	BitmapFactory.Options opt;
	private int mResourceId;
	private Context mContext;
	/**
	 * Maps each first letter to the first row position whose title starts with it.
	 */
	HashMap<String, Integer> alphaIndexer;
	/**
	 * Holds the letters in sorted order, and a section number indexes into this array.
	 */
	String[] sections;
	
	public AlbumListAdapter(Context context, int textViewResourceId, ArrayList<Album> items) {
		super(context, textViewResourceId, items);
		mContext = context;
		mItems = items;
		mResourceId = textViewResourceId;
		opt = new BitmapFactory.Options();
		alphaIndexer = new HashMap<String, Integer>();
	}
			
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	
		int size = mItems.size();
		alphaIndexer.clear();
		
		// Walking backwards means each letter ends up mapped to its first position, e.g. "Abba" at
		// 0 and "Air" at 3 give "A" → 0. An album with an empty title has no letter.
		for(int i=size-1; i>=0; i--){
			String title = mItems.get(i).album;
			// Upper-casing puts titles such as "abba" and "Air" in the same section "A".
			title = title.toUpperCase();
			if(title.length() > 0)
				alphaIndexer.put(title.substring(0, 1), i);
		}
		
		Set<String> keys = alphaIndexer.keySet();			
		Iterator<String> it = keys.iterator();
		ArrayList<String> keyList = new ArrayList<String>();
		
		while(it.hasNext()){
			String key = it.next();
			keyList.add(key);
		}
		
		// Sorting gives the alphabetical section order. For example, keys B and A become [A, B],
		// so section 0 is A.
		Collections.sort(keyList);	
		sections = new String[keyList.size()];
		keyList.toArray(sections);
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
        // A recycled row is reused as it is, and a new row is inflated without a parent.
        if (v == null) {
        	LayoutInflater vi = (LayoutInflater)((Activity)mContext).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	v = vi.inflate(mResourceId, null);        	
        }
        
        Album album = mItems.get(position);

        if (album != null) {
        	TextView tvAlbum = (TextView)v.findViewById(R.id.tv_title);
        	TextView tvArtist = (TextView)v.findViewById(R.id.tv_subtitle);
        	TextView tvLabel = (TextView)v.findViewById(R.id.tv_extra2);
            ImageView ivThumb = (ImageView)v.findViewById(R.id.iv_thumb);
            
            tvAlbum.setText(album.album);
            tvArtist.setText(album.artist);
            
            String songs;
            // Exactly one song takes the singular string, while zero and every larger count take
            // the plural.
            if(album.songs == 1)
            	songs = album.songs + " " + mContext.getText(R.string.song);
            else
            	songs = album.songs + " " + mContext.getText(R.string.songs);
            	
            tvLabel.setText(songs);
            // The first pass reads only the image size. With inJustDecodeBounds set, no pixels are
            // allocated, and only outWidth and outHeight are filled in.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(album.albumArt, opt);
            
            // Aims for about 80 pixels on the short side. For example, a 500 x 400 image asks for
            // 400 / 80 = 5, and a result below 1 decodes at full size.
            opt.inSampleSize = Math.min(opt.outWidth, opt.outHeight) / 80; 
          
            opt.inJustDecodeBounds = false; 
            Bitmap albumArt = BitmapFactory.decodeFile(album.albumArt, opt);
            
            // A null result means no cover art could be decoded, so the placeholder image is used
            // instead. A decoded image is scaled to 100 x 100 pixels.
            if(albumArt != null){
            	albumArt = Bitmap.createScaledBitmap(albumArt, 100, 100, true);
            	ivThumb.setImageBitmap(albumArt);
            } else {
            	ivThumb.setImageResource(R.drawable.img_noalbumart_thumb);
            }
            
        }
        
        return v;
	}

	@Override
	public int getPositionForSection(int section) {
		// Returns the first row whose title starts with the letter of that section.
		String letter = sections[section];
		return alphaIndexer.get(letter);
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	@Override
	public Object[] getSections() {
		return sections;
	}
	
}
