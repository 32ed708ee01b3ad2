// Stand-in for the ultrasound system and the app's native core in front of it, neither of which
// can be had here. It holds what a system would and answers the shadows of the app's native
// methods from it; it reports events the way the core does, through the app's own callbacks and
// broadcasts. Whoever starts it (the start, a test) sets what it holds: get().address, addFunction,
// addExamMode, addExam, ...; reset() gives a fresh system.
package mr.ultrasound.standin;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import mr.ultrasound.istation.iscanhelper.NodeResource;
import mr.ultrasound.istation.main.CmdInterface;
import mr.ultrasound.istation.main.Groups;
import mr.ultrasound.istation.remotecontrol.RC;
import mr.ultrasound.istation.remotecontrol.ShadowRC;
import mr.ultrasound.istation.taskmanage.NetTaskPatInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class UltrasoundSystem {
	public static final int SLIDER_STEP = 10;
	private static UltrasoundSystem current = new UltrasoundSystem();

	public static UltrasoundSystem get() {
		return current;
	}

	public static UltrasoundSystem reset() {
		current = new UltrasoundSystem();
		return current;
	}

	// the link
	public String address = "127.0.0.1";
	private int permissions = CmdInterface.PERMISSION.REMOTE_CONTROL.value() | CmdInterface.PERMISSION.REMOTE_SCANHELPER.value();
	public volatile boolean connected = false;
	public volatile Groups groups = null;

	// remote control: 1 panel, 2 page, 0 refuses
	public int rcMode = 1;
	public File pageArchive = null;
	public final Map<Integer, Function> functions = new LinkedHashMap<Integer, Function>();
	public volatile RC rc = null;
	public volatile boolean rcReady = false;

	// scan helper
	public final Map<Integer, String> examModes = new LinkedHashMap<Integer, String>();
	public int defaultExamMode = -1;
	public final Map<Integer, List<NodeResource>> examModeNodes = new LinkedHashMap<Integer, List<NodeResource>>();
	public final Map<String, List<Object[]>> sections = new LinkedHashMap<String, List<Object[]>>();
	public boolean serving = false;

	// exams: the system's, and the series downloaded to the device
	public final List<NetTaskPatInfo> exams = new ArrayList<NetTaskPatInfo>();
	public final List<NetTaskPatInfo> stored = new ArrayList<NetTaskPatInfo>();
	// one download at a time, in the order asked
	private final ExecutorService downloads = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	public static class Function {
		public final int id;
		public final String name;
		public final String type;
		public boolean enabled = true;
		public boolean on = false;
		public int value = 50;
		public int presses = 0;

		Function(int id, String name, String type) {
			this.id = id;
			this.name = name;
			this.type = type;
		}
	}

	public Function addFunction(int id, String name, String type) {
		Function function = new Function(id, name, type);
		functions.put(id, function);
		return function;
	}

	public void addExamMode(int index, String name) {
		examModes.put(index, name);
		examModeNodes.put(index, new ArrayList<NodeResource>());
	}

	public void addNode(int mode, String parentId, String id, String text) {
		examModeNodes.get(mode).add(new NodeResource(parentId, id, text));
	}

	/**
	 * type 0 a picture file, 1 the text, 2 the comment
	 */
	public void addSection(String key, int type, String value) {
		if (!sections.containsKey(key)) {
			sections.put(key, new ArrayList<Object[]>());
		}
		sections.get(key).add(new Object[] {type, value});
	}

	public NetTaskPatInfo addExam(int series_index, String id, String name) {
		NetTaskPatInfo exam = new NetTaskPatInfo();
		exam.nSeriesIndex = series_index;
		exam.strPatientID = id;
		exam.strPatientName = name;
		exams.add(exam);
		return exam;
	}

	public NetTaskPatInfo[] query() {
		return connected ? exams.toArray(new NetTaskPatInfo[0]) : new NetTaskPatInfo[0];
	}

	/**
	 * Downloads a series: the task is reported to Groups, then its step every round trip up to
	 * 100, when the series is stored on the device; a link lost on the way reports -1.
	 */
	public int retrieve(final int series_index) {
		final NetTaskPatInfo exam = find(exams, series_index);
		if (!connected || exam == null) {
			return -1;
		}
		onMain(new Runnable() {
			public void run() {
				report("notifyTaskChanged", ClassParameter.from(int.class, series_index), ClassParameter.from(String.class, exam.strPatientID),
						ClassParameter.from(String.class, exam.strPatientName), ClassParameter.from(int.class, exam.nTaskContent));
				report("notifyTaskChangedFinish");
			}
		});
		downloads.execute(new Runnable() {
			public void run() {
				for (int step = 25; step <= 100; step += 25) {
					roundTrip();
					final int reached = connected ? step : -1;
					onMain(new Runnable() {
						public void run() {
							if (reached == 100) {
								stored.add(exam);
							}
							report("notifyCurStep", ClassParameter.from(int.class, series_index), ClassParameter.from(int.class, reached));
						}
					});
					if (reached < 0) {
						return;
					}
				}
			}
		});
		return 0;
	}

	public boolean delete(int series_index) {
		return stored.remove(find(stored, series_index));
	}

	private static NetTaskPatInfo find(List<NetTaskPatInfo> list, int series_index) {
		for (NetTaskPatInfo exam : list) {
			if (exam.nSeriesIndex == series_index) {
				return exam;
			}
		}
		return null;
	}

	/**
	 * Calls one of Groups' callbacks while Groups is linked.
	 */
	private void report(String callback, ClassParameter<?>... parameters) {
		Groups linked = groups;
		if (linked != null) {
			ReflectionHelpers.callInstanceMethod(linked, callback, parameters);
		}
	}

	private static void onMain(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public boolean permits(CmdInterface.PERMISSION permission) {
		return connected && (permissions & permission.value()) != 0;
	}

	/**
	 * The handshake's error codes as the core gives them: 256 no address, 258 no system there,
	 * 3 nothing granted.
	 */
	public int shakeHand(String ip) {
		roundTrip();
		if (ip == null || ip.isEmpty()) {
			return 256;
		}
		if (!ip.equals(address)) {
			return 258;
		}
		if (permissions == 0) {
			return 3;
		}
		connected = true;
		return 0;
	}

	public void sayGoodbye() {
		if (connected) {
			dropLink();
		}
	}

	/**
	 * The link is lost. The core notices it a moment later and reports it on the main thread: to
	 * Groups while it is linked, else as the NetOrPermission broadcast.
	 */
	public void dropLink() {
		connected = false;
		serving = false;
		new Thread() {
			@Override
			public void run() {
				roundTrip();
				onMain(new Runnable() {
					public void run() {
						if (groups != null) {
							report("notifyNetDisconnected");
						} else {
							broadcast(new Intent("NetOrPermission").putExtra("NetOrPermission_type", 0));
						}
					}
				});
			}
		}.start();
	}

	/**
	 * The time a message takes to the system and back.
	 */
	private static void roundTrip() {
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * The operator changes what the client may do; a connected client is told.
	 */
	public void setPermissions(int bits) {
		permissions = bits;
		if (connected) {
			broadcast(new Intent("NetOrPermission").putExtra("NetOrPermission_type", 1)
					.putExtra("NetOrPermission_prmsn", bits));
		}
	}

	private static void broadcast(Intent intent) {
		Context context = RuntimeEnvironment.getApplication();
		context.sendBroadcast(intent);
	}

	public String panelLayout() {
		StringBuilder xml = new StringBuilder("<layout>");
		for (Function f : functions.values()) {
			xml.append("<ctrl name=\"").append(f.name).append("\" type=\"").append(f.type)
					.append("\" id=\"").append(f.id).append("\"/>");
		}
		return xml.append("</layout>").toString();
	}

	/**
	 * A command from the client, which is then shown the new state; a disabled or unknown
	 * function ignores it and answers -1.
	 */
	public int command(int id, String type, int value) {
		Function f = functions.get(id);
		if (f == null || !f.enabled || !permits(CmdInterface.PERMISSION.REMOTE_CONTROL)) {
			return -1;
		}
		if (type.equals("button")) {
			f.presses++;
		} else if (type.equals("switch")) {
			f.on = value != 0;
		} else {
			f.value = Math.max(0, Math.min(100, type.equals("slider") ? f.value + value * SLIDER_STEP : value));
		}
		changed(f);
		return 0;
	}

	/**
	 * The system's own side changed a function: a ready remote-control page is shown its state.
	 */
	public void changed(Function f) {
		RC page = rc;
		if (page != null && rcReady) {
			ShadowRC.report(page, f);
		}
	}
}
