/*
 * Flattens a tree into list rows, showing a node only when all its ancestors are in the expanded
 * set; the root itself is never a row. getCount and findItemIndex count visible rows recursively,
 * and getItem turns a row into the node's preorder index, fetching the node with rootNode.getTree
 * and caching it by that index. Row clicks toggle expansion, and selectNode expands a node's
 * ancestors and scrolls to its row. Subclasses supply getView.
 */
package org.geometerplus.android.fbreader;

import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.syvorio.wowreader.R;

import java.util.HashSet;
import java.util.Iterator;

import org.geometerplus.zlibrary.core.tree.TreeNode;

public abstract class TreeAdapter extends BaseAdapter
	implements View.OnCreateContextMenuListener, AdapterView.OnItemClickListener {
	
	private final HashSet expandedNodes = new HashSet();
	private final ListView listView;
	private TreeNode rootNode;
	/**
	 * Indexed by preorder index minus one, since the root is never shown. Entries survive expand
	 * and collapse because findItemIndex's result does not depend on expansion; they are dropped
	 * only by setRootNode and resetNodeCache.
	 */
	private TreeNode[] nodeCache;

	protected TreeAdapter(ListView listView, TreeNode rootTreeNode) {
		this.listView = listView;
		this.rootNode = rootTreeNode;
		this.nodeCache = new TreeNode[rootTreeNode.getSize() - 1];
		this.expandedNodes.add(rootTreeNode);
		
		listView.setAdapter(this);
		listView.setOnItemClickListener(this);
		listView.setOnCreateContextMenuListener(this);
	}
	
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final TreeNode node = getItem(position);
		toggleNode(node);
	}

	protected final void setIconForNode(ImageView result, TreeNode node) {
		if (node.hasChildren()) {
			if (isExpanded(node)) {
				result.setImageResource(R.drawable.ic_list_group_open);
			} else {
				result.setImageResource(R.drawable.ic_list_group_closed);
			}
		} else {
			result.setImageResource(R.drawable.ic_list_group_empty);
		}
		// Indents 25 pixels per level beyond level 1, so level-1 nodes sit flush left; right
		// padding is forced to 0.
		result.setPadding((node.level - 1) * 25, result.getPaddingTop(), 0,
				result.getPaddingBottom());
	}

	protected boolean toggleNode(TreeNode node) {
		if (!node.hasChildren()) {
			return false;
		}
		toggleExpanded(node);
		return true;
	}

    /**
     * Adds the node and its ancestors, stopping at the first one already expanded.
     */
    protected final void expandAncestors(TreeNode node) {
        if (node != null) {
            TreeNode parent = node;
            while (!expandedNodes.contains(parent)) {
                expandedNodes.add(parent);
                parent = parent != null ? parent.parent : null;
                if (parent == null) {
                    break;
                }
            }
        } 
	}

	public final boolean areAllItemsEnabled() {
		return true;
	}

	public final TreeNode getItem(int position) {
		// Example: if root's children are A, expanded with two leaf children, and B, then A spans
		// rows 0 to 2. If A's getSize is 3, row 3 is B at index 4, read from nodeCache[3] or
		// getTree(4).
		int index = findItemIndex(position + 1, rootNode) - 1;
		TreeNode result = nodeCache[index];
		if (result == null) {
			result = rootNode.getTree(index + 1);
			nodeCache[index] = result;
		}
		return result;
	}

    /**
     * Maps a visible offset under node (0 is the node itself) to an offset counted in getSize
     * units. Each child passed over subtracts its visible rows from the offset and adds its
     * getSize to the result. An offset past the visible rows throws.
     */
    private final int findItemIndex(int index, TreeNode node) {
    	Iterator j;
        if (index == 0) {
            return 0;
        }
		int realIndex = 1;
		int currentItem = index - 1;
		for (j = node.subtrees().iterator(); j.hasNext();) {
			TreeNode child = (TreeNode) j.next();
			final int size = countVisibleItems(child);
			if (size > currentItem) {
				return realIndex + findItemIndex(currentItem, child);
			}
			currentItem -= size;
			realIndex += child.getSize();
		}

		throw new RuntimeException("That's impossible!!!");
	}

	/**
	 * A collapsed node counts as one row whatever lies below it; an expanded node adds the rows of
	 * each child.
	 */
	private int countVisibleItems(TreeNode node) {

		if (!isExpanded(node)) {
			return 1;
		}
		
		int result = 1;
		for (Iterator j = node.subtrees().iterator(); j.hasNext();) {
			TreeNode child = (TreeNode) j.next();

			result += countVisibleItems(child);
		}
		return result;
	}

	public final int getCount() {
		return countVisibleItems(rootNode) - 1;
	}

	public final long getItemId(int position) {

		// The id is the preorder index, so a node keeps the same id when other nodes expand or
		// collapse.
		return findItemIndex(position + 1, rootNode);
	}

	public abstract View getView(int position, View convertView,
			ViewGroup parent);

	protected void setRootNode(TreeNode rootNode) {
		this.rootNode = rootNode;
		this.nodeCache = new TreeNode[rootNode.getSize() - 1];
		this.expandedNodes.clear();
		this.expandedNodes.add(rootNode);
		notifyDataSetChanged();
	}

	public final void toggleExpanded(TreeNode node) {
		if (!node.hasChildren()) {
			return;
		}
		if (isExpanded(node)) {
			expandedNodes.remove(node);
		} else {
			expandedNodes.add(node);
		}
		notifyDataSetChanged();
	}

	public final boolean isEnabled(int position) {
		return true;
	}
	
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    }

	public final boolean isExpanded(TreeNode node) {
		return expandedNodes.contains(node);
	}

	public final void selectNode(TreeNode node) {
		if (node != null) {
			expandAncestors(node.parent);
			TreeNode nd;
			int listViewItem = 0;

			// Level by level, this adds the visible rows of earlier siblings plus one for the
			// ancestor itself, giving a 1-based row. A first child at level 1 gives 1, so row 0 is
			// selected; the root gives 0, so the selection is left unchanged.
			for (nd = node; nd.parent != null; nd = nd.parent) {
				for (Iterator j = nd.parent.subtrees().iterator(); j.hasNext();) {
					TreeNode sibling = (TreeNode) j.next();
					if (sibling == nd) {
						break;
					}
					listViewItem += countVisibleItems(sibling);
				}
				++listViewItem;
			}
			if (listViewItem > 0) {
				Log.v("ZLTreeAdapter", "setSelection[" + (listViewItem - 1)
						+ "]");
				listView.setSelection(listViewItem - 1);
			}
		}
	}
	
	public void resetNodeCache() {
		this.nodeCache = new TreeNode[rootNode.getSize() - 1];
		notifyDataSetChanged();
	}
}
