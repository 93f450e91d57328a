/*
 * Maps each one-byte message code to a message kind and the class used to build it. The byte for a
 * kind is its position in the declaration order, so `get` turns a received byte back into a
 * constant and `createMessage` then instantiates that constant's class through its no-argument
 * constructor. Reordering, inserting or removing constants changes every later code.
 */
package evnedor.core.net;

import java.lang.reflect.InvocationTargetException;

public enum MessageType {
	LOGIN(LoginMessage.class),
	LOGIN_RESPONSE(LoginResponseMessage.class),
	CHECK_PHONE_NUMBER(CheckPhoneNumberMessage.class),
	CHECK_PHONE_NUMBER_RESPONSE(CheckPhoneNumberResponseMessage.class),
	CONFIRM_PHONE_NUMBER(ConfirmPhoneNumberMessage.class),
	CONFIRM_PHONE_NUMBER_RESPONSE(ConfirmPhoneNumberResponseMessage.class),
	/**
	 * Deprecated constants with a null class keep their positions so later codes stay unchanged;
	 * calling `createMessage` on one throws `NullPointerException`.
	 */
	@Deprecated
	REQUEST_GOOGLE_ACCESS_TOKEN(null),
	@Deprecated
	REQUEST_GOOGLE_ACCESS_TOKEN_RESPONSE(null),
	@Deprecated
	SENDER_POST_CLIP(null),
	@Deprecated
	SENDER_POST_CLIP_RESPONSE(null),
	RECEIVER_POST_CLIP(ReceiverPostClipMessage.class),
	@Deprecated
	DEPRECATED_0(null),
	@Deprecated
	DEPRECATED_1(null),
	RECEIVER_DELETE_CLIP(ReceiverDeleteClipMessage.class),
	@Deprecated
	DEPRECATED_2(null),
	@Deprecated
	DEPRECATED_3(null),
	SENDER_CONFIRM_READ_CLIP(SenderConfirmReadClipMessage.class),
	@Deprecated
	DEPRECATED_4(null),
	@Deprecated
	DEPRECATED_5(null),
	SENDER_LIKES_CHANGE(SenderLikesChangeMessage.class),
	@Deprecated
	RECEIVER_ANSWER_CHANGE(null),
	@Deprecated
	RECEIVER_ANSWER_CHANGE_RESPONSE(null),
	SENDER_ANSWER_CHANGE(SenderAnswerChangeMessage.class),
	CONFIRM_COMMAND_EXECUTED(ConfirmCommandExecuted.class),
	@Deprecated
	GET_VIDEO_ID(null),
	@Deprecated
	DEPRECATED_6(null),
	SENDER_VISTO_CHANGE(SenderVistoChangeMessage.class),
	@Deprecated
	SAIDA_ANTECIPADA(null),
	@Deprecated
	SAIDA_ANTECIPADA_RESPONSE(null),
	@Deprecated
	TERCEIRO(null),
	@Deprecated
	TERCEIRO_RESPONSE(null),
	@Deprecated
	LOCATION_UPDATE(null),
	@Deprecated
	LOCATION_UPDATE_RESPONSE(null),
	@Deprecated
	DEBUG_MESSAGE(null),
	@Deprecated
	REQUEST_AVAILABLE_STORAGES(null),
	REQUEST_AVAILABLE_STORAGES_RESPONSE(RequestAvailableStoragesResponseMessage.class),
	@Deprecated
	SET_VIDEO_ID(null),
	SET_VIDEO_ID_RESPONSE(SetVideoIdResponseMessage.class),
	@Deprecated
	REQUEST_AVAILABLE_COUNTRIES(null),
	REQUEST_AVAILABLE_COUNTRIES_RESPONSE(RequestAvailableCountriesResponseMessage.class),
	REQUEST_ALUNOS(RequestAlunosMessage.class),
	REQUEST_ALUNOS_RESPONSE(RequestAlunosResponseMessage.class),
	@Deprecated
	REGISTRO_FREQUENCIA_MESSAGE(null),
	@Deprecated
	REGISTRO_FREQUENCIA_MESSAGE_RESPONSE(null),
	;

	private MessageType(Class<? extends Message> messageClass) {
		this.messageClass = messageClass;
	}

	/**
	 * Class built by `createMessage`; null for the placeholder constants.
	 */
	private final Class<? extends Message> messageClass;

	/**
	 * The code is the ordinal narrowed to a byte, so `LOGIN` is 0 and `RECEIVER_POST_CLIP` is 10.
	 * The 44 constants need codes 0 to 43, which fit in a byte.
	 */
	public byte getValue() {
		return (byte) ordinal();
	}

	/**
	 * Linear scan comparing each constant's code. It returns null for a byte with no constant,
	 * such as 44 or any negative value. Deprecated placeholders are still returned.
	 */
	public static MessageType get(byte value) {
		for (MessageType messageType : MessageType.values()) {
			if (value == messageType.getValue()) {
				return messageType;
			}
		}
		return null;
	}

	/**
	 * `newInstance` wraps a constructor's own exception in `InvocationTargetException`. It throws
	 * `IllegalAccessException` if the no-argument constructor is not accessible here.
	 */
	public Message createMessage() throws IllegalArgumentException,
			InvocationTargetException, NoSuchMethodException,
			SecurityException, InstantiationException, IllegalAccessException {
		return messageClass.getDeclaredConstructor().newInstance();
	}

}
