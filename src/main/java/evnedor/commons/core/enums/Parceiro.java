/*
 * An enum with a single constant, NENHUM.
 */
package evnedor.commons.core.enums;

public enum Parceiro {
	NENHUM
}
