package com.lorvafen.airmobility.client.utils;

public class XMLUtils
{
	public static String formatXmlString(String input)
	{
		if(StringUtils.isEmpty(input))
			return input;
		
		String formatted = input;
		// '&' must be escaped first, or the '&' inside the entities added below would be escaped
		// again.
		formatted = StringUtils.strReplace(formatted, "&", "&amp;");
		formatted = StringUtils.strReplace(formatted, "\"", "&quot;");
		formatted = StringUtils.strReplace(formatted, "'", "&apos;");
		formatted = StringUtils.strReplace(formatted, "<", "&lt;");
		formatted = StringUtils.strReplace(formatted, ">", "&gt;");
		formatted = StringUtils.strReplace(formatted, "\r", "&#xd;");
		formatted = StringUtils.strReplace(formatted, "\n", "&#xa;");
		
		return formatted;
	}

	/**
	 * This method decodes only the numeric character references; a reference that
	 * cannot be parsed is replaced by useForDefault.
	 */
	public static String decodeNumCharRef(String str, char useForDefault)
	{
		StringBuffer builder = new StringBuffer();
		
		for(int pos = 0; pos < str.length(); pos++)
		{
			int refStart = str.indexOf("&#", pos);
			
			if(refStart == -1)
			{
				builder.append(str.substring(pos));
				break;
			}
			
			builder.append(str.substring(pos, refStart));
			// pos lands on the ';', and the loop increment resumes scanning just after it.
			pos = str.indexOf(";", refStart);
			
			if(pos == -1)
			{
				builder.append(str.substring(refStart));
				break;
			}
			
			String refValue = str.substring(refStart + 2, pos);
			int charValue = 0;
			
			try
			{
				// In XML and HTML numeric character references, '&#' represents a base ten
				// number and '&#x' represents a base 16 number.
				int radix = 10;
				
				if(refValue.charAt(0) == 'x' || refValue.charAt(0) == 'X')
				{
					radix = 16;
					refValue = refValue.substring(1);
				}
				
				// The decoded value is cast to char, so only its low 16 bits are kept.
				charValue = Integer.parseInt(refValue, radix);
				builder.append((char)charValue);
			}
			catch(NumberFormatException e)
			{
				builder.append(useForDefault);
			}
		}
		
		return builder.toString();
	}

	public static String unformatXmlString(String input)
	{
		String unformatted = input;
		unformatted = StringUtils.strReplace(unformatted, "&quot;", "\"");
		unformatted = StringUtils.strReplace(unformatted, "&apos;", "'");
		unformatted = StringUtils.strReplace(unformatted, "&lt;", "<");
		unformatted = StringUtils.strReplace(unformatted, "&gt;", ">");
		// Numeric references are decoded before "&amp;" is restored, so "&amp;#65;" ends as the
		// literal text "&#65;" rather than "A".
		unformatted = decodeNumCharRef(unformatted, 'x');
		// "&amp;" goes last so "&amp;lt;" yields "&lt;" rather than "<".
		unformatted = StringUtils.strReplace(unformatted, "&amp;", "&");
		return unformatted;
	}
}
