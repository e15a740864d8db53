package com.lorvafen.airmobility.client.field;

import com.lorvafen.airmobility.client.AirMobilityApplication;
import com.lorvafen.airmobility.client.android.CustomApplication;

public abstract class TokenAirMobilityField extends AirMobilityField {

    /**
     * 8 symbols, used for every third token character.
     */
    private static String TokenTranslation1 = "23456789";
    /**
     * 32 symbols, used for the other token characters.
     */
    private static String TokenTranslation2 = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    
    protected String m_tokenStringValue = null;
    protected long   m_tokenNumericValue = 0;
    
    /**
     * Represents an issued new token. If successful, this will have BOTH the
     * string and long representations. If no more tokens are available, then
     * no instance is returned (null).
     */
    public static class NewToken {
        public String stringValue;
        public long   longValue = 0;
    }
    
    public static class InvalidTokenLengthException extends Exception {
    }
    public static class InvalidTokenCharException   extends Exception {
    }
    public static class IncorrectChecksumException  extends Exception {
    }
    
    
    public TokenAirMobilityField(long fieldId, long fieldGroupId, String sFormId, String sDefaultValue){
        super(fieldId, fieldGroupId, sFormId, false);
        this.setDefaultValue(sDefaultValue);
    }
    
    /**
     * Updates the UI after the value changed; subclasses may override.
     */
    protected void UpdateUi(){
        // Base class implementation: do nothing
    }
    
    
    
    /**
     * Get a new token. The NewToken returned contains the string and actual values, and both should
     * be recorded into your record or case. 
     * @return NewToken instance which will be null if no tokens are available.
     */
    public static NewToken GetNewToken() {
        // Locks on the class so that reading and advancing tokenNextValue cannot interleave with
        // the other static token methods.
        synchronized(TokenAirMobilityField.class) {
            NewToken retval = new NewToken();
            AirMobilityApplication appState = CustomApplication.getAmApplication();
            long nextValue = appState.getLongConfigValue("tokenNextValue", 0);
            long maxValue  = appState.getLongConfigValue("tokenMaxInRange", 0);
            // A next value of 0 means no range has been set. A next value above the maximum means
            // the range is used up.
            if(nextValue == 0|| nextValue > maxValue) {
                // No more tokens available
                return null;
            }
            // The counter is advanced before returning, so the token is consumed even if the
            // caller discards it.
            appState.getConfigValues().updateValue("tokenNextValue", Long.toString(nextValue+1));
            retval.stringValue = LongToToken(nextValue);
            retval.longValue = nextValue;
            return retval;
        }
    }
    
    /**
     * Converts the provided token to the standard token name
     * @param token
     * @return the token name
     */
    public static String ConvertToToken(long token) {
        if(token==0) {
            // 0 would otherwise encode to padding only, so it gets a marker text instead.
            return "(error)";
        }
        return LongToToken(token);
    }
    
    /** Get the number of remaining tokens in the range. */
    public static long GetTokenCount() {
        synchronized(TokenAirMobilityField.class) {
            AirMobilityApplication   appState   = CustomApplication.getAmApplication();
            long nextValue = appState.getLongConfigValue("tokenNextValue", 0);
            long maxValue  = appState.getLongConfigValue("tokenMaxInRange", 0);
            // With next 5 and max 10 this gives 6. After the last token, next is max+1 and this
            // gives 0.
            return maxValue==0? 0 : maxValue-nextValue+1;
        }
    }
    
    /**
     * Set the available token range.
     * @param nextValue- the next value to use
     * @param maxValue- the max value allowed
     * @param testThem- not used
     */
    public static void SetTokenRange(long nextValue, long maxValue, boolean testThem)  {
        synchronized(TokenAirMobilityField.class) {
            AirMobilityApplication   appState   = CustomApplication.getAmApplication();
            // Values are stored without checks. A next value of 0 stops GetNewToken from issuing
            // tokens.
            appState.getConfigValues().updateValue("tokenNextValue", Long.toString(nextValue));
            appState.getConfigValues().updateValue("tokenMaxInRange", Long.toString(maxValue));
            return ;
        }
    }

    
    @Override
    public void updateForChangedData() {
        // Changed data resets the token to its default value.
        setValueToDefault();
    }
    
    
    
    
    //////////////////////////////////////////////////////////////////////////////////////////
    //
    // Token-related "static" work
    //
    //////////////////////////////////////////////////////////////////////////////////////////
    /**
     * NOTE: This is not part of the field, but rather static tests of the methods that are used
     * by the field class to convert to/from tokens.
     */
    private static boolean TokenTest(long value, String token_given) throws Exception {
        String token_fromvalue = LongToToken(value);
        long   value_fromtoken = TokenToLong(token_given);
        String token_fromvalue2= LongToToken(value_fromtoken);
        return token_fromvalue == token_given && value_fromtoken == value && token_fromvalue2 == token_given;
    }

    
    
