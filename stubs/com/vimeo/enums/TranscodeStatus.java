/*
 * Stand-in for the video host client's transcoding states (the client is not served).
 */
package com.vimeo.enums;

public enum TranscodeStatus {
	COMPLETE, ERROR, IN_PROGRESS
}
