package evnedor.android.core;

/**
 * A failure to view a file; the message is shown to the user.
 */
public class ViewFileException extends Exception {
	public ViewFileException(String message) {
		super(message);
	}
}
