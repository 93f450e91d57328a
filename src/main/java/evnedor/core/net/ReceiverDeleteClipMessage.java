/*
 * Message subclass whose only role is to report type RECEIVER_DELETE_CLIP.
 */
package evnedor.core.net;

public class ReceiverDeleteClipMessage extends Message {

	@Override
	public MessageType getType() {
		return MessageType.RECEIVER_DELETE_CLIP;
	}
}
