/*
 * Makes NotificationManager.canUseFullScreenIntent report whether the application currently holds
 * USE_FULL_SCREEN_INTENT. Tests then switch full-screen alarms on by granting that permission, as
 * SoltavexCocinaPluginTest does.
 */
package com.soltavex.cocina;

import android.Manifest;
import android.app.NotificationManager;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Stand-in for the host's notification service, which Robolectric leaves out of canUseFullScreenIntent
 * (always false): here it follows the app's USE_FULL_SCREEN_INTENT permission, as Android 14 does.
 */
@Implements(NotificationManager.class)
public class ShadowFullScreenNotificationManager extends ShadowNotificationManager {

    @Implementation
    protected boolean canUseFullScreenIntent() {
        // Read on every call, so a grant made partway through a test applies to the next alarm.
        return RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.USE_FULL_SCREEN_INTENT)
                == PackageManager.PERMISSION_GRANTED;
    }
}
