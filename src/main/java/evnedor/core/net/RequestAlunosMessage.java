/*
 * Message subclass whose only role is to report type REQUEST_ALUNOS.
 */
package evnedor.core.net;

public class RequestAlunosMessage extends Message {

	@Override
	public MessageType getType() {
		return MessageType.REQUEST_ALUNOS;
	}
}
