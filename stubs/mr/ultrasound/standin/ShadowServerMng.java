// Stand-in for ServerMng's native methods in the app's native core: the handshake, the goodbye and
// the state of the link, answered by UltrasoundSystem.
package mr.ultrasound.standin;

import mr.ultrasound.istation.main.ServerMng;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServerMng.class)
public class ShadowServerMng {
	@Implementation
	protected static boolean isConnected() {
		return UltrasoundSystem.get().connected;
	}

	@Implementation
	protected static void sayGoodbye() {
		UltrasoundSystem.get().sayGoodbye();
	}

	@Implementation
	protected static int shakeHand(String ip) {
		return UltrasoundSystem.get().shakeHand(ip);
	}
}
