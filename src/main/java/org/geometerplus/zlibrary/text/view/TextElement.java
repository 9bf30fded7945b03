package org.geometerplus.zlibrary.text.view;

/** An element of a laid-out paragraph. */
public abstract class TextElement {
}
