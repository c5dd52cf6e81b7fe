package nc.zimme;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One song from the media store; duration is in seconds and data is the file path. It travels
 * between screens and the player service as a Parcelable.
 */
public class Song implements Parcelable {
	public long id;
	public String title;
	public String artist;
	public String album;
	public int duration;
	public String data;
	public long albumId;
	public int track;

	public Song(long id, String title, String artist, String album, int duration, String data, long albumId, int track) {
		this.id = id;
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.duration = duration;
		this.data = data;
		this.albumId = albumId;
		this.track = track;
	}

	/**
	 * Minutes and two-digit seconds, e.g. 185 gives "3:05" and -65 gives "-1:05".
	 */
	public static String time2String(int seconds) {
		String sign = seconds < 0 ? "-" : "";
		seconds = Math.abs(seconds);
		return sign + (seconds / 60) + ":" + String.format("%02d", seconds % 60);
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(title);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeInt(duration);
		dest.writeString(data);
		dest.writeLong(albumId);
		dest.writeInt(track);
	}

	public static final Parcelable.Creator<Song> CREATOR = new Parcelable.Creator<Song>() {
		public Song createFromParcel(Parcel in) {
			return new Song(in.readLong(), in.readString(), in.readString(), in.readString(),
					in.readInt(), in.readString(), in.readLong(), in.readInt());
		}

		public Song[] newArray(int size) {
			return new Song[size];
		}
	};
}
