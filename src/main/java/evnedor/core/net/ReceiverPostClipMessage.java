/*
 * Message subclass whose only role is to report type RECEIVER_POST_CLIP.
 */
package evnedor.core.net;

public class ReceiverPostClipMessage extends Message {

	@Override
	public MessageType getType() {
		return MessageType.RECEIVER_POST_CLIP;
	}
}
