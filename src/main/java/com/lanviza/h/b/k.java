/*
 * Finds Android windows, root views and the running activity by reflection on framework internals,
 * and reads screen metrics: bar heights, cutout insets, the top of the visible frame and display
 * rotation. The static block picks the global window manager class and its singleton field name
 * once, by API level. b() reads that singleton's view list, and a() builds on it. a(View, boolean)
 * falls back to c() to find an unpaused activity on API 28 and later. Most lookups catch every
 * Throwable and return null, 0, -1 or an empty array instead of throwing.
 */
package com.lanviza.h.b;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.lanviza.h.c.i;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class k {
    /**
     * Set once in the static block; stays null if a SecurityException interrupts it, and then b()
     * fails inside its catch and returns an empty array.
     */
    private static Class windowManagerClass = null;
    private static String windowManagerFieldName = null;

    static {
        try {
            // The class and its singleton field name are chosen by the same API 17 check, so they
            // always match.
            String clzName = Build.VERSION.SDK_INT >= 17 ?
                    "android.view.WindowManagerGlobal" :
                    "android.view.WindowManagerImpl";
            windowManagerClass = Class.forName(clzName);

            if (Build.VERSION.SDK_INT >= 17) {
                // JELLY_BEAN_MR1
                windowManagerFieldName = "sDefaultWindowManager";
            } else {
                windowManagerFieldName = "sWindowManager";
            }
        } catch (ClassNotFoundException cnfe) {
            // A missing class escapes class initialisation, so no method of k can be used at all.
            throw new RuntimeException(cnfe);
        } catch (SecurityException se) {
            // A SecurityException only prints a trace and leaves either field possibly null.
            se.printStackTrace();
        }
    }

    /**
     * Skips the root-view reflection and goes straight to the context-based lookup.
     */
    public static Window a(View view) {
        return a(view, false);
    }

    public static View[] b() {
        try {
            // mViews is an instance field of the singleton; the singleton field itself is static,
            // which is why get(null) reads it.
            Field viewsField = windowManagerClass.getDeclaredField("mViews");
            Field windowManagerField = windowManagerClass.getDeclaredField(windowManagerFieldName);

            viewsField.setAccessible(true);
            windowManagerField.setAccessible(true);

            Object windowManager = windowManagerField.get(null);
            Object windows = viewsField.get(windowManager);

            // The field may hold an ArrayList or a View[]; the list case is copied into a fresh
            // array, so callers get one type either way.
            if (windows instanceof ArrayList) {
                ArrayList aList = (ArrayList) windows;

                int length = aList.size();
                int index = 0;

                View[] windowList = new View[length];

                Iterator iterator = aList.iterator();

                while (iterator.hasNext()) {
                    // Each element is cast to View; a non-View element throws, and the catch turns
                    // that into an empty array.
                    windowList[index++] = (View) iterator.next();
                }

                return windowList;
            } else {
                return (View[]) viewsField.get(windowManager);
            }
        } catch (Throwable t) {
            // Any failure, including a missing field, gives an empty array rather than null, so
            // callers can iterate without a null check.
            return new View[0];
        }
    }

    public static Activity c() {
        try {
            // Returns the first activity of the ActivityThread that is not paused
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            // A null map means there are no activity records to search.
            Map<?, ?> activities = (Map<?, ?>) activitiesField.get(activityThread);
            if (activities == null) {
                return null;
            }
            // Records are taken in the map's iteration order, so with several unpaused records the
            // one returned is whichever the map yields first.
            for (Object activityRecord : activities.values()) {
                Class<?> activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(activityRecord);
                }
            }
        } catch (Throwable ignored) {
        }

        // Null covers both finding no unpaused record and any reflection failure.
        return null;
    }

    /**
     * Tries, in order, an Activity context, then with rootFirst the root view's own window field,
     * then the context's window field below API 28, or from API 28 a wrapped Activity base context
     * and then c().
     */
    public static Window a(View view, boolean rootFirst) {
        Context context = view.getContext();

        if (context == null)
            return null;

        if (context instanceof Activity) {
            return ((Activity) context).getWindow();
        }

        if (rootFirst) {
            try {
                View rootView = view.getRootView();
                // Reads mWindow from the root view's runtime class; if that fails, this$0 is
                // tried, the synthetic field an inner class uses to reach its enclosing instance,
                // cast to Window.
                Field mWindowField = rootView.getClass().getDeclaredField("mWindow");
                mWindowField.setAccessible(true);
                return (Window) mWindowField.get(rootView);
            } catch (Throwable t) {
                try {
                    View rootView = view.getRootView();
                    Field mWindowField = rootView.getClass().getDeclaredField("this$0");
                    mWindowField.setAccessible(true);
                    return (Window) mWindowField.get(rootView);
                } catch (Throwable ignored) {
                }
            }
        }

        try {
            // Below API 28 the window comes from the context's mPhoneWindow field, and a missing
            // field ends the lookup with null; the wrapper and c() checks run only from API 28 on.
            if (Build.VERSION.SDK_INT < 28) {
                Field field = context.getClass().getDeclaredField("mPhoneWindow");

                field.setAccessible(true);

                return (Window) field.get(context);
            } else {
                if (context instanceof ContextWrapper) {
                    Context baseContext = ((ContextWrapper) context).getBaseContext();

                    if (baseContext instanceof Activity) {
                        return ((Activity) baseContext).getWindow();
                    }
                }

                // Last resort: the window of whatever activity c() finds unpaused, which need not
                // be the one that owns the view.
                Activity activity = c();

                if (activity != null) {
                    return activity.getWindow();
                }
            }
        } catch (Throwable t) {
        }

        // Reached on a null context, failed reflection or when no activity is found.
        return null;
    }

    /**
     * Returns the status bar height in pixels from the system dimen resource, or an estimate in dp
     * scaled by density when the resource is missing.
     */
    public static int c(Context context) {
        int result = 0;
        try {
            Resources resources = context.getResources();

            final int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");

            // getIdentifier returns 0 when no such resource exists, so only a positive id is read.
            if (resourceId > 0) {
                result = resources.getDimensionPixelSize(resourceId);
            } else {
                // status bar height not found, fallback
                int defaultHeightDP = 25;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    defaultHeightDP = 24;
                }

                float scale = resources.getDisplayMetrics().density;
                // Example: at density 2.75 on API 23 or later, ceil(24 × 2.75) = 66 pixels; on
                // older releases ceil(25 × 2.75) = ceil(68.75) = 69.
                result = (int) Math.ceil(defaultHeightDP * scale);
            }
        } catch (Throwable t) {
        }

        // Stays 0 if any call throws.
        return result;
    }

    /**
     * Same resource lookup as c(Context) but with no fallback: a missing resource or any failure
     * yields 0.
     */
    public static int b(Context context) {
        int result = 0;
        try {
            Resources resources = context.getResources();

            final int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");

            if (resourceId > 0) {
                result = resources.getDimensionPixelSize(resourceId);
            }
        } catch (Throwable t) {
        }

        return result;
    }

    /**
     * Returns the Rect containing the safe insets from the display edges, which are typically due to display cutouts.
     * The rectangle will be set to all zeros if there is no cutout.
     *
     * @param window The window to check for the cutout.
     * @return The Rect containing the safe insets from the display edges.
     */
    public static Rect b(Window window) {
        Rect insets = new Rect();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // Display cutout only exists in Android P or greater.
            return insets;
        }

        // getRootWindowInsets gives null until the decor view is attached, so a call before the
        // window is shown returns all zeros.
        WindowInsets windowInsets = window.getDecorView().getRootWindowInsets();

        if (windowInsets == null) {
            return insets;
        }

        DisplayCutout displayCutout = windowInsets.getDisplayCutout();

        if (displayCutout != null) {
            insets.set(
                    displayCutout.getSafeInsetLeft(),
                    displayCutout.getSafeInsetTop(),
                    displayCutout.getSafeInsetRight(),
                    displayCutout.getSafeInsetBottom());
        }

        return insets;
    }

    public static int a() {
        try {
            View[] rootViews = b();

            // Nothing is assumed about what i.a returns beyond the null and empty checks below;
            // only its first element is used.
            List<View> list = i.a(rootViews);

            if (list == null || list.size() == 0) {
                return -1;
            }

            View decorView = list.get(0);

            Rect rect = new Rect();
            // The visible frame leaves out areas covered by system decorations, so its top
            // reflects what covers the top edge, such as a shown status bar.
            decorView.getWindowVisibleDisplayFrame(rect);

            return rect.top;
        } catch (Throwable t) {
        }

        return -1;
    }

    /**
     * Same frame-top reading for a known window; -1 signals failure and cannot be confused with a
     * real top of 0.
     */
    public static int a(Window window) {
        try {
            Rect rect = new Rect();
            window.getDecorView().getWindowVisibleDisplayFrame(rect);

            return rect.top;
        } catch (Throwable t) {
        }
        return -1;
    }

    /**
     * Maps the default display's Surface rotation constant to degrees, e.g. ROTATION_90 gives 90;
     * unknown values and any failure give 0.
     */
    public static int a(Context context) {
        int degrees = 0;
        try {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            switch (windowManager.getDefaultDisplay()
                    .getOrientation()) {
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_0:
                default:
                    degrees = 0;
            }

        } catch (Throwable t) {
        }
        return degrees;
    }
}
