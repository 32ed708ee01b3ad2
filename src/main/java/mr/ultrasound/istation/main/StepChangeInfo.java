package mr.ultrasound.istation.main;

/**
 * One queued step change of a download series, drained by Groups every 500 ms.
 */
class StepChangeInfo {
	int nSeriesIndex;
	CmdInterface.RetrieveStatus eStatus;
	int nCurStep;
	String strExtraMsg;

	StepChangeInfo(int nSeriesIndex, CmdInterface.RetrieveStatus eStatus, int nCurStep, String strExtraMsg) {
		this.nSeriesIndex = nSeriesIndex;
		this.eStatus = eStatus;
		this.nCurStep = nCurStep;
		this.strExtraMsg = strExtraMsg;
	}
}
