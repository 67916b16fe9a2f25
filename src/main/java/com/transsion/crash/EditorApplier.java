/*
 * Saves a preference editor through apply(), which is looked up once by reflection. It falls back
 * to commit() when that method is absent or its call fails.
 */
package com.transsion.crash;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Saves preference edits with apply() when available, else commit().
 */
class EditorApplier {
    private EditorApplier() {
    }

    /**
     * Looked up once when the class loads; null means every save uses commit().
     */
    private static final Method APPLY_METHOD = findApplyMethod();

    private static Method findApplyMethod() {
        try {
            return SharedPreferences.Editor.class.getMethod("apply");
        } catch (NoSuchMethodException unused) {
            return null;
        }
    }

    public static void applyEditor(SharedPreferences.Editor editor) {
        try {
            if (APPLY_METHOD != null) {
                APPLY_METHOD.invoke(editor);
                return;
            }
        } catch (IllegalArgumentException unused) {
        } catch (IllegalAccessException unused) {
        } catch (InvocationTargetException unused) {
        }
        // Reached only when apply() was not found or its invocation threw one of the three caught
        // exceptions; a successful apply() returns above.
        editor.commit();
    }
}
