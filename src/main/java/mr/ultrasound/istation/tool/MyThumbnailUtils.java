package mr.ultrasound.istation.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

/**
 * Pictures scaled to the size they are shown at.
 */
public class MyThumbnailUtils {
	public static final int MyThumbnail_Frame = 1;

	/**
	 * The picture file at path scaled to width x height, or null when it can't be decoded.
	 */
	public static Bitmap getThumbnail(Context context, int kind, String path, int width, int height, boolean recycle) throws IOException {
		if (kind != MyThumbnail_Frame || path == null) {
			return null;
		}
		return scale(BitmapFactory.decodeFile(path), width, height);
	}

	public static Bitmap getThumbnail(Context context, int res_id, int width, int height) {
		return scale(BitmapFactory.decodeResource(context.getResources(), res_id), width, height);
	}

	private static Bitmap scale(Bitmap bitmap, int width, int height) {
		if (bitmap == null) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
