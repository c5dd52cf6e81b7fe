package nc.zimme;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One video from the media store; duration is in seconds and bookmark in milliseconds. The
 * thumbnail is filled in later and does not travel in the parcel.
 */
public class Video implements Parcelable {
	public long _id;
	public String title;
	public String category;
	public Bitmap thumbnail;
	public String data;
	public int duration;
	public int bookmark;

	public Video(long _id, String title, String category, Bitmap thumbnail, String data, int duration, int bookmark) {
		this._id = _id;
		this.title = title;
		this.category = category;
		this.thumbnail = thumbnail;
		this.data = data;
		this.duration = duration;
		this.bookmark = bookmark;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(_id);
		dest.writeString(title);
		dest.writeString(category);
		dest.writeString(data);
		dest.writeInt(duration);
		dest.writeInt(bookmark);
	}

	public static final Parcelable.Creator<Video> CREATOR = new Parcelable.Creator<Video>() {
		public Video createFromParcel(Parcel in) {
			return new Video(in.readLong(), in.readString(), in.readString(), null,
					in.readString(), in.readInt(), in.readInt());
		}

		public Video[] newArray(int size) {
			return new Video[size];
		}
	};
}
