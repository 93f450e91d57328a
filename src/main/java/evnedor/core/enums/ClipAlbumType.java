/*
 * The two album kinds: images or videos.
 */
package evnedor.core.enums;

public enum ClipAlbumType {
	IMAGEM, VIDEO
}
