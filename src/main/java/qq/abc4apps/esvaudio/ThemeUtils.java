/*
 * Static helpers that read values from a context's theme. obtainStyle wraps a context with another
 * theme so that the color getters read that theme's attributes.
 */
package qq.abc4apps.esvaudio;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Theme attribute lookups.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource an attribute of the context's theme points to, or 0 when it is not set. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows attribute references to their final value before resourceId is
        // read.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context styled by the given theme, for the color getters below. */
    public static Context obtainStyle(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    public static int getTextColor(Context styled) {
        return getThemeColor(styled, android.R.attr.textColorPrimary);
    }

    public static int getSecondaryTextColor(Context styled, int fallback) {
        // getColor resolves a color state list to its default color; the caller's fallback covers
        // an unset attribute.
        TypedArray a = styled.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        try {
            return a.getColor(0, fallback);
        } finally {
            // Recycled in finally because TypedArrays are pooled and must be returned even if
            // getColor throws.
            a.recycle();
        }
    }

    public static int getThemeColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            // 0 is fully transparent black, returned when the attribute is unset.
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }
}
