/*
 * Constants naming the kinds of content a clip can carry.
 */
package evnedor.core.enums;

public enum ClipType {
	GDOC_IMAGEM, VIMEO_VIDEO, GDOC_PDF, GDOC_ALBUM
}
