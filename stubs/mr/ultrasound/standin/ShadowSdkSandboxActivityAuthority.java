// Host stand-in: Robolectric's package manager can't answer whether an Intent starts an SDK
// sandbox activity, which LocalActivityManager.startActivity asks on SDK 34 and later. No app
// activity is one, so the answer is false and the real LocalActivityManager embeds the pages.
package mr.ultrasound.standin;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
		isInAndroidSdk = false, minSdk = 34)
public class ShadowSdkSandboxActivityAuthority {
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
