/*
 * An immutable holder of one tag name, fixed at construction.
 */
package org.geometerplus.library;

public final class Tag {
	public final String name;

	public Tag(String name) {
		this.name = name;
	}
}
