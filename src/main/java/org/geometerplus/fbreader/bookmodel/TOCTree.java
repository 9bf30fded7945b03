/*
 * Builds the contents tree by passing the parent to the TreeNode constructor. BookModel creates
 * one root per model and hangs every entry under it. Callers of getReference must allow for null
 * at the root.
 */
package org.geometerplus.fbreader.bookmodel;

import org.geometerplus.zlibrary.core.tree.TreeNode;

/**
 * A table-of-contents entry: its title and the paragraph where it starts (for a chapter book,
 * the chapter number). The root has no text and no reference.
 */
public final class TOCTree extends TreeNode {
	public static final class Reference {
		public final int ParagraphIndex;

		Reference(int paragraphIndex) {
			ParagraphIndex = paragraphIndex;
		}
	}

	private final String text;
	/**
	 * Set only by the entry constructor and left null for the root.
	 */
	private Reference reference;

	public TOCTree() {
		super(null);
		text = null;
	}

	public TOCTree(TOCTree parent, String text, int paragraphIndex) {
		super(parent);
		this.text = text;
		reference = new Reference(paragraphIndex);
	}

	public String getText() {
		return text;
	}

	public Reference getReference() {
		return reference;
	}
}
