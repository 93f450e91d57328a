/*
 * Message subclass whose only role is to report type REQUEST_AVAILABLE_STORAGES_RESPONSE.
 */
package evnedor.core.net;

public class RequestAvailableStoragesResponseMessage extends Message {

	@Override
	public MessageType getType() {
		return MessageType.REQUEST_AVAILABLE_STORAGES_RESPONSE;
	}
}
