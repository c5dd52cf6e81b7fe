/*
 * A plain holder for one artist: its id, name, album count and song count.
 */
package nc.zimme;

public class Artist {

	public long _id;
	public String artist;
	public int albums;
	public int songs;
	
	public Artist(long _id, String artist , int albums, int songs) {
		
		this._id = _id;
		this.artist = artist;
		this.albums = albums;
		this.songs = songs;
	}
		
}
