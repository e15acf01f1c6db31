/*
 * Gives a stored model a nullable numeric id that can be read and set.
 */
package com.dravalia.models;

public interface Model {

	Long getId();
	void setId(Long id);

}
