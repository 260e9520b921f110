/*
 * Stand-in for the host application's project type.
 */
package com.obnozo.labimage.core.diagram.external.core;

public class LIProjectType {

	private final String projectString;

	LIProjectType(String projectString) {
		this.projectString = projectString;
	}

	/** @return the project type's text */
	public String getProjectString() {
		return projectString;
	}
}
