// Stand-in for RC's native methods in the app's native core: it links the page to
// UltrasoundSystem, delivers the system's panel layout or page archive, and sends the functions'
// state through RC's update methods while the page is ready.
package mr.ultrasound.istation.remotecontrol;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import mr.ultrasound.standin.UltrasoundSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(RC.class)
public class ShadowRC extends ShadowActivity {
	@RealObject
	private RC realRC;

	@Implementation
	protected boolean initRCRef() throws IOException {
		UltrasoundSystem system = UltrasoundSystem.get();
		system.rc = realRC;
		if (system.rcMode == 1) {
			FileOutputStream out = new FileOutputStream(getLayoutFilePath());
			out.write(system.panelLayout().getBytes("UTF-8"));
			out.close();
			realRC.updateLayout(true);
		} else if (system.rcMode == 2) {
			if (system.pageArchive == null) {
				realRC.updateLayout(1, "");
			} else {
				File dir = new File(realRC.getFilesDir(), "rc");
				dir.mkdirs();
				File copy = new File(dir, system.pageArchive.getName());
				Files.copy(system.pageArchive.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
				realRC.updateLayout(1, copy.getPath());
			}
		}
		return true;
	}

	@Implementation
	protected boolean relRCRef() {
		UltrasoundSystem system = UltrasoundSystem.get();
		if (system.rc == realRC) {
			system.rc = null;
			system.rcReady = false;
		}
		return true;
	}

	/**
	 * One file a page, so that a page being replaced does not read or delete its successor's.
	 */
	@Implementation
	protected String getLayoutFilePath() {
		return new File(realRC.getFilesDir(), "rc_layout_" + System.identityHashCode(realRC) + ".xml").getPath();
	}

	@Implementation
	protected void refresh(boolean ready) {
		UltrasoundSystem system = UltrasoundSystem.get();
		if (system.rc == realRC) {
			system.rcReady = ready;
			if (ready) {
				for (UltrasoundSystem.Function f : system.functions.values()) {
					report(realRC, f);
				}
			}
		}
	}

	public static void report(RC rc, UltrasoundSystem.Function f) {
		rc.updateEnableState(f.id, f.enabled);
		if (f.type.equals("switch")) {
			rc.updateSwitchState(f.id, f.on);
		} else if (f.type.equals("slider")) {
			rc.updateSliderState(f.id, f.value);
		}
	}
}
