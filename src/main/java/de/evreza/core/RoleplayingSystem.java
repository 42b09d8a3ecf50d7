/*
 * Names the rule sets a content pack can be written for.
 */
package de.evreza.core;

/**
 * The rules a content pack is written for
 */
public enum RoleplayingSystem {

	FANTASY,
	SCIFI

}
