/*
 * Message subclass whose only role is to report type LOGIN_RESPONSE.
 */
package evnedor.core.net;

public class LoginResponseMessage extends Message {

	@Override
	public MessageType getType() {
		return MessageType.LOGIN_RESPONSE;
	}
}
