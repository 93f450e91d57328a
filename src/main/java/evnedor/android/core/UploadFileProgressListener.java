/*
 * Receives upload progress as whole percentages, called only when the value changes.
 */
package evnedor.android.core;

public interface UploadFileProgressListener {
	void onUploadFileProgress(int percentage);
}
