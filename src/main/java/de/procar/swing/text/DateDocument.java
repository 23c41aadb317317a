package de.procar.swing.text;

import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;

/**
 * A text document for a date, dd.MM.yyyy with a four-digit year, else dd.MM.yy. Its formatter
 * is kept as the document property DateTimeFormatter.class; it resolves strictly, so a day that
 * does not exist, such as 31.02., does not parse.
 */
public class DateDocument extends StringDocument
{
	public DateDocument(boolean fourDigitYear)
	{
		super(fourDigitYear ? 10 : 8);
		putProperty(DateTimeFormatter.class,DateTimeFormatter.ofPattern(fourDigitYear ? "dd.MM.uuuu" : "dd.MM.uu").withResolverStyle(ResolverStyle.STRICT));
	}
}
