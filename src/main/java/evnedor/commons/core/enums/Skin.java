/*
 * An enum with a single constant, so CLIP_ESCOLA has ordinal 0.
 */
package evnedor.commons.core.enums;

public enum Skin {
	CLIP_ESCOLA
}
