/*
 * Immutable student row from the aluno table: id, name, card number and photo id. The photo id
 * names the cached .jpg, and values above 0 are listed as photos.
 */
package evnedor.android.data;

public class Aluno {
	private final long id;
	private final String nome;
	private final String carteirinha;
	private final long foto;

	public Aluno(long id, String nome, String carteirinha, long foto) {
		this.id = id;
		this.nome = nome;
		this.carteirinha = carteirinha;
		this.foto = foto;
	}

	public long getId() {
		return id;
	}

	public String getNome() {
		return nome;
	}

	public String getCarteirinha() {
		return carteirinha;
	}

	public long getFoto() {
		return foto;
	}
}
