package com.dsphotoeditor.sdk.utils;

import android.graphics.Color;

import com.dsphotoeditor.sdk.R;

/**
 * Stand-in for the DS Photo Editor SDK's theme helper: its bar and background colours and its
 * apply and cancel icons.
 */
public class a {
    public static int a() {
        return Color.parseColor("#263238");
    }

    public static int b() {
        return Color.BLACK;
    }

    public static int w() {
        return R.drawable.ds_photo_editor_ic_apply;
    }

    public static int x() {
        return R.drawable.ds_photo_editor_ic_cancel;
    }
}
