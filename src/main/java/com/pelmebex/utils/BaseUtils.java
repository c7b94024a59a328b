/*
 * Keeps a weak reference to the Context given to init() and hands out its application context;
 * getContext() throws IllegalArgumentException until init() has run.
 */
package com.pelmebex.utils;

import android.content.Context;

import java.lang.ref.WeakReference;

public class BaseUtils {
    private static final String ERROR_INIT = "Initialize BaseUtils with invoke init()";
    /**
     * Weak, so this holder alone does not keep the given context from being collected.
     */
    private static WeakReference<Context> mWeakReferenceContext;

    public static void init(Context context) {
        mWeakReferenceContext =  new WeakReference<Context>(context);
    }

    public static Context getContext() {
        if (mWeakReferenceContext == null) {
            throw new IllegalArgumentException(ERROR_INIT);
        }
        return mWeakReferenceContext.get().getApplicationContext();
    }
}
