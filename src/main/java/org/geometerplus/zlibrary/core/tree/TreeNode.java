/*
 * Each node keeps its parent, its depth and the count of nodes in its subtree. A new node links
 * itself to its parent and adds one to every ancestor's count. getTree uses these counts to reach
 * the i-th pre-order node by skipping whole subtrees.
 */
package org.geometerplus.zlibrary.core.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A node of an ordered tree. Iterating a node visits it and then its whole subtree in
 * pre-order; getTree(i) is the i-th node of that order (0 = this node).
 */
public abstract class TreeNode implements Iterable {
	public final TreeNode parent;
	public final int level;
	private ArrayList subtrees;
	private int size = 1;

	protected TreeNode(TreeNode parent) {
		this.parent = parent;
		if (parent != null) {
			level = parent.level + 1;
			if (parent.subtrees == null) {
				parent.subtrees = new ArrayList();
			}
			parent.subtrees.add(this);
			for (TreeNode p = parent; p != null; p = p.parent) {
				++p.size;
			}
		} else {
			level = 0;
		}
	}

	public final int getSize() {
		return size;
	}

	public final boolean hasChildren() {
		return subtrees != null && !subtrees.isEmpty();
	}

	public final List subtrees() {
		return subtrees == null ? Collections.emptyList() : Collections.unmodifiableList(subtrees);
	}

	public final TreeNode getTree(int index) {
		if (index < 0 || index >= size) {
			return null;
		}
		if (index == 0) {
			return this;
		}
		// Example: children of sizes 3 and 2, index 5: the decrement gives 4, the first child is
		// skipped (4-3=1), and the result is node 1 of the second child.
		--index;
		for (int i = 0; i < subtrees.size(); ++i) {
			final TreeNode child = (TreeNode)subtrees.get(i);
			if (index < child.size) {
				return child.getTree(index);
			}
			index -= child.size;
		}
		return null;
	}

	public final Iterator iterator() {
		final ArrayList all = new ArrayList(size);
		// The list is built in full before iteration starts, so nodes added later are not visited.
		collect(all);
		return all.iterator();
	}

	private void collect(List all) {
		all.add(this);
		if (subtrees != null) {
			for (int i = 0; i < subtrees.size(); ++i) {
				((TreeNode)subtrees.get(i)).collect(all);
			}
		}
	}
}
