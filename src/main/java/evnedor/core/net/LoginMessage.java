/*
 * Message subclass whose only role is to report type LOGIN.
 */
package evnedor.core.net;

public class LoginMessage extends Message {

	@Override
	public MessageType getType() {
		return MessageType.LOGIN;
	}
}