    /**
     * Convert a long value to a standard-format token name
     * @param value
     * @return token name
     */
    public static String LongToToken(long value) {
        // Eight characters with a hyphen after the fourth. For example, 1 becomes "BA2A-A2AA".
        return LongToToken(value, 8, 4);
    }

    /**
     * Convert a long value to a token name
     * @param value-the value to convert
     * @param min_digits-the minimum number of digits the token name must be
     * @param hyphen_at- the position for a hypen to be inserted (-1 for no hyphen)
     * @return the token name
     */
    public static String LongToToken(long value, int min_digits, int hyphen_at) {
        long sz1 = TokenTranslation1.length();
        long sz2 = TokenTranslation2.length();
        int next_translation = 0;
        String result = "";
        // Characters are produced least significant first, in the base pattern 32, 32, 8,
        // repeating. Eight characters hold 32^6 * 8^2 = 2^36 values, and larger values give longer
        // tokens. Zero or negative values produce padding only.
        while(value>0) {
            if(next_translation==2)
            {
                long idx = value % sz1;
                result += TokenTranslation1.charAt((int)idx);
                value /= sz1;
                next_translation = 0 ;
            } else {
                long idx = value % sz2;
                result += TokenTranslation2.charAt((int)idx);
                value /= sz2;
                next_translation++ ;
            }
        }
        // Padding keeps the same base pattern so that decoding stays aligned. Padding symbols have
        // index 0 and add nothing to the value.
        while(result.length()<min_digits) {
            if(next_translation==2)
            {
                result += TokenTranslation1.charAt(0);
                next_translation = 0 ;
            } else {
                result += TokenTranslation2.charAt(0);
                next_translation ++;
            }
        }
        if(hyphen_at>=0) {
            // hyphen_at must not exceed the padded length, or substring throws.
            result = result.substring(0,hyphen_at) + "-" + result.substring(hyphen_at);
        }
        return result;
    }
    
    
    
    public static long TokenToLong(String token) throws Exception {
        return TokenToLong(token, 8, true);
    }
    
    public static long TokenToLong(String token, int max_digits, boolean has_checksum) throws Exception {
        // The length check counts hyphens. Subtracting one lets a hyphenated 9-character standard
        // token pass a maximum of 8.
        int digits = token.length() - (has_checksum?1:0);
        if(digits>max_digits)
            throw new TokenAirMobilityField.InvalidTokenLengthException();
        long sz1 = TokenTranslation1.length();
        long sz2 = TokenTranslation2.length();
        int  nextdigit = 0;
        long result=0;
        long base = 1;
        for(int i=0; i< token.length(); i++) {
            // Hyphens are skipped and do not advance the base pattern, so they may appear
            // anywhere.
            if(token.charAt(i)=='-') {
                continue;
            }
            if(nextdigit==2)
            {
                // Matching is case-sensitive, so lowercase letters throw
                // InvalidTokenCharException.
                int digitval = TokenTranslation1.indexOf(token.charAt(i));
                if(digitval<0)
                    throw new TokenAirMobilityField.InvalidTokenCharException();
                result += digitval * base; base *= sz1;
                nextdigit = 0 ;
            } else {
                int digitval = TokenTranslation2.indexOf(token.charAt(i));
                if(digitval<0)
                    throw new TokenAirMobilityField.InvalidTokenCharException();
                result += digitval * base; base *= sz2;
                nextdigit ++;
            }
        }
        return result;
    }
    
	@Override
	public String getValue()
	{
		// Returns "0" when no token has been set.
		return Long.toString(m_tokenNumericValue);
	}
	
	@Override
    public String getReviewValue()
    {
    	return m_tokenStringValue;
    }

    
	@Override
    public void setValue(String sValue)
    {
		long longValue = 0L;
		try {
			// A null or non-numeric value throws NumberFormatException and goes to the catch.
			longValue = Long.parseLong(sValue);
			m_tokenNumericValue = longValue;
			if(longValue!=0) {
				// A value of 0 shows as empty rather than as a padding-only token.
				m_tokenStringValue = LongToToken(longValue);
			} else {
				m_tokenStringValue = "";
			}
		} catch(NumberFormatException e) {
			// Reset the value to none
			m_tokenNumericValue = 0;
			m_tokenStringValue="";
		}
		// Runs for both valid and invalid input.
		UpdateUi();
    }

}
