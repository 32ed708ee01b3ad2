/*
 * Shows a short toast from a string resource.
 */
package mr.ultrasound.istation.tool;

import android.content.Context;

public class MyToast {
	public static void Toast(Context context, int res_id) {
		android.widget.Toast.makeText(context, res_id, android.widget.Toast.LENGTH_SHORT).show();
	}
}
