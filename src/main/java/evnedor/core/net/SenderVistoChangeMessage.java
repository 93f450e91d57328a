/*
 * Message subclass whose only role is to report type SENDER_VISTO_CHANGE.
 */
package evnedor.core.net;

public class SenderVistoChangeMessage extends Message {

	@Override
	public MessageType getType() {
		return MessageType.SENDER_VISTO_CHANGE;
	}
}
