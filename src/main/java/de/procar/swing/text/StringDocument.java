package de.procar.swing.text;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text document that refuses every insert that would make its text longer than maxLength
 * characters.
 */
public class StringDocument extends PlainDocument
{
	private final int	maxLength;

	public StringDocument(int maxLength)
	{
		this.maxLength = maxLength;
	}

	public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException
	{
		if (str != null && getLength() + str.length() > maxLength) return;
		super.insertString(offset,str,attr);
	}
}
