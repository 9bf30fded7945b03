/*
 * An abstract view group for lists that rebuild their children on refresh and report a settled
 * selection through selectionChanged; subclasses supply both.
 */
package com.syvorio.paging;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * Base of list containers whose refresh (RefreshTask) and selection report (ResetSelectionTask)
 * are posted to run later. selectionPending is set while a selection report waits to run.
 */
public abstract class ListBase extends ViewGroup {
	boolean selectionPending;

	public ListBase(Context context) {
		super(context);
	}

	public ListBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Rebuilds the list's children from its data. */
	public abstract void refresh();

	/** Reports the settled selection. */
	protected abstract void selectionChanged();
}
