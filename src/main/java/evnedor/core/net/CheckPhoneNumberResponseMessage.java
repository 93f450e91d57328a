/*
 * Message subclass whose only role is to report type CHECK_PHONE_NUMBER_RESPONSE.
 */
package evnedor.core.net;

public class CheckPhoneNumberResponseMessage extends Message {

	@Override
	public MessageType getType() {
		return MessageType.CHECK_PHONE_NUMBER_RESPONSE;
	}
}
