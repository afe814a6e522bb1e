/*
 * Passes each debug message and its tag unchanged to android.util.Log.d.
 */
package cn.com.melvono.pos;

import android.util.Log;

public class ALOG {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
