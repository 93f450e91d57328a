/*
 * Message subclass whose only role is to report type REQUEST_ALUNOS_RESPONSE.
 */
package evnedor.core.net;

public class RequestAlunosResponseMessage extends Message {

	@Override
	public MessageType getType() {
		return MessageType.REQUEST_ALUNOS_RESPONSE;
	}
}
