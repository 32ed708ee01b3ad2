/*
 * Carries one series and its patient across a Parcel. writeToParcel writes the index, ID, name and
 * content in that order, and the private Parcel constructor reads them back in the same order, so
 * the two must change together. CREATOR is how Android rebuilds instances and arrays.
 */
package mr.ultrasound.istation.taskmanage;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One download task: the series and the patient it belongs to.
 */
public class NetTaskPatInfo implements Parcelable {
	public int nSeriesIndex;
	public String strPatientID;
	public String strPatientName;
	public int nTaskContent;

	public NetTaskPatInfo() {
	}

	private NetTaskPatInfo(Parcel in) {
		nSeriesIndex = in.readInt();
		strPatientID = in.readString();
		strPatientName = in.readString();
		nTaskContent = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(nSeriesIndex);
		dest.writeString(strPatientID);
		dest.writeString(strPatientName);
		dest.writeInt(nTaskContent);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<NetTaskPatInfo> CREATOR = new Parcelable.Creator<NetTaskPatInfo>() {
		@Override
		public NetTaskPatInfo createFromParcel(Parcel in) {
			return new NetTaskPatInfo(in);
		}

		@Override
		public NetTaskPatInfo[] newArray(int size) {
			return new NetTaskPatInfo[size];
		}
	};
}
