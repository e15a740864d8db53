/*
 * Maps server icon numbers, settings, file extensions and indicator levels to drawable resource
 * ids, and derives colors for tinted icons. iconIdNumbers is filled once in the static block
 * before any lookup can read it. The other mappings are plain methods that fall back to a default
 * icon for unknown input. The color helpers work on packed ARGB ints through
 * android.graphics.Color.
 */
package com.lorvafen.airmobility.client.android.utils;

import android.graphics.Color;

import com.lorvafen.airmobility.client.R;

public class IconUtils {

    // Server icon number to drawable: a few plain icons repeated, with the settings entries 6,
    // 822 and 843 given their own.
    public static final int[] iconIdNumbers = new int[844];

    private static final int[] genericIcons = {
        R.drawable.icon_generic_circle, R.drawable.icon_generic_square,
        R.drawable.icon_generic_triangle, R.drawable.icon_generic_diamond
    };

    // Indexed by setting number 0-23.
    private static final int[] settingIcons = {
        R.drawable.icon_setting_info, R.drawable.icon_setting_info, R.drawable.icon_setting_options,
        R.drawable.icon_setting_account, R.drawable.icon_setting_gps, R.drawable.icon_setting_outbox,
        R.drawable.icon_setting_info, R.drawable.icon_setting_info, R.drawable.icon_setting_info,
        R.drawable.icon_setting_info, R.drawable.icon_setting_refresh, R.drawable.icon_setting_options,
        R.drawable.icon_setting_options, R.drawable.icon_setting_options, R.drawable.icon_setting_info,
        R.drawable.icon_setting_options, R.drawable.icon_setting_info, R.drawable.icon_setting_account,
        R.drawable.icon_setting_outbox, R.drawable.icon_setting_outbox, R.drawable.icon_setting_info,
        R.drawable.icon_setting_options, R.drawable.icon_setting_options, R.drawable.icon_setting_options
    };

    static {
        // Indices 0 to 843 cycle through the four generic icons, e.g. 5 % 4 = 1 gives the square.
        // Entries 6, 822 and 843 are then overwritten.
        for (int i = 0; i < iconIdNumbers.length; i++)
            iconIdNumbers[i] = genericIcons[i % genericIcons.length];
        iconIdNumbers[6] = R.drawable.icon_setting_gps;
        iconIdNumbers[822] = R.drawable.icon_setting_options;
        iconIdNumbers[843] = R.drawable.icon_setting_refresh;
    }

    public static int SettingToIconId(int setting) {
        // Negative or too-large numbers fall back to the info icon.
        if (setting < 0 || setting >= settingIcons.length)
            return R.drawable.icon_setting_info;
        return settingIcons[setting];
    }

    public static int FormCategoryToIconId(int categoryId) {
        // This and the two category methods below return one fixed icon each, whatever the id.
        return R.drawable.icon_form;
    }

    public static int ResourceCategoryToIconId(int categoryId) {
        return R.drawable.icon_resource_category;
    }

    public static int SmallNewsCategoryToIconId(int categoryId) {
        return R.drawable.icon_news;
    }

    // The extension comes without its dot, e.g. "pdf".
    public static int FileExtensionToIconId(String ext) {
        // The extension must come without a dot: ".pdf" and null both fall through to the
        // other-file icon.
        String e = (ext == null) ? "" : ext.toLowerCase();
        if (e.equals("pdf"))
            return R.drawable.icon_file_pdf;
        if (e.equals("jpg") || e.equals("jpeg") || e.equals("png") || e.equals("gif") || e.equals("bmp"))
            return R.drawable.icon_file_image;
        if (e.equals("mp4") || e.equals("mov") || e.equals("avi") || e.equals("3gp") || e.equals("m4v"))
            return R.drawable.icon_file_video;
        if (e.equals("doc") || e.equals("docx") || e.equals("txt") || e.equals("rtf"))
            return R.drawable.icon_file_doc;
        if (e.equals("xls") || e.equals("xlsx") || e.equals("csv"))
            return R.drawable.icon_file_sheet;
        return R.drawable.icon_file_other;
    }

    // Grid indicators: 1 green, 2 yellow, anything higher red.
    public static int IndicatorNumberToIconId(int number) {
        // Zero and negative numbers also get green.
        if (number <= 1)
            return R.drawable.icon_indicator_green;
        if (number == 2)
            return R.drawable.icon_indicator_yellow;
        return R.drawable.icon_indicator_red;
    }

    // Scales each channel by (1 - ratio); alpha is kept.
    public static int darkenRatio(int color, double ratio) {
        // Example: red 200 with ratio 0.25 becomes 150. Ratios of 1 or more give black.
        double f = Math.max(0.0, 1.0 - ratio);
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * f),
                (int) (Color.green(color) * f), (int) (Color.blue(color) * f));
    }

    // Takes amount (0-1 of full scale) off each channel; alpha is kept.
    public static int darken(int color, double amount) {
        // Example: amount 0.2 takes 51 off each channel, so red 200 becomes 149 and red 40 is
        // clamped at 0.
        int d = (int) (amount * 255);
        return Color.argb(Color.alpha(color), Math.max(0, Color.red(color) - d),
                Math.max(0, Color.green(color) - d), Math.max(0, Color.blue(color) - d));
    }

    public static int setAlpha(int color, float alpha) {
        // alpha runs from 0 to 1, so 0.5 gives round(127.5) = 128.
        return Color.argb(Math.round(alpha * 255), Color.red(color), Color.green(color), Color.blue(color));
    }
}
