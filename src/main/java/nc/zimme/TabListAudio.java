/*
 * Builds the audio browser as four tabs, playlists, artists, albums and songs, each hosting its
 * own list activity under an inflated tab view titled in Century Gothic. The static instance holds
 * the most recently created activity, and changeCurrentActivity selects a tab by index, from 0 for
 * playlists to 3 for songs. The window is registered with the application on create and removed on
 * destroy.
 */
package nc.zimme;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

public class TabListAudio extends TabActivity
{	
	public TabHost tabHost;
	public int		totalTabs;
	
	public static TabListAudio	instance;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so instance points at this activity even while creation is
		// still under way.
		instance	= this;
		
		super.onCreate(savedInstanceState);
		
		((ZimlyApp)getApplication()).addWindow(getWindow());

		tabHost		= getTabHost();
		Intent i;
		
		// One typeface loaded from assets is shared by all four tab titles.
		Typeface	face	= Typeface.createFromAsset(getAssets(), "fonts/CenturyGothic.ttf");
		View tabview;
		TextView tv;
		
		LayoutInflater factory = LayoutInflater.from(this);
		
		///// Inflate & Add Playlists Tab /////
		tabview	= factory.inflate(R.layout.tab, null);
		tv	= (TextView)tabview.findViewById(R.id.tv_title);
		tv.setTypeface(face);
		tv.setText(R.string.audio_tab_playlist);
		
		i = new Intent(this,Playlists.class);
		// Tags tab1 to tab4 follow the order in which tabs are added, which is also the index that
		// changeCurrentActivity takes.
		tabHost.addTab(tabHost.newTabSpec("tab1")
				.setIndicator(tabview)
				.setContent(i)
				);
		
		///// Inflate & Add ArtistList Tab /////
		tabview	= factory.inflate(R.layout.tab, null);
		tv	= (TextView)tabview.findViewById(R.id.tv_title);
		tv.setTypeface(face);
		tv.setText(R.string.audio_tab_artists);
		
		i = new Intent(this,BrowseArtistList.class);
		tabHost.addTab(tabHost.newTabSpec("tab2")
				.setIndicator(tabview)
				.setContent(i));
		
		///// Inflate & Add AlbumList Tab /////
		tabview	= factory.inflate(R.layout.tab, null);
		tv	= (TextView)tabview.findViewById(R.id.tv_title);
		tv.setTypeface(face);
		tv.setText(R.string.audio_tab_albums);
		
		i = new Intent(this,AlbumList.class);
		tabHost.addTab(tabHost.newTabSpec("tab3")
				.setIndicator(tabview)
				.setContent(i));
		
		///// Inflate & Add SongList Tab /////
		tabview	= factory.inflate(R.layout.tab, null);
		tv	= (TextView)tabview.findViewById(R.id.tv_title);
		tv.setTypeface(face);
		tv.setText(R.string.audio_tab_songs);
		
		i = new Intent(this,SongList.class);
		tabHost.addTab(tabHost.newTabSpec("tab4")
				.setIndicator(tabview)
				.setContent(i));

		// Counts the indicator views, four after the tabs above.
		totalTabs	= tabHost.getTabWidget().getChildCount();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		((ZimlyApp)getApplication()).removeWindow(getWindow());
		super.onDestroy();
	}

	public void changeCurrentActivity(int position){
		tabHost.setCurrentTab(position);
	}
		
}
