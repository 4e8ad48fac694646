package com.solvelin.wallpaper.utils;

public class AndroidHelper {

    /** The number in s, or defaultValue when s is not one. */
    public static int parseInt(String s, int defaultValue) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /** target when v is within dist of it, else v. */
    public static int roundNear(int v, int target, int dist) {
        return Math.abs(v - target) <= dist ? target : v;
    }
}
