/*
 * Message subclass whose only role is to report type SENDER_CONFIRM_READ_CLIP.
 */
package evnedor.core.net;

public class SenderConfirmReadClipMessage extends Message {

	@Override
	public MessageType getType() {
		return MessageType.SENDER_CONFIRM_READ_CLIP;
	}
}
