/*
 * A plain holder for one album: its id, title, artist, cover art file path and song count, all in
 * public fields.
 */
package nc.zimme;

public class Album {
	public long _id;
	public String album;
	public String artist;
	public String albumArt;
	public int songs;
	
	public Album(long _id, String album, String artist, String albumArt, int songs) {
		this._id = _id;
		this.album = album;
		this.artist = artist;
		this.albumArt = albumArt;
		this.songs = songs;
	}
		
}
