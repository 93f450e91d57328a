/*
 * Group of a sent clip, built by DatabaseHandler from the clip_enviado table.
 */
package evnedor.android.data;

public class ClipEnviado {
	private final long grupo;

	ClipEnviado(long grupo) {
		this.grupo = grupo;
	}

	public long getGrupo() {
		return grupo;
	}
}
