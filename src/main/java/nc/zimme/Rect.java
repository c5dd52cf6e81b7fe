/*
 * Computes the largest centered crop of a source area that matches the destination's aspect ratio,
 * plus the scale from crop height to destination height.
 */
package nc.zimme;

public class Rect {

	public int x;
	public int y;
	public int width;
	public int height;
	public float scale;

	private Rect (int x, int y, int width, int height, float scale) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.scale = scale;
	}

	/**
	 * Returns null if any size is zero; for example, source 200x100 into destination 100x100 gives
	 * a width of 100, an x of 50 and a scale of 1.
	 */
	public static Rect getRect (int srcWidth, int srcHeight, int destWidth, int destHeight) {
		if (srcWidth == 0 || srcHeight == 0 || destWidth == 0 || destHeight == 0) return null;
		final float srcRatio = (float)srcWidth / (float)srcHeight;
		final float ratio = (float)destWidth / (float)destHeight;
		int x = 0, y = 0, width, height;
		if (srcRatio > ratio) {
			width = (int)(srcHeight * ratio);
			height = srcHeight;
			x = (srcWidth - width) / 2;
		} else if (srcRatio < ratio) {
			width = srcWidth;
			height = (int)(srcWidth / ratio);
			y = (srcHeight - height) / 2;
		} else {
			width = srcWidth;
			height = srcHeight;
		}
		return new Rect(x, y, width, height, (float)destHeight / height);
	}
}
