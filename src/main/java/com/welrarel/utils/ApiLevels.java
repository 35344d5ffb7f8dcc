package com.welrarel.utils;

import android.os.Build;

/**
 * Class providing fields for different API levels.
 * 
 */
public final class ApiLevels {

    /**
     * Exists since Froyo 2.2 (API 8).
     */
    public static final boolean atLeastFroyo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;

    /**
     * Exists since Eclair 2.0 (API 5).
     */
    public static final boolean atLeastEclair = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;

    /**
     * Exists since Jelly Bean 4.1 (API 16).
     */
    public static final boolean atLeastJellyBean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

    /**
     * Exists since Jelly Bean 4.2 (API 17).
     */
    public static final boolean atLeastJellyBeanMr1 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    
    /**
     * Exists since Ice Cream Sandwich 4.0 (API 14).
     */
    public static final boolean atLeastIceCreamSandwich = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
}
