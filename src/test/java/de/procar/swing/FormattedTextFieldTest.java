/*
 * Checks the field with its documents: a length limit that refuses over-long text, text that
 * parses to no value giving null, and a day that keeps its value going into the field and back,
 * with two- and four-digit years.
 */
package de.procar.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.procar.swing.text.DateDocument;
import de.procar.swing.text.StringDocument;
import de.procar.util.NormalizedDate;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.Test;

class FormattedTextFieldTest
{
	@Test
	void stringDocumentRefusesTextOverItsLength() throws Exception
	{
		FormattedTextField	field = new FormattedTextField(new StringDocument(5));
		field.setText("abcde");
		// Five characters already fill the limit, so this insert is dropped without an exception.
		field.getDocument().insertString(5,"f",null);
		assertEquals("abcde",field.getValue());
		// setText removes the old text and then inserts six characters; that insert is refused,
		// the field stays empty, and empty text gives null.
		field.setText("abcdef");
		assertNull(field.getValue());
	}

	@Test
	void textThatIsNoValueGivesNull()
	{
		FormattedTextField	number = new FormattedTextField(Integer.class);
		number.setText("12a");
		assertNull(number.getValue());
		number.setText("");
		assertNull(number.getValue());

		FormattedTextField	date = new FormattedTextField(new DateDocument(true));
		// Strict resolving rejects the nonexistent day, the pattern needs a two-digit day and
		// month, and a two-digit year does not fit the four-digit pattern.
		for (String text : new String[] {"31.02.2026","1.3.2026","01.03.26"})
		{
			date.setText(text);
			assertNull(date.getValue(),text);
		}
	}

	@Test
	void dateKeepsItsDayThroughTheField()
	{
		Date	time = Date.from(LocalDateTime.of(2026,3,1,13,45).atZone(ZoneId.systemDefault()).toInstant());
		NormalizedDate	day = NormalizedDate.getInstance(time);
		assertEquals("01.03.2026",day.toString());
		assertEquals(Date.from(LocalDateTime.of(2026,3,1,0,0).atZone(ZoneId.systemDefault()).toInstant()),day.getDate());

		FormattedTextField	field = new FormattedTextField(new DateDocument(true));
		field.setValue(day);
		assertEquals("01.03.2026",field.getText());
		assertEquals("01.03.2026",field.getValue().toString());

		FormattedTextField	shortField = new FormattedTextField(new DateDocument(false));
		shortField.setValue(day);
		assertEquals("01.03.26",shortField.getText());
		assertEquals("01.03.2026",shortField.getValue().toString());
	}
}
