package de.procar.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * One calendar day in the local time zone, without a time of day.
 */
public class NormalizedDate
{
	private static final DateTimeFormatter	FORMAT	= DateTimeFormatter.ofPattern("dd.MM.yyyy");

	private final LocalDate	day;

	private NormalizedDate(LocalDate day)
	{
		this.day = day;
	}

	/**
	 * Cuts the time of day off the given date.
	 */
	public static NormalizedDate getInstance(Date date)
	{
		return new NormalizedDate(LocalDate.ofInstant(Instant.ofEpochMilli(date.getTime()),ZoneId.systemDefault()));
	}

	/**
	 * The start of the day in the local time zone.
	 */
	public Date getDate()
	{
		return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	public String toString()
	{
		return day.format(FORMAT);
	}
}
