/*
 * Follows a viewFile download: connecting, then total length (-1 if unknown), then bytes received
 * so far.
 */
package evnedor.android.core;

public interface ViewFileProgressListener {
	void onDownloadConnecting();

	void onDownloadStart(long length);

	void onDownloadProgress(long progress);
}
