/*
 * Message subclass whose only role is to report type SENDER_LIKES_CHANGE.
 */
package evnedor.core.net;

public class SenderLikesChangeMessage extends Message {

	@Override
	public MessageType getType() {
		return MessageType.SENDER_LIKES_CHANGE;
	}
}
