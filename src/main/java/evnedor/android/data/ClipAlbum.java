/*
 * Immutable description of an album clip: type, name, file path, hash and size. Two getters are
 * exposed, for the hash and for the path (as getArquivo).
 */
package evnedor.android.data;

import evnedor.core.enums.ClipAlbumType;

public class ClipAlbum {
	private final ClipAlbumType type;
	private final String name;
	private final String path;
	private final String hash;
	private final long size;

	public ClipAlbum(ClipAlbumType type, String name, String path, String hash, long size) {
		this.type = type;
		this.name = name;
		this.path = path;
		this.hash = hash;
		this.size = size;
	}

	public String getHash() {
		return hash;
	}

	public String getArquivo() {
		return path;
	}
}
