/*
 * A holder of one country's data with final fields. The three lengths bound the trimmed text
 * length and the digit count that PhoneEditText.isValid accepts.
 */
package evnedor.android.utils;

public class Country {

	private final String nome;
	private final String codigo;
	private final String iso;
	/**
	 * The array is stored and returned as given, not copied.
	 */
	private final byte[] bandeira;
	/**
	 * Inclusive bounds on the trimmed length of the typed text.
	 */
	private final int minFormattedLength;
	private final int maxFormattedLength;
	/**
	 * Upper bound on the number of digits in the typed text.
	 */
	private final int maxLength;

	public Country(String nome, String codigo, String iso, byte[] bandeira, int minFormattedLength, int maxFormattedLength, int maxLength) {
		this.nome = nome;
		this.codigo = codigo;
		this.iso = iso;
		this.bandeira = bandeira;
		this.minFormattedLength = minFormattedLength;
		this.maxFormattedLength = maxFormattedLength;
		this.maxLength = maxLength;
	}

	public String getNome() {
		return nome;
	}

	public String getCodigo() {
		return codigo;
	}

	public String getIso() {
		return iso;
	}

	public byte[] getBandeira() {
		return bandeira;
	}

	public int getMinFormattedLength() {
		return minFormattedLength;
	}

	public int getMaxFormattedLength() {
		return maxFormattedLength;
	}

	public int getMaxLength() {
		return maxLength;
	}
}
