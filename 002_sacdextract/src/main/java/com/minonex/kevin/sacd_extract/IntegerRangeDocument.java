package com.minonex.kevin.sacd_extract;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Takes an insertion only when the field then holds a whole number within [min, max]; removals always go through.
 */
@SuppressWarnings("serial")
public class IntegerRangeDocument extends PlainDocument {

	private final int min;
	private final int max;

	public IntegerRangeDocument(int min, int max) {
		this.min = min;
		this.max = max;
	}

	@Override
	public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException {
		if (text == null) {
			return;
		}
		String result = new StringBuilder(getText(0, getLength())).insert(offset, text).toString();
		if (!result.matches("-?\\d{1,18}")) {
			return;
		}
		long value = Long.parseLong(result);
		if (value >= min && value <= max) {
			super.insertString(offset, text, attributes);
		}
	}
}
