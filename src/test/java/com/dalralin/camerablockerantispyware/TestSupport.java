/*
 * Resets static fields of AppPreferences and AppUtils by reflection and clears BillingHelper's
 * recorded purchase, so each Robolectric test starts with no cached preferences, dialogs or
 * purchase. setStatic turns a missing or inaccessible field into an AssertionError, which fails
 * the test at once.
 */
package com.dalralin.camerablockerantispyware;

import com.dalralin.camerablockerantispyware.traffic.AppPreferences;
import com.dalralin.camerablockerantispyware.traffic.AppUtils;
import com.inapp.billing.util.BillingHelper;

import java.lang.reflect.Field;

/**
 * Clears the app's static state, which outlives Robolectric's per-test application.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static void reset() {
        setStatic(AppPreferences.class, "instance", null);
        setStatic(AppUtils.class, "progressDialog", null);
        setStatic(AppUtils.class, "dialog", null);
        BillingHelper.recordPurchase(null);
    }

    static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
