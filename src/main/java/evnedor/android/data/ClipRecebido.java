/*
 * Group and group type of a received clip, built by DatabaseHandler from the clip_recebido table.
 * The package-private constructor keeps creation inside the data package.
 */
package evnedor.android.data;

import evnedor.core.enums.GrupoTipo;

public class ClipRecebido {
	private final long grupo;
	private final GrupoTipo grupoTipo;

	ClipRecebido(long grupo, GrupoTipo grupoTipo) {
		this.grupo = grupo;
		this.grupoTipo = grupoTipo;
	}

	public long getGrupo() {
		return grupo;
	}

	public GrupoTipo getGrupoTipo() {
		return grupoTipo;
	}
}
