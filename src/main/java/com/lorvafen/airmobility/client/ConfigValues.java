package com.lorvafen.airmobility.client;

import java.util.HashMap;

public interface ConfigValues
{
    public String getValue(String sKey);

    /**
     * Both the default and the result are boxed Booleans, so null can be passed as the default.
     */
    public Boolean getBooleanValue(String sKey, Boolean defaultValue);

    public int appColor();
    public int appBackgroundColor();
    public int appTextColor();
    
    public long getLongValue(String sKey, long defaultValue);

    public void updateValue(String sKey, String sValue);
    public void updateValue(String sKey, Boolean sValue);
    
    public void setValue(String sKey, String sValue);
    public void setValue(String sKey, Boolean sValue);
    
    public void updateValueWithType(String sKey, String sValue, String type);
    
    public HashMap<String, String> getMapValue(String sKey);    
}
