/*
 * Message subclass whose only role is to report type CONFIRM_COMMAND_EXECUTED.
 */
package evnedor.core.net;

public class ConfirmCommandExecuted extends Message {

	@Override
	public MessageType getType() {
		return MessageType.CONFIRM_COMMAND_EXECUTED;
	}
}
