package olow.speedtest;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A regular expression that splits a whole text into its groups.
 */
public class PatternSplitter implements Serializable
{
	private final Pattern pattern;

	public PatternSplitter(String regex)
	{
		pattern = Pattern.compile(regex);
	}

	/**
	 * The groups of a text that matches as a whole, or null when it doesn't (or is null).
	 */
	public String[] match(String text)
	{
		if (text == null)
		{
			return null;
		}
		Matcher matcher = pattern.matcher(text);
		if (!matcher.matches())
		{
			return null;
		}
		String[] groups = new String[matcher.groupCount()];
		for (int i = 0; i < groups.length; i++)
		{
			groups[i] = matcher.group(i + 1);
		}
		return groups;
	}
}
