/*
 * A role-and-name pair whose equality and hash code use the role alone.
 */
package app.ui.panels;

import app.engine.EngineRole;

/**
 * An analyser of an analysis game as the analysis page lists it: its role (which also gives its
 * colour) and its engine's name.
 */
public class EngineInfo
{
	private final EngineRole role;
	private final String name;

	public EngineInfo(EngineRole role, String name) {
		this.role = role;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public EngineRole getColor() {
		return role;
	}

	@Override
	public boolean equals(Object other) {
		// The name is ignored: two entries with the same role and different names are equal, so a
		// selection matched by role works whatever name is shown.
		return other instanceof EngineInfo && ((EngineInfo) other).role == role;
	}

	@Override
	public int hashCode() {
		return role.hashCode();
	}
}
