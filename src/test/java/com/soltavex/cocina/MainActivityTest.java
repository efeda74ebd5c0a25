/*
 * Checks how MainActivity treats the screen and the order alarm depending on how it was opened.
 * From the launcher it loads the SoltavexCocina plugin and keeps the screen on, without showing
 * over the lock screen. An intent whose alarm extra is true, at cold start or as a new intent,
 * turns on show-when-locked and turn-screen-on and cancels the alarm.
 */
package com.soltavex.cocina;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Shadow of the application's notification manager, so alarms posted through the application
     * are visible whichever activity the test builds.
     */
    private final ShadowNotificationManager avisos =
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));

    @Test
    public void abreLaAppDesdeElLanzador() {
        MainActivity app = App.abrir(App.intent(null)).setup().get();

        assertNotNull(app.getBridge().getPlugin("SoltavexCocina"));
        assertTrue((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertFalse(shadowOf(app).getShowWhenLocked());
        assertFalse(shadowOf(app).getTurnScreenOn());
    }

    @Test
    public void laAlarmaDespiertaLaPantallaYSeQuita() {
        // Cold start from the alarm's tap, before the activity is resumed.
        AvisosCocina.alarma(RuntimeEnvironment.getApplication(), "Mesa 2", "3 empanadas");
        // Only create() is driven, so the flags and the cancel must already happen during
        // onCreate.
        MainActivity fria = App.abrir(App.intent(true)).create().get();
        assertTrue(shadowOf(fria).getShowWhenLocked());
        assertTrue(shadowOf(fria).getTurnScreenOn());
        assertNull(avisos.getNotification(AvisosCocina.ID_ALARMA));

        // A running activity: only the alarm's tap wakes it.
        ActivityController<MainActivity> abierta = App.abrir(App.intent(null)).setup();
        AvisosCocina.alarma(RuntimeEnvironment.getApplication(), "Mesa 5", "1 flan");
        // With the extra false, the flags stay off and the alarm stays posted, so receiving a new
        // intent alone changes nothing.
        abierta.newIntent(App.intent(false));
        assertFalse(shadowOf(abierta.get()).getShowWhenLocked());
        assertNotNull(avisos.getNotification(AvisosCocina.ID_ALARMA));
        // Same instance: the true extra, delivered as a new intent, now sets both flags and
        // removes the alarm.
        abierta.newIntent(App.intent(true));
        assertTrue(shadowOf(abierta.get()).getShowWhenLocked());
        assertTrue(shadowOf(abierta.get()).getTurnScreenOn());
        assertNull(avisos.getNotification(AvisosCocina.ID_ALARMA));
    }
}
