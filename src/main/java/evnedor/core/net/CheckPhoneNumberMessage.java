/*
 * Message subclass whose only role is to report type CHECK_PHONE_NUMBER.
 */
package evnedor.core.net;

public class CheckPhoneNumberMessage extends Message {

	@Override
	public MessageType getType() {
		return MessageType.CHECK_PHONE_NUMBER;
	}
}
