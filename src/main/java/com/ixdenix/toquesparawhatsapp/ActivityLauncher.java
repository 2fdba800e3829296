/*
 * Starts a class of this app chosen by its simple name, resolved under the app's package name. An
 * Activity subclass is started with an intent passed through ActivityTracker; any other class is
 * instantiated and each of its declared methods named runIntent is called with the calling
 * activity. launchIntent sends a prepared intent through the same ActivityTracker path.
 */
package com.ixdenix.toquesparawhatsapp;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ActivityLauncher {
    public static void launchActivityByName(Activity activity, String activityName, String debugMsg) {
        // For example, package name p and activityName X give the class name p.X.
        String className = activity.getPackageName() + "." + activityName;

        try {
            Class<?> activityClass = Class.forName(className);
            if (Activity.class.isAssignableFrom(activityClass)) {
                Intent intent = new Intent(activity, activityClass);
                // FLAG_ACTIVITY_CLEAR_TOP means that if the target is already in the task, the
                // activities above it are finished.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ActivityTracker.track();
                ActivityTracker.launch(activity, new StartActivityAction(activity, intent));
            } else {
                Object instance = activityClass.newInstance();
                for (Method method : activityClass.getDeclaredMethods()) {
                    if (method.getName().equals("runIntent")) {
                        try {
                            method.invoke(instance, activity);
                        } catch (InvocationTargetException e) {
                            // Errors thrown by runIntent are ignored.
                        }
                    }
                }
            }
        } catch (ClassNotFoundException e) {
        } catch (InstantiationException | IllegalAccessException e) {
            // Classes that cannot be instantiated or accessed are ignored.
        }
    }

    public static void launchIntent(Activity activity, Intent intent) {
        ActivityTracker.track();
        ActivityTracker.launch(activity, new StartActivityAction(activity, intent));
    }
}
