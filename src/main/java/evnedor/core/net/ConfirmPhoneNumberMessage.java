/*
 * Message subclass whose only role is to report type CONFIRM_PHONE_NUMBER.
 */
package evnedor.core.net;

public class ConfirmPhoneNumberMessage extends Message {

	@Override
	public MessageType getType() {
		return MessageType.CONFIRM_PHONE_NUMBER;
	}
}
