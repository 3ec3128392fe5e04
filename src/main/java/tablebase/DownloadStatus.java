/*
 * Six states tracking whether a download is pending, paused, running, failed or available.
 */
package tablebase;

public enum DownloadStatus {
	NOT_AVAILABLE, DOWNLOAD_PENDING, DOWNLOAD_PAUSED, DOWNLOAD_RUNNING, DOWNLOAD_FAILED, AVAILABLE
}
