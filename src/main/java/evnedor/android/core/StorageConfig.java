package evnedor.android.core;

import evnedor.core.net.Message;
import evnedor.core.net.MessageTag;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The storages the server offers (REQUEST_AVAILABLE_STORAGES_RESPONSE): each one's id and base URL,
 * the file storage, the video host (flag 1) and how long a video may take to transcode.
 */
public class StorageConfig {
	private final Map<Long, String> rootFolders = new HashMap<>();
	private Long fileStorage;
	private Long videoStorage;
	private final int maxTranscodeMinutes;

	public StorageConfig(Message message) {
		List<Long> ids = message.getLongList(MessageTag.TAG_STORAGES_ID);
		List<String> folders = message.getStringList(MessageTag.TAG_STORAGES_ROOT_FOLDER);
		List<Long> flags = message.getLongList(MessageTag.TAG_STORAGES_FLAGS);
		for (int i = 0; (i < ids.size()) && (i < folders.size()); i++) {
			Long id = ids.get(i);
			rootFolders.put(id, folders.get(i));
			if ((i < flags.size()) && ((flags.get(i) & 1) != 0)) {
				if (videoStorage == null) {
					videoStorage = id;
				}
			} else if (fileStorage == null) {
				fileStorage = id;
			}
		}
		maxTranscodeMinutes = message.getInt(MessageTag.TAG_MAX_TRANSCODE_MINUTES);
	}

	public int getMaxTranscodeMinutes() {
		return maxTranscodeMinutes;
	}

	Long getFileStorage() {
		return fileStorage;
	}

	Long getVideoStorage() {
		return videoStorage;
	}

	String getRootFolder(long storage) {
		return rootFolders.get(storage);
	}
}
