/*
 * Message subclass whose only role is to report type SET_VIDEO_ID_RESPONSE.
 */
package evnedor.core.net;

public class SetVideoIdResponseMessage extends Message {

	@Override
	public MessageType getType() {
		return MessageType.SET_VIDEO_ID_RESPONSE;
	}
}
