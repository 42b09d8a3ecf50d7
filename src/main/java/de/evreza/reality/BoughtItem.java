/*
 * A bought content pack's id and the rule set it was written for, read-only, matching the id and
 * rules properties the test server sends.
 */
package de.evreza.reality;

import de.evreza.core.RoleplayingSystem;

/**
 * A content pack bought by an account
 */
public class BoughtItem {

	private String id;
	private RoleplayingSystem rules;

	//-------------------------------------------------------------------
	public String getId() {
		return id;
	}

	//-------------------------------------------------------------------
	public RoleplayingSystem getRules() {
		return rules;
	}

}
