/*
 * Sends log messages at four levels to the Crashlytics log as a single string of tag, level letter
 * and message. For example, tag lfl.engine with message Done at info level gives
 * lfl.engine/i:Done.
 */
package com.zaldafen.lessonsforlife;

import com.crashlytics.android.Crashlytics;

public final class LessonLog {
    public static void i(String tag, String msg) {
        Crashlytics.log(tag + "/i:" + msg);
    }

    public static void e(String tag, String msg) {
        Crashlytics.log(tag + "/e:" + msg);
    }

    public static void w(String tag, String msg) {
        Crashlytics.log(tag + "/w:" + msg);
    }

    public static void d(String tag, String msg) {
        Crashlytics.log(tag + "/d:" + msg);
    }
}
