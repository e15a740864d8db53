package com.lorvafen.airmobility.client;

public class AirMobilityUtils
{
	/**
	 * Holds the ID type text TEN_DIGIT_PHONE, matching the field name.
	 */
	public static String TEN_DIGIT_PHONE_ID_TYPE = "TEN_DIGIT_PHONE";  

}
