package edu.pribelia.proteus.util;

import java.util.Locale;

/**
 * C-style formatting.
 */
public class Format
{
	/**
	 * Formats args as C's sprintf does (a '.' as decimal point, whatever the locale) and returns
	 * the text.
	 */
	public static String printf(String format, Object... args)
	{
		return String.format(Locale.ROOT, format, args);
	}
}
