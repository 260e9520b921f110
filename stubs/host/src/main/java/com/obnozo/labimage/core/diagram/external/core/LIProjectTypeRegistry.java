/*
 * Stand-in for the host application's project types, by name.
 */
package com.obnozo.labimage.core.diagram.external.core;

import java.util.Map;

public class LIProjectTypeRegistry {

	private static final LIProjectTypeRegistry instance = new LIProjectTypeRegistry();

	private final Map<String, LIProjectType> types = Map.of("1D", new LIProjectType("1D gel analysis"), //$NON-NLS-1$ //$NON-NLS-2$
			"Dot", new LIProjectType("Dot blot analysis"), "Colony", new LIProjectType("Colony counting")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	public static LIProjectTypeRegistry getInstance() {
		return instance;
	}

	/** @return the project type of that name, null when there is none */
	public LIProjectType getTypeByName(String name) {
		return name == null ? null : types.get(name);
	}
}
