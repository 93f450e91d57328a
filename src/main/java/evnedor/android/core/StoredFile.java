/*
 * Records where an uploaded file lives: its storage id, the id the storage gave it, its content
 * hash and, for videos, the video id. DatabaseHandler keeps these records keyed by hash. Only the
 * hash can change after construction.
 */
package evnedor.android.core;

public class StoredFile {
	private final long storage;
	private final String gdocId;
	private String hash;
	private final String vimeoPrivateId;

	public StoredFile(long storage, String gdocId, String hash, String vimeoPrivateId) {
		this.storage = storage;
		this.gdocId = gdocId;
		this.hash = hash;
		this.vimeoPrivateId = vimeoPrivateId;
	}

	public long getStorage() {
		return storage;
	}

	public String getGDocId() {
		return gdocId;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getVimeoPrivateId() {
		return vimeoPrivateId;
	}
}
