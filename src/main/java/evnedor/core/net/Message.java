/*
 * Keeps a message's values as raw bytes per tag and turns them into one frame on a stream and
 * back. The typed put and add methods encode values big-endian or as UTF-8 into one shared tag
 * map, the getters decode them, write serializes the map, and read rebuilds the subclass that
 * MessageType.createMessage gives for the frame's type byte. Tags come out in ordinal order
 * because the map is an EnumMap.
 */
package evnedor.core.net;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * A frame is the type byte, then for each value its tag (one byte, the ordinal), an int length and
 * the bytes, closed by TAG_END. A list is its tag repeated.
 */
public abstract class Message {

	/**
	 * Each tag maps to its values in the order they were added; a tag present here has at least
	 * one value, since only add creates an entry and it appends at once.
	 */
	private final Map<MessageTag, List<byte[]>> values = new EnumMap<>(MessageTag.class);

	public abstract MessageType getType();

	/**
	 * Replaces rather than appends: a put after two adds leaves one value.
	 */
	private Message put(MessageTag tag, byte[] value) {
		values.remove(tag);
		return add(tag, value);
	}

	private Message add(MessageTag tag, byte[] value) {
		values.computeIfAbsent(tag, t -> new ArrayList<>()).add(value);
		return this;
	}

	private byte[] first(MessageTag tag) {
		List<byte[]> list = values.get(tag);
		// Single-value getters read only the first value of a repeated tag.
		return list == null ? null : list.get(0);
	}

	private List<byte[]> all(MessageTag tag) {
		List<byte[]> list = values.get(tag);
		// An absent tag yields a fresh empty list, so the list getters never return null.
		return list == null ? new ArrayList<>() : list;
	}

	/**
	 * A null value is not stored: the tag ends up absent.
	 */
	public Message putString(MessageTag tag, String value) {
		values.remove(tag);
		return value == null ? this : add(tag, value.getBytes(StandardCharsets.UTF_8));
	}

	public Message putLong(MessageTag tag, long value) {
		// ByteBuffer is big-endian by default, so putLong(tag, 1) stores seven zero bytes then 1,
		// the same order DataOutputStream uses for lengths.
		return put(tag, ByteBuffer.allocate(8).putLong(value).array());
	}

	public Message putInt(MessageTag tag, int value) {
		return put(tag, ByteBuffer.allocate(4).putInt(value).array());
	}

	public Message putBoolean(MessageTag tag, boolean value) {
		return put(tag, new byte[] { (byte) (value ? 1 : 0) });
	}

	public Message putResult(OperationResult result) {
		return put(MessageTag.TAG_RESULT, new byte[] { result.getValue() });
	}

	public Message addString(MessageTag tag, String value) {
		return add(tag, value.getBytes(StandardCharsets.UTF_8));
	}

	public Message addLong(MessageTag tag, long value) {
		return add(tag, ByteBuffer.allocate(8).putLong(value).array());
	}

	public boolean has(MessageTag tag) {
		return values.containsKey(tag);
	}

	public String getString(MessageTag tag) {
		byte[] value = first(tag);
		return value == null ? null : new String(value, StandardCharsets.UTF_8);
	}

	public long getLong(MessageTag tag) {
		byte[] value = first(tag);
		// An absent tag reads as 0, the same as a stored 0; has tells the two apart.
		return value == null ? 0 : ByteBuffer.wrap(value).getLong();
	}

	public int getInt(MessageTag tag) {
		byte[] value = first(tag);
		return value == null ? 0 : ByteBuffer.wrap(value).getInt();
	}

	public boolean getBoolean(MessageTag tag) {
		byte[] value = first(tag);
		// Any non-zero first byte reads as true.
		return value != null && value[0] != 0;
	}

	public OperationResult getResult() {
		byte[] value = first(MessageTag.TAG_RESULT);
		// Null both when the tag is absent and when its code matches no OperationResult.
		return value == null ? null : OperationResult.get(value[0]);
	}

	public List<String> getStringList(MessageTag tag) {
		List<String> list = new ArrayList<>();
		for (byte[] value : all(tag)) {
			list.add(new String(value, StandardCharsets.UTF_8));
		}
		return list;
	}

	public List<Long> getLongList(MessageTag tag) {
		List<Long> list = new ArrayList<>();
		for (byte[] value : all(tag)) {
			list.add(ByteBuffer.wrap(value).getLong());
		}
		return list;
	}

	/**
	 * Writes the whole frame in one call, then flushes.
	 */
	public void write(OutputStream out) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeByte(getType().getValue());
		for (Map.Entry<MessageTag, List<byte[]>> entry : values.entrySet()) {
			for (byte[] value : entry.getValue()) {
				// For example putInt(tag, 1) goes out as the tag ordinal, 00 00 00 04 for the
				// length, then 00 00 00 01.
				data.writeByte(entry.getKey().ordinal());
				data.writeInt(value.length);
				data.write(value);
			}
		}
		data.writeByte(MessageTag.TAG_END.ordinal());
		// The frame is built in memory first, so the stream gets it in a single write.
		out.write(bytes.toByteArray());
		out.flush();
	}

	/**
	 * Blocks until a whole frame has arrived; EOFException at the end of the stream. Values of
	 * unknown tags are skipped.
	 */
	public static Message read(InputStream in) throws IOException {
		// DataInputStream adds no buffering, so it takes from in only this frame's bytes and the
		// next frame stays in place for the next call.
		DataInputStream data = new DataInputStream(in);
		// read returns -1 at end of stream instead of throwing, which tells a stream ending
		// between frames apart; an end inside a frame throws EOFException from the later reads.
		int code = data.read();
		if (code < 0) {
			throw new EOFException();
		}
		MessageType type = MessageType.get((byte) code);
		Message message;
		try {
			// A null type or a failing createMessage surfaces as an IOException naming the code.
			message = type.createMessage();
		} catch (Exception e) {
			throw new IOException("Unknown message type " + code, e);
		}
		int tagCode;
		// Tags are read unsigned, matching the ordinal written as one byte.
		while ((tagCode = data.readUnsignedByte()) != MessageTag.TAG_END.ordinal()) {
			byte[] value = new byte[data.readInt()];
			data.readFully(value);
			// The value bytes are consumed even for an unknown tag, so the stream stays aligned on
			// the next tag.
			MessageTag tag = MessageTag.get(tagCode);
			if (tag != null) {
				// Values go through add, so a repeated tag is rebuilt as a list in arrival order.
				message.add(tag, value);
			}
		}
		return message;
	}
}
