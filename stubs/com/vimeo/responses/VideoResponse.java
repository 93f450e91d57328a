/*
 * Stand-in for the video host client's video description (the client is not served): its
 * transcoding state and whether it can be played.
 */
package com.vimeo.responses;

import com.vimeo.enums.TranscodeStatus;

public class VideoResponse {

	private final Transcode transcode;
	private final boolean playable;

	public VideoResponse(TranscodeStatus status, boolean playable) {
		this.transcode = new Transcode(status);
		this.playable = playable;
	}

	public Transcode getTranscode() {
		return transcode;
	}

	public boolean isPlayable() {
		return playable;
	}

	public static class Transcode {

		private final TranscodeStatus status;

		Transcode(TranscodeStatus status) {
			this.status = status;
		}

		public TranscodeStatus getStatus() {
			return status;
		}
	}
}
