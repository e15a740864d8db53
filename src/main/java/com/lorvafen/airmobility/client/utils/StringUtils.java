/*
 * Static string helpers with no instance state: substring replacement, Base64 encoding, character
 * trimming, format checks, marker-based substring and position lookup, splitting, URL parameter
 * building, and lenient parsing of booleans and numbers. The only shared state is the Base64
 * character table, which the static initializer fills once before encodeBase64 reads it. The
 * single-precursor getSubstring and getPosition overloads wrap a non-blank precursor in a
 * one-element array, or pass null when it is blank, and delegate to the array versions. Those walk
 * the precursors in order to find where the wanted text starts. Many methods reuse isEmpty as
 * their null-or-blank test.
 */
package com.lorvafen.airmobility.client.utils;

import java.util.Vector;

public class StringUtils
{
	// This is used by the Base64 encoding algorithm
	private static char[] mca_base64CharMap = new char[64];
	
	static
	{
		int n = 0;

		for( char ch = 'A'; ch <= 'Z'; ch++ )
			mca_base64CharMap[n++] = ch;
		for( char ch = 'a'; ch <= 'z'; ch++ )
			mca_base64CharMap[n++] = ch;
		for( char ch = '0'; ch <= '9'; ch++ )
			mca_base64CharMap[n++] = ch;

		mca_base64CharMap[n++] = '+';
		mca_base64CharMap[n++] = '/';
	}
	
	/**
	 * Replaces every non-overlapping occurrence from left to right, resuming each search just past
	 * the previous match, so replacing "aa" with "b" in "aaa" gives "ba".
	 */
	public static String strReplace(String s, String delim, String newDelim)
	{
		StringBuffer result = new StringBuffer();
		int curPos = 0;
		int pos = s.indexOf(delim);
	
		// Return immediately if there are no occurrences to replace.
		if (pos == -1)
			return s;
		// Copies the text before the first match; each loop pass then copies the text between
		// matches, or the tail once no match remains.
		result.append(s.substring(0, pos));
	
		while (pos >= 0)
		{
			result.append(newDelim);
			curPos = pos + delim.length();
			pos = s.indexOf(delim, curPos);
			if (pos >= 0)
			{
				result.append(s.substring(curPos, pos));
			}
			else
			{
				result.append(s.substring(curPos));
			}
		}
	
		return result.toString();
	}

	public static String encodeBase64(byte[] ary)
	{
		int iLen = ary.length;
		// Number of output chars that carry data; the rest are '=' padding
		int oDataLen = (iLen * 4 + 2) / 3;
		// Rounds the output length up to a whole number of 4-char groups.
		int oLen = (((iLen+2) / 3) * 4);
		char[] out = new char[oLen];
		
		int iIndex = 0;
		int oIndex = 0;
		
		while(iIndex < iLen)
		{
			int byte1 = (int) ary[iIndex++] & 0xff;
			
			int byte2 = 0;
			int byte3 = 0;
			
			// A missing second or third byte stays 0, so the bits it would feed into c2 or c3 are
			// zero.
			if(iIndex < iLen)
				byte2 = (int) ary[iIndex++] & 0xff;
			if(iIndex < iLen)
				byte3 = (int) ary[iIndex++] & 0xff;
			
			// Splits the 24 bits of the group into four 6-bit table indexes.
			int c1 = byte1 >>> 2;
			int c2 = ((byte1 & 0x3) << 4) | (byte2 >>> 4);
			int c3 = ((byte2 & 0xf) << 2) | (byte3 >>> 6);
			int c4 = byte3 & 0x3f;
			
			out[oIndex++] = mca_base64CharMap[c1];
			out[oIndex++] = mca_base64CharMap[c2];
			// Padding is decided by output position: once oIndex reaches oDataLen, the rest of the
			// final group becomes '='.
			out[oIndex] = (oIndex < oDataLen) ? mca_base64CharMap[c3] : '=';
			oIndex++;
			out[oIndex] = (oIndex < oDataLen) ? mca_base64CharMap[c4] : '=';
			oIndex++;
		}
		
		return new String(out);
	}

