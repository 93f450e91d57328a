/*
 * Message subclass whose only role is to report type REQUEST_AVAILABLE_COUNTRIES_RESPONSE.
 */
package evnedor.core.net;

public class RequestAvailableCountriesResponseMessage extends Message {

	@Override
	public MessageType getType() {
		return MessageType.REQUEST_AVAILABLE_COUNTRIES_RESPONSE;
	}
}
