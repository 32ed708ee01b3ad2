package mr.ultrasound.istation.main;

import android.view.View;

/**
 * Commands that Groups hands to the embedded page on screen: the info actions, download progress,
 * and the loss of the network or of a permission.
 */
public interface CmdInterface {
	enum RetrieveStatus {
		Success(0),
		Failed(1),
		Retrieving(2),
		Waiting(3),
		Cancelled(4),
		RetrieveStatus_Undef(100);

		private RetrieveStatus(int value) {
			this.value = value;
		}

		public int value() { return value; }

		/**
		 * Any code outside 0 to 4 maps to RetrieveStatus_Undef rather than throwing.
		 */
		public static RetrieveStatus valueOf(int value) {
			switch(value) {
			case 0:
				return Success;
			case 1:
				return Failed;
			case 2:
				return Retrieving;
			case 3:
				return Waiting;
			case 4:
				return Cancelled;
			default:
				return RetrieveStatus_Undef;
			}
		}

		public static boolean IsValidValue(int value) {
			return valueOf(value) != RetrieveStatus_Undef;
		}

		private int value = 0;
	}

	/**
	 * The rights the system grants this client, one bit each.
	 */
	enum PERMISSION {
		REMOTE_CONTROL(1),
		REMOTE_SCANHELPER(2);

		private PERMISSION(int value) {
			this.value = value;
		}

		public int value() { return value; }

		private int value = 0;
	}

	void download();
	void find(View v);
	void delete();
	void updateContent(int series_index, RetrieveStatus status, int step, String extra_msg);
	void onNetDisconnected();
	void onPermissionChanged(int permission);
}
