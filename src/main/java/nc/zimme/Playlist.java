/*
 * Plain holder for a playlist's id, name and song count, kept in public mutable fields.
 */
package nc.zimme;

public class Playlist {
	public long _id;
	public String name;
	public int songs;
	
	public Playlist(long _id, String name, int songs){
		this._id=_id;
		this.name=name;
		this.songs=songs;
	}
}
