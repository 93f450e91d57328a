/*
 * Message subclass whose only role is to report type CONFIRM_PHONE_NUMBER_RESPONSE.
 */
package evnedor.core.net;

public class ConfirmPhoneNumberResponseMessage extends Message {

	@Override
	public MessageType getType() {
		return MessageType.CONFIRM_PHONE_NUMBER_RESPONSE;
	}
}