	public static String trim(String s, char c)
	{
		// For a space or control character, String.trim is used instead, and it strips every
		// character up to ' ' from both ends, not only c.
		if (c <= ' ')
			return s.trim();

		int k = 0;
		int n = s.length();
		char[] chars = s.toCharArray();

		while(k < n && chars[k] == c)
			k++;
		// When the string is all c, k reaches n, this loop stops at once, and the result is "".
		while(k < n && chars[n-1] == c)
			--n;

		// Returns the same instance when nothing was stripped.
		return (k > 0 || n < s.length()) ? s.substring(k, n) : s;
	}
	
	public static boolean isEmpty(String value)
	{
		// Whitespace-only strings count as empty.
		if (value == null)
			return true;
		value = value.trim();
		if (value.length() == 0)
			return true;
		return false;
	}
	
	public static boolean areEqual(String value1, String value2)
	{
		if ((value1 == null) && (value2 == null)) return true;
		if ((value1 != null) && (value2 != null) && value1.equals(value2)) return true;
		return false;
	}
	
	public static boolean areEqual(String[] values1, String[] values2)
	{
		if ((values1 == null) && (values2 == null)) return true;
		// Arrays match only when both are null, or when both have the same length and every pair
		// of elements is equal under the null-safe String check.
		if ((values1 != null) && (values2 != null) && (values1.length == values2.length))
		{
			for(int n = 0; n < values1.length; n++)
			{
				if (!areEqual(values1[n], values2[n]))
					return false;
			}
			
			return true;
		}
		return false;
	}

	// For example, if value = "this is a test\r\n" and substring = "\r\n"
	// then the output will be "this is a test"
	public static String removeTrailingString(String value, String substring)
	{
		// Null or blank input is returned unchanged; otherwise every trailing repeat is removed,
		// so "ab\r\n\r\n" becomes "ab".
		if (isEmpty(value))
			return value;
		
		while(value.endsWith(substring))
		{
			value = value.substring(0, value.length() - substring.length());
		}
		
		return value;
	}

