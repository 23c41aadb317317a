package de.procar.swing;

import de.procar.swing.text.StringDocument;
import de.procar.util.NormalizedDate;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

import javax.swing.JTextField;

/**
 * A text field whose text stands for a value: an Integer, a String, or, on a DateDocument, a
 * NormalizedDate. An empty text or one that does not parse gives null.
 */
public class FormattedTextField extends JTextField
{
	private final Class<?>	valueClass;

	public FormattedTextField(Class<?> valueClass)
	{
		this.valueClass = valueClass;
	}

	public FormattedTextField(StringDocument document)
	{
		super(document,null,0);
		valueClass = String.class;
	}

	public Object getValue()
	{
		String	text = getText();
		if (text.length() <= 0) return null;
		
		DateTimeFormatter	format = (DateTimeFormatter)getDocument().getProperty(DateTimeFormatter.class);
		try
		{
			if (format != null) return NormalizedDate.getInstance(Date.from(LocalDate.parse(text.trim(),format).atStartOfDay(ZoneId.systemDefault()).toInstant()));
			if (valueClass == Integer.class) return Integer.valueOf(text.trim());
		}
		catch(DateTimeParseException | NumberFormatException e)
		{
			return null;
		}
		return text;
	}

	/**
	 * Shows the value so that getValue gives it back; null empties the field.
	 */
	public void setValue(Object value)
	{
		DateTimeFormatter	format = (DateTimeFormatter)getDocument().getProperty(DateTimeFormatter.class);
		if (format != null && value instanceof NormalizedDate) setText(format.format(LocalDate.ofInstant(((NormalizedDate)value).getDate().toInstant(),ZoneId.systemDefault())));
		else setText(value != null ? value.toString() : "");
	}
}
