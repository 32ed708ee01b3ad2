package mr.ultrasound.istation.main;

/**
 * Enables or disables the info actions find, delete and download.
 */
interface UpdateInterface {
	void updateFindStatus(boolean enabled);
	void updateDeleteStatus(boolean enabled);
	void updateDownloadStatus(boolean enabled);
}
