/*
 * Message subclass whose only role is to report type SENDER_ANSWER_CHANGE.
 */
package evnedor.core.net;

public class SenderAnswerChangeMessage extends Message {

	@Override
	public MessageType getType() {
		return MessageType.SENDER_ANSWER_CHANGE;
	}
}
