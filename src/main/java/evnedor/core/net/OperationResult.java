/*
 * One-byte result codes carried in a message's TAG_RESULT value, with a lookup from a code back to
 * its constant.
 */
package evnedor.core.net;

public enum OperationResult {
	SUCCESS((byte) 0),
	ERROR((byte) 1);

	private final byte value;

	OperationResult(byte value) {
		this.value = value;
	}

	public byte getValue() {
		return value;
	}

	/**
	 * Returns null when no result has that code.
	 */
	public static OperationResult get(byte value) {
		for (OperationResult result : values()) {
			if (result.value == value) {
				return result;
			}
		}
		return null;
	}
}
