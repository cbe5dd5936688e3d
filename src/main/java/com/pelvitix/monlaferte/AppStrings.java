/*
 * Resolves the app's name. getAppNameResId always returns R.string.app_name, and getAppName turns
 * any string resource id into text through the given context.
 */
package com.pelvitix.monlaferte;

import android.content.Context;

/**
 * The app's name, a plain string resource.
 */
public final class AppStrings {

    private AppStrings() {
    }

    public static int getAppNameResId(Context context) {
        return R.string.app_name;
    }

    public static String getAppName(Context context, int resId) {
        return context.getString(resId);
    }
}