	/**
	 *  Used to check if the input string is an AlphaNumeric string i.e. contains only alphabets or numbers
	 */
	public static boolean isAlphaNumeric(String pStr)
	{
		// Only ASCII letters and digits pass, and an empty string returns true.
		for(int i = 0; i < pStr.length(); i++)
		{
			char c = pStr.charAt(i);

			if(!((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')))
				return false;
		}

		return true;
	}

	public static boolean isAlphaNumbericOrOtherChars(String pStr, char[] pOtherChars)
	{
		for(int i = 0; i < pStr.length(); i++)
		{
			boolean allow = false;
			char c = pStr.charAt(i);

			if((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))
				allow = true;

			if(!allow)
			{
				// A character outside the ASCII letters and digits passes only if it appears in
				// pOtherChars.
				for(int j = 0; j < pOtherChars.length; j++)
				{
					if(pStr.charAt(i) == pOtherChars[j])
					{
						allow = true;
						break;
					}
				}

				if(!allow)
					return false;
			}
		}

		return true;
	}

	public static boolean isNumeric(String pStr)
	{
		// An empty string returns true, and signs and decimal points make it return false.
		for(int i = 0; i < pStr.length(); i++)
		{
			char c = pStr.charAt(i);

			if(!(c >= '0' && c <= '9'))
				return false;
		}

		return true;
	}

	public static boolean isValidInteger(String pStr)
	{
		try
		{
			// Integer.parseInt accepts a leading sign and rejects values outside int range; null
			// or bad input lands in the catch.
			int n = Integer.parseInt(pStr);
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	public static String DoubleToMinimalString(double dbl)
	{
		// The cast drops the fraction, so 3.0 gives "3" and 2.5 gives "2.5"; values beyond long
		// range saturate, differ from dbl and use Double.toString.
		long l = (long)dbl;
		
		if(l == dbl)
			return Long.toString(l);
		
		return Double.toString(dbl);
	}

	public static boolean isValidDouble(String pStr)
	{
		try
		{
			// Double.parseDouble also accepts surrounding whitespace, "NaN" and "Infinity"; null
			// input lands in the catch.
			double n = Double.parseDouble(pStr);
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	public static boolean isValidEmailAddress(String email)
	{
		int pos = email.indexOf("@");
		
		if(pos > 0)
		{
			int pos2 = email.indexOf(".", pos + 1);
			
			if(pos2 > (pos + 1) && pos2 < (email.length() - 1))
			{
				return true;
			}
		}
		
		return false;
	}
	
	public static String getSubstring(String str, String[] precursors, String end)
	{
		return getSubstring(str, 0, -1, precursors, end);
	}

	public static String getSubstring(String str, int start, int length, String[] precursors, String end)
	{
		boolean looks_good = true;
		
	    // Each precursor is searched after the end of the previous one, so start ends just past
	    // the last precursor.
	    if((precursors != null) && (precursors.length > 0))
	    {
	    	for(int n = 0; n < precursors.length; n++)
	    	{
	    		start = str.indexOf(precursors[n], start);
			
	    		if(start < 0)
	    		{
	    			looks_good = false;
	    			break;
	    		}
			
	    		start += precursors[n].length();
	    	}
	    }
	    
	    if(!looks_good)
	    	return null;
	    
	    // Here length acts as an absolute upper bound on start, not a count; a negative value
	    // disables the check.
	    if(length >= 0)
	    {
	    	if(start >= length)
	    		return null;
	    }

        // The end marker is excluded from the result. For example, "<a><b>x</b>" with precursors
        // {"<a>","<b>"} and end "<" gives start 6, end_pos 7 and returns "x".
        int end_pos = str.indexOf(end, start);
		
        if(end_pos >= 0)
        {
        	String sub = str.substring(start, end_pos);
        	return sub;
        }
        else
        {
        	return null;
        }
	}

	public static String getSubstring(String str, int start, int length, String[] precursors, String compound_end, String simple_end)
	{
		boolean looks_good = false;
	    int compound_end_length = compound_end.length();

	    // Find the first occurrence of compound_end that is directly preceded by one of the precursors
	    while(!looks_good)
	    {
	    	// Searches for compound_end repeatedly until one occurrence is directly preceded by a
	    	// precursor. For example, in "k=1;xk=2;" with precursor "x", compound "k=" and simple
	    	// ";", the "k=" at 0 is skipped and the one at 5 is accepted, which returns "2".
	    	int pos = str.indexOf(compound_end, start);

	    	if(pos < 0)
	    		return null;

	    	if((precursors != null) && (precursors.length > 0))
	    	{
	    		for(int n = 0; n < precursors.length; n++)
	    		{
	    			int precursor_pos = pos - precursors[n].length();

	    			if((precursor_pos >= 0) && str.substring(precursor_pos, pos).equals(precursors[n]))
	    			{
	    				looks_good = true;
	    				break;
	    			}
	    		}
	    	}

	    	// Moves start past this occurrence either way: on a match it marks where the wanted
	    	// text begins, and otherwise the next search skips it.
	    	start = pos + compound_end_length;
	    }

	    if(!looks_good)
	    	return null;

	    if(length >= 0)
	    {
	    	if(start >= length)
	    		return null;
	    }

        int end_pos = str.indexOf(simple_end, start);
		
        if(end_pos >= 0)
        {
        	String sub = str.substring(start, end_pos);
        	return sub;
        }
        			
        return null;
	}
	
	public static String getSubstring(String str, int start, int length, char[] precursors, String compound_end, char simple_end)
	{
		int len = str.length();
		boolean looks_good = false;
	    int compound_end_length = compound_end.length();
	    
	    // Work on a shorter copy when the string is much longer than the searched range
	    if(length >= 0 && len > (length - start) + 2000)
	    {
	    	int src = start;
	    	int dst = 0;
	    	int i = src;
	    	src = str.indexOf(simple_end, Math.max(length, i));
	    	src = (src < 0) ? len : src + 1;
	    	str = str.substring(i, src);
	    	start = dst;
	    	length -= i;
	    }

	    // Find the first occurrence of compound_end that is directly preceded by one of the precursor chars
	    while(!looks_good)
	    {
	    	int pos = str.indexOf(compound_end, start);

	    	if(pos < 0)
	    		return null;

	    	if((precursors != null) && (precursors.length > 0))
	    	{
	    		// With no character before the match, no precursor can be checked, so the method
	    		// returns null without searching further.
	    		if(pos < 1)
	    			return null;

	    		for(int n = 0; n < precursors.length; n++)
	    		{
	    			if(str.charAt(pos - 1) == precursors[n])
	    			{
	    				looks_good = true;
	    				break;
	    			}
	    		}
	    	}

	    	start = pos + compound_end_length;
	    }

	    if(!looks_good)
	    	return null;

	    if(length >= 0)
	    {
	    	if(start >= length)
	    		return null;
	    }

        int end_pos = str.indexOf(simple_end, start);
		
        if(end_pos >= 0)
        {
        	String sub = str.substring(start, end_pos);
        	return sub;
        }
        			
        return null;
	}
	
	public static int getPosition(String str, String[] precursors, String end)
	{
		return getPosition(str, 0, precursors, end);
	}

	public static int getPosition(String str, int start, String[] precursors, String end)
	{
		boolean looks_good = true;
	    
	    if((precursors != null) && (precursors.length > 0))
	    {
	    	for(int n = 0; n < precursors.length; n++)
	    	{
	    		start = str.indexOf(precursors[n], start);
			
	    		if(start < 0)
	    		{
	    			looks_good = false;
	    			break;
	    		}
			
	    		start += precursors[n].length();
	    	}
	    }
	    
	    if(!looks_good)
	    	return -1;
	    
        // Returns the index of end at or after the position just past the last precursor, or -1 if
        // a precursor or end is missing.
        return str.indexOf(end, start);
	}
   
	public static int getPosition(String str, String precursor, String end)
	{
		return getPosition(str, 0, precursor, end);
	}
	
	public static int getPosition(String str, int start, String precursor, String end)
	{
		return getPosition(str, start, !isEmpty(precursor) ? new String[]{precursor} : null, end);
	}
	
	public static String getSubstring(String str, String precursor, String end)
	{
		return getSubstring(str, !isEmpty(precursor) ? new String[]{precursor} : null, end);
	}

	public static String[] split(String str, char ch)
	{
		Vector v = new Vector();
		int pos = str.indexOf(ch);
		
		// Empty fields are kept, including a trailing one: "a,,b," gives {"a","","b",""}, and the
		// result always has at least one element.
		while(pos >= 0)
		{
			v.addElement(str.substring(0, pos));
			str = str.substring(pos + 1);
			pos = str.indexOf(ch);
		}
		
		v.addElement(str);
		
		String[] a = new String[v.size()];
		v.copyInto(a);
		
		return a;
	}
	
	public static String[] split(String str, String delim)
	{
		Vector v = new Vector();
		int delimLen = delim.length();
		int pos = str.indexOf(delim);
		
		while(pos >= 0)
		{
			v.addElement(str.substring(0, pos));
			str = str.substring(pos + delimLen);
			pos = str.indexOf(delim);
		}
		
		// A blank final piece is dropped while empty middle pieces are kept, so "a;;b;" gives
		// {"a","","b"}.
		if(!isEmpty(str))
			v.addElement(str);
		
		String[] a = new String[v.size()];
		v.copyInto(a);
		
		return a;
	}

	public static String[] splitAtLineBreaks(String value)
	{
		// "\r\n" is tried first so that CRLF text is not split at "\n" with a '\r' left on each
		// line.
		String[] delims = new String[]{"\r\n", "\n"};
		String[] lines = null;
		
		for(int size = 2, n = 0; n < size; n++)
		{
			if(value.indexOf(delims[n]) >= 0)
			{
				lines = StringUtils.split(value, delims[n]);
				break;
			}
		}

		// If we didn't find any line breaks just return the whole thing.
		if(lines == null)
		{
			lines = new String[]{value};
		}
		
		return lines;
	}
	
	public static String getSubstring(String str, int start, int length, String precursor, String end)
	{
	    return getSubstring(str, start, length, !isEmpty(precursor) ? new String[]{precursor} : null, end);
	}

	public static String getErrorDisplay(Throwable input)
	{
		StringBuffer buffer = new StringBuffer();
		String exception = input.getClass().getName();
		String message = input.getMessage();
	
		// Joins the class name and message with a newline, and leaves out a null or blank message.
		if(!isEmpty(exception))
			buffer.append(exception);
		if(!isEmpty(exception) && !isEmpty(message))
			buffer.append("\n");
		if(!isEmpty(message))
			buffer.append(message);
	
		return buffer.toString();
	}

	public static String get10DigitPhoneDisplay(String phone_number)
	{
		String display = "";
		
	    // Only exactly ten digits are formatted, as "(123) 456-7890" from "1234567890"; anything
	    // else yields "".
	    if(!isEmpty(phone_number) && 
	    		(phone_number.length() == 10) && 
				isNumeric(phone_number))
	    {
	    	display = new StringBuffer("(").append(phone_number.substring(0, 3)).
	    		append(") ").append(phone_number.substring(3, 6)).append("-").
	    			append(phone_number.substring(6)).toString();
	    }
	    
	    return display;
	}
	
	/**
	 *  This method takes an existing URL and appends the specified name/value pair.
	 */
	public static String addURLParameter(String url, String name, String value)
	{
		StringBuffer sbURL = new StringBuffer(url);
		
		// Uses '&' if the URL already has a query string, otherwise starts one with '?'; only the
		// value is encoded.
		if(url.indexOf('?') >= 0)
			sbURL.append('&');
		else
			sbURL.append('?');
		
		sbURL.append(name).append("=").append(URLEncode(value));
		
		return sbURL.toString();
	}

	/**
	 *  This method takes a name string and encodes it for use in a URL.
	 */
	public static String URLEncode(String name)
	{
    	if(name == null)
    	{
    		return null;
    	}
    	else
    	{
    		// Only the characters listed below are percent-encoded; all others, including '+' and
    		// non-ASCII, pass through, and '%' is encoded so existing escapes become literal text.
    		StringBuffer buf = new StringBuffer();
    		for(int i=0; i < name.length(); i++)
    		{
    			char c = name.charAt(i);
    			switch(c)
    			{
				case '\r':
	    			buf.append("%0D");
					break;
				case '\n':
	    			buf.append("%0A");
					break;
				case ' ':
	    			buf.append("%20");
					break;
				case '/':
	    			buf.append("%2F");
					break;
				case '-':
	    			buf.append("%2D");
					break;
				case '?':
	    			buf.append("%3F");
					break;
				case ':':
	    			buf.append("%3A");
					break;
				case '=':
	    			buf.append("%3D");
					break;
				case '#':
	    			buf.append("%23");
					break;
				case '&':
	    			buf.append("%26");
					break;
				case '%':
	    			buf.append("%25");
					break;
				default:
    				buf.append(c);
    			}
    		}
    		
    		return buf.toString();
    	}
	}
	
    public static boolean getBooleanValue(String value)
	{
		boolean result = false;
		
		if (value == null)
		{
			return false;
		}
    	
		value = value.toUpperCase();

		// Case-insensitive match; any other text, including "ENABLED", gives false.
		if(value.equals("TRUE") || value.equals("YES") || value.equals("ON") || value.equals("1"))
			result = true;

    	return result;
	}
    
    public static boolean getBooleanValue(String value, boolean defaultValue)
	{
		if (value == null)
		{
			return defaultValue;
		}
    	
		value = value.toUpperCase();

		// Only the listed words are recognised; any other text falls back to defaultValue.
		if(value.equals("TRUE") || value.equals("YES") || value.equals("ON") || value.equals("1") || value.equals("ENABLED"))
			return true;
		
		if(value.equals("FALSE") || value.equals("NO") || value.equals("OFF") || value.equals("0") || value.equals("DISABLED"))
			return false;

    	return defaultValue;
	}

    public static long getLongValue(String value, long defaultValue)
	{
		long result = defaultValue;
		
		if (value == null)
		{
			return defaultValue;
		}
    	
		try
		{
			// The input is not trimmed, so " 5" fails to parse and gives defaultValue.
			result = Long.parseLong(value);
		}
		catch(NumberFormatException e)
		{
			result = defaultValue;
		}
		
    	return result;
	}

    public static int getIntValue(String value, int defaultValue)
	{
		int result = defaultValue;
		
		if (value == null)
		{
			return defaultValue;
		}
    	
		try
		{
			// Out-of-range or non-numeric text gives defaultValue, as does untrimmed input.
			result = Integer.parseInt(value);
		}
		catch(NumberFormatException e)
		{
			result = defaultValue;
		}
		
    	return result;
	}
}
