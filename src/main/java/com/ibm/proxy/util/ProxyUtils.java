package com.ibm.proxy.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProxyUtils
{

	/**
	 * Returns the first match of regex in text, or null when there is none.
	 */
	public static String findMatch(String regex, String text)
	{
		Matcher matcher = Pattern.compile(regex).matcher(text);
		return matcher.find() ? matcher.group() : null;
	}

	/**
	 * Returns the text after start up to the next end.
	 */
	public static String between(String text, String start, String end)
	{
		// If start is absent, indexOf gives -1 and from becomes start.length() - 1. If end is
		// absent after from, substring throws.
		int from = text.indexOf(start) + start.length();
		return text.substring(from, text.indexOf(end, from));
	}
}
