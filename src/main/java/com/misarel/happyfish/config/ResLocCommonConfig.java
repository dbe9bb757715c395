/*
 * Loads two string arrays from the app's resources and keeps them in static fields for later
 * lookups. init must run first, because until then both getters return null.
 */
package com.misarel.happyfish.config;

import android.content.Context;
import android.content.res.Resources;

import com.misarel.happyfish.R;

public class ResLocCommonConfig {
    private static String[] modulesNotBasicToBasic;
    private static String[] excludeImagesFiles;

    public static void init(Context context) {
        Resources resources = context.getResources();
        modulesNotBasicToBasic = resources.getStringArray(R.array.moduleNotBasicToBasic);
        excludeImagesFiles = resources.getStringArray(R.array.excludeImagesFiles);
    }

    public static String[] getModulesNotBasicToBasic() {
        return modulesNotBasicToBasic;
    }

    public static String[] getExcludeImagesFiles() {
        return excludeImagesFiles;
    }
}
