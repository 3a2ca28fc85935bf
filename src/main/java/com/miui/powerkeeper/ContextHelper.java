/*
 * Returns the ContentResolver for a given user across platform levels. A static block looks up a
 * Context method by reflection once, when the class loads: the no-argument getContentResolver up
 * to KitKat, otherwise getContentResolverForUser(UserHandle). getContentResolverForUser invokes
 * that method below R, and from R on builds a context for the user instead.
 */
package com.miui.powerkeeper;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.UserHandle;
import android.util.Log;

import java.lang.reflect.Method;

import miui.util.ReflectionUtils;

public final class ContextHelper {
    private static final String TAG = ContextHelper.class.getSimpleName();
    private static Method method = null;

    static {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            method = ReflectionUtils.tryFindMethodExact(Context.class,
                    "getContentResolver");
        } else {
            method = ReflectionUtils.tryFindMethodExact(Context.class,
                    "getContentResolverForUser", UserHandle.class);
        }
    }

    private ContextHelper() {
    }

    public static ContentResolver getContentResolverForUser(Context ctx, UserHandle user) {
        ContentResolver resolver = null;
        try {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                // On KitKat and older the user argument is ignored, so this is simply the
                // context's own resolver.
                resolver = (ContentResolver) method.invoke(ctx);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                resolver = (ContentResolver) method.invoke(ctx, user);
            } else {
                // Android 15's Context has no getContentResolverForUser; a context of the user
                // gives the same resolver.
                resolver = ctx.createContextAsUser(user, 0).getContentResolver();
            }
        } catch (Exception e) {
            // Any exception from the reflective call or the per-user context is logged here, and
            // the method then returns null, so callers must handle a null resolver.
            Log.e(TAG, "getContentResolverForUser", e);
        }
        return resolver;
    }
}
