/*
 * A mutable pointer into a text model, made of a paragraph, an element and a character index. It
 * is created from a position (or at the very start when the position is null) or copied from
 * another cursor. Callers step with nextWord and nextParagraph, check isEndOfParagraph and isNull,
 * and read the word under it through getElement, which wraps the paragraph's character array
 * without copying it. ParagraphCursor tells whether a paragraph is the model's last and whether it
 * opens a section.
 */
package org.geometerplus.zlibrary.text.view;

import org.geometerplus.zlibrary.text.model.TextModel;
import org.geometerplus.zlibrary.text.model.TextPosition;

/**
 * A movable position in a text model, walking word by word and paragraph by paragraph.
 */
public final class TextCursor {
	private final TextModel model;
	private int paragraph;
	private int element;
	private int charIndex;

	public TextCursor(TextModel model, TextPosition position) {
		this.model = model;
		if (position != null) {
			paragraph = position.ParagraphIndex;
			element = position.ElementIndex;
			charIndex = position.CharIndex;
		}
	}

	public TextCursor(TextCursor cursor) {
		model = cursor.model;
		paragraph = cursor.paragraph;
		element = cursor.element;
		charIndex = cursor.charIndex;
	}

	/** True when there is no text under the cursor. */
	public boolean isNull() {
		return model == null || paragraph >= model.getParagraphsNumber();
	}

	public boolean isEndOfParagraph() {
		return isNull() || element >= model.getParagraph(paragraph).getElementCount();
	}

	/** Moves to the start of the next paragraph; false at the last one. */
	public boolean nextParagraph() {
		if (isNull() || paragraph + 1 >= model.getParagraphsNumber()) {
			return false;
		}
		++paragraph;
		element = 0;
		charIndex = 0;
		return true;
	}

	public void nextWord() {
		// This can move past the last element; isEndOfParagraph then becomes true, and getElement
		// must not be called.
		++element;
		charIndex = 0;
	}

	public ParagraphCursor getParagraphCursor() {
		return new ParagraphCursor(model, paragraph);
	}

	public TextElement getElement() {
		// Needs a valid paragraph and element; at the end of a paragraph the array lookups throw.
		final TextModel.Paragraph p = model.getParagraph(paragraph);
		return new TextWord(p.data, p.getElementStart(element), p.getElementLength(element));
	}

	public int getParagraphIndex() {
		return paragraph;
	}

	public int getElementIndex() {
		return element;
	}

	public int getCharIndex() {
		return charIndex;
	}

	/** One paragraph of the model, as seen from a cursor. */
	public static final class ParagraphCursor {
		private final TextModel model;
		private final int index;

		ParagraphCursor(TextModel model, int index) {
			this.model = model;
			this.index = index;
		}

		public boolean isLast() {
			return index + 1 >= model.getParagraphsNumber();
		}

		/** True when the paragraph starts a section, so the previous one ended it. */
		public boolean isEndOfSection() {
			return model.getParagraph(index).sectionStart;
		}
	}
}
