package com.lorvafen.airmobility.client.android.utils;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.utils.StringUtils;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

@SuppressWarnings("unchecked")
public class Utils {


    //region setMargins
    public static void setMargins(View view, Integer left, Integer top, Integer right, Integer bottom){
        // Only views in a LinearLayout are changed; any other layout params leave the view
        // untouched.
        if ( view.getLayoutParams() instanceof LinearLayout.LayoutParams ) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();

            // A null argument keeps that side's current margin.
            if ( left   == null ) left   = new Integer( layoutParams.leftMargin  );
            if ( top    == null ) top    = new Integer( layoutParams.topMargin   );
            if ( right  == null ) right  = new Integer( layoutParams.rightMargin );
            if ( bottom == null ) bottom = new Integer( layoutParams.bottomMargin);

            // The new params copy only width, height, weight and gravity from the old ones, plus
            // the four margins.
            LinearLayout.LayoutParams newLayoutParams = new LinearLayout.LayoutParams( layoutParams.width,
                                                                                       layoutParams.height );

            newLayoutParams.weight = layoutParams.weight;

            newLayoutParams.gravity = layoutParams.gravity;
            newLayoutParams.setMargins( left.intValue  (),
                                        top.intValue   (),
                                        right.intValue (),
                                        bottom.intValue() );

            view.setLayoutParams( newLayoutParams );
            view.requestLayout  ();
        }
    }
    //endregion


    //region dpToPx
    public static int dpToPx(float dp) {
        Resources r = CustomApplication.getAppContext().getResources();
        // The cast truncates: 1.5 dp at density 2.625 is 3.9375 px, returned as 3.
        int px = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics() );
        return px;
    }
    //endregion


    //region dpToFloatPx
    public static float dpToFloatPx(float dp) {
        Resources r = CustomApplication.getAppContext().getResources();
        float px = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics() );
        return px;
    }
    //endregion


    //region makeVector
    /**
     * Converts an object to a vector, if possible.
     *
     * @param object
     *            object to convert to a vector
     *
     * @return a vector if object is already a vector or a list; otherwise, null
     */

    public static Vector makeVector(Object object) {
        if ( object != null ) {
            if ( object instanceof Vector ) {
                // An existing Vector is returned itself, so changes affect the caller's object;
                // any other List is copied.
                return (Vector) object;
            }

            else if ( object instanceof List ) {
                Vector objectVector = new Vector();
                objectVector.addAll( (List) object );
                return objectVector;
            }
        }

        // Null and objects that are not a List give null.
        return null;
    }
    //endregion


    //region makeHashtable
    /**
     * Converts an object to a hash table, if possible.
     *
     * @param object
     *            object to convert to a hash table
     *
     * @return a hashtable if object is already a hashtable or a map; otherwise, null
     */

    public static Hashtable makeHashtable(Object object) {
        if ( object != null ) {
            if ( object instanceof Hashtable ) {
                return (Hashtable) object;
            }

            else if ( object instanceof Map ) {
                Hashtable map = new Hashtable();
                // Hashtable rejects null keys and values, so a Map holding either throws
                // NullPointerException here.
                map.putAll( (Map) object );
                return map;
            }
        }

        return null;
    }
    //endregion


    //region configurePrompt
    /**
     * Removes trailing colon character, if any.
     *
     * @param  sPrompt prompt
     * @return prompt
     */

    public static String configurePrompt(String sPrompt) {
        // Null becomes "" before the trailing colon is removed.
        if ( StringUtils.isEmpty(sPrompt) ) {
            sPrompt = "";
        }

        return StringUtils.removeTrailingString(sPrompt, ":");
    }
    //endregion


    //region stringToBoolean
    /**
     * Parses string and returns a boolean.
     *
     * @param booleanString boolean string
     * @return true if booleanString is "true" or "yes"; otherwise false
     */

    public static boolean stringToBoolean(String booleanString) {
        // Trimmed and case-insensitive: " Yes " and "TRUE" are true; null, "1" and "y" are false.
        return ( booleanString != null &&
                 ( booleanString.trim().equalsIgnoreCase("true") || booleanString.trim().equalsIgnoreCase("yes") ) );
    }
    //endregion

}
