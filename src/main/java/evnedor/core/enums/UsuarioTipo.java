package evnedor.core.enums;

public enum UsuarioTipo {
	APP_CATRACA(1);

	private final int value;

	UsuarioTipo(int value) {
		this.value = value;
	}

	/**
	 * True when this type's bit is set in the user's type flags.
	 */
	public boolean match(int flags) {
		return (flags & value) != 0;
	}
}
