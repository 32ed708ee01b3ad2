// Stand-in for IScanHelper's native methods in the app's native core: the system's exam modes,
// their section trees and the sections' pictures and texts, served by UltrasoundSystem.
package mr.ultrasound.istation.iscanhelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mr.ultrasound.istation.main.CmdInterface;
import mr.ultrasound.standin.UltrasoundSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(IScanHelper.class)
public class ShadowIScanHelper extends ShadowActivity {
	@RealObject
	private IScanHelper realHelper;

	@Implementation
	protected boolean initProtocolData(String ip) {
		UltrasoundSystem system = UltrasoundSystem.get();
		system.serving = system.permits(CmdInterface.PERMISSION.REMOTE_SCANHELPER) && system.address.equals(ip);
		return system.serving;
	}

	@Implementation
	protected void freeDataProvider() {
		UltrasoundSystem.get().serving = false;
	}

	@Implementation
	protected int getDefaultExamMode() {
		UltrasoundSystem system = UltrasoundSystem.get();
		return system.serving ? system.defaultExamMode : -1;
	}

	@Implementation
	protected ExamMode[] getExamModes() {
		UltrasoundSystem system = UltrasoundSystem.get();
		List<ExamMode> modes = new ArrayList<ExamMode>();
		for (Map.Entry<Integer, String> entry : system.examModes.entrySet()) {
			ExamMode mode = new ExamMode();
			mode.index = entry.getKey();
			mode.name = entry.getValue();
			modes.add(mode);
		}
		if (!system.serving) {
			modes.clear();
		}
		return modes.toArray(new ExamMode[0]);
	}

	@Implementation
	protected NodeResource[] getExamModeNodes(int index) {
		UltrasoundSystem system = UltrasoundSystem.get();
		List<NodeResource> nodes = system.examModeNodes.get(index);
		return system.serving && nodes != null ? nodes.toArray(new NodeResource[0]) : new NodeResource[0];
	}

	/**
	 * The section's entries; its pictures are copied into the app's files first. Unknown: none.
	 */
	@Implementation
	protected Section[] getSectionDirData(String key) throws IOException {
		UltrasoundSystem system = UltrasoundSystem.get();
		List<Object[]> entries = system.sections.get(key);
		if (!system.serving || entries == null) {
			return null;
		}
		dir().mkdirs();
		List<Section> sections = new ArrayList<Section>();
		for (Object[] entry : entries) {
			Section section = new Section();
			section.type = (Integer) entry[0];
			section.path = (String) entry[1];
			if (section.type == 0) {
				File picture = new File(section.path);
				File copy = new File(dir(), picture.getName());
				if (picture.exists()) {
					Files.copy(picture.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				section.path = copy.getPath();
			}
			sections.add(section);
		}
		return sections.toArray(new Section[0]);
	}

	@Implementation
	protected void clearDir() {
		File[] files = dir().listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	private File dir() {
		return new File(realHelper.getFilesDir(), "scanhelper");
	}
}
