package evnedor.core.enums;

public enum GrupoTipo {
	MENSAGENS(1),
	EVENTOS(2);

	private final int value;

	GrupoTipo(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Returns null when no group type has that value.
	 */
	public static GrupoTipo get(int value) {
		for (GrupoTipo tipo : values()) {
			if (tipo.value == value) {
				return tipo;
			}
		}
		return null;
	}
}
