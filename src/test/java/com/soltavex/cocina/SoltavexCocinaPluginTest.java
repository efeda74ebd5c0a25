/*
 * Calls each method of the SoltavexCocina plugin from the page side and checks what reaches
 * Android. That covers the notification channels, the order alarm, state reporting, and permission
 * and settings requests. abrir gives every test a resumed MainActivity, and datos sends a call
 * through App and requires success before returning its data. Pausing and resuming the controller
 * moves the app to the back and front, which decides whether an alarm is posted.
 */
package com.soltavex.cocina;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class SoltavexCocinaPluginTest {

    private ActivityController<MainActivity> controlador;
    private MainActivity app;
    private NotificationManager manager;
    private ShadowNotificationManager avisos;

    @Before
    public void abrir() {
        controlador = App.abrir(App.intent(null)).setup();
        app = controlador.get();
        manager = app.getSystemService(NotificationManager.class);
        avisos = shadowOf(manager);
    }

    /** Calls the plugin from the page and returns the data of its answer, which must be a success. */
    private JSONObject datos(String metodo, String opciones) throws Exception {
        JSONObject respuesta = App.llamar(app, metodo, opciones);
        // The whole answer is the failure message, so a rejected call shows its error.
        assertTrue(respuesta.toString(), respuesta.getBoolean("success"));
        // optJSONObject gives null rather than throwing when the answer has no data.
        return respuesta.optJSONObject("data");
    }

    private static String texto(Notification aviso, String clave) {
        // A missing extra throws here, which fails the test.
        return aviso.extras.getCharSequence(clave).toString();
    }

    @Test
    public void alCargarCreaLosCanales() {
        NotificationChannel guardia = manager.getNotificationChannel(AvisosCocina.CANAL_GUARDIA);
        assertEquals(NotificationManager.IMPORTANCE_LOW, guardia.getImportance());
        assertFalse(guardia.canShowBadge());

        NotificationChannel comandas = manager.getNotificationChannel(AvisosCocina.CANAL_COMANDAS);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, comandas.getImportance());
        // The sound is the raw resource addressed by its numeric id. The next line checks that
        // this id is the one named comanda.
        assertEquals(Uri.parse("android.resource://com.soltavex.cocina/" + R.raw.comanda), comandas.getSound());
        assertEquals("comanda", app.getResources().getResourceEntryName(R.raw.comanda));
        assertEquals(AudioAttributes.USAGE_ALARM, comandas.getAudioAttributes().getUsage());
        // Android reads this as alternating off and on times in ms: no delay, then three 600 ms
        // pulses with 300 ms gaps.
        assertArrayEquals(new long[]{0, 600, 300, 600, 300, 600}, comandas.getVibrationPattern());
        assertTrue(comandas.shouldShowLights());
        assertEquals(Notification.VISIBILITY_PUBLIC, comandas.getLockscreenVisibility());
        assertTrue(comandas.canBypassDnd());
    }

    @Test
    public void alFrenteSigueALaActividad() throws Exception {
        controlador.pause();
        assertFalse(datos("estado", "{}").getBoolean("alFrente"));
        AvisosCocina.alarma(app, "Mesa 3", "2 cafés");

        // Resuming alone clears the alarm posted while paused, with no plugin call.
        controlador.resume();
        assertTrue(datos("estado", "{}").getBoolean("alFrente"));
        assertNull(avisos.getNotification(AvisosCocina.ID_ALARMA));
    }

    @Test
    public void alarmaSuenaSoloConLaAppDetras() throws Exception {
        // While resumed, nothing is posted and mostrada is false, so an order arriving in the
        // foreground makes no sound.
        assertFalse(datos("alarma", "{\"titulo\":\"Mesa 1\"}").getBoolean("mostrada"));
        assertEquals(0, avisos.size());

        controlador.pause();
        assertTrue(datos("alarma", "{\"titulo\":\"Mesa 4\",\"texto\":\"2 milanesas\"}").getBoolean("mostrada"));
        datos("alarma", "{\"titulo\":\"Mesa 8\",\"texto\":\"1 flan\"}");
        // Both alarms use ID_ALARMA, so the second replaces the first and only its title and text
        // remain.
        assertEquals(1, avisos.size());
        Notification comanda = avisos.getNotification(AvisosCocina.ID_ALARMA);
        assertEquals(AvisosCocina.CANAL_COMANDAS, comanda.getChannelId());
        assertEquals("Mesa 8", texto(comanda, Notification.EXTRA_TITLE));
        assertEquals("1 flan", texto(comanda, Notification.EXTRA_TEXT));
        // Only these two bits are compared. FLAG_INSISTENT repeats the sound until the user
        // handles it.
        int flags = Notification.FLAG_INSISTENT | Notification.FLAG_AUTO_CANCEL;
        assertEquals(flags, comanda.flags & flags);
        // The alarm removes itself after 180000 ms, which is three minutes.
        assertEquals(180000, comanda.getTimeoutAfter());
        Intent tap = shadowOf(comanda.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra(AvisosCocina.EXTRA_DESDE_ALARMA, false));
        // Without the USE_FULL_SCREEN_INTENT grant, canUseFullScreenIntent answers false, so no
        // full-screen intent is attached.
        assertNull(comanda.fullScreenIntent);

        // Full screen only where Android allows it.
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.USE_FULL_SCREEN_INTENT);
        // Empty options leave out both fields, so the default title and text are used.
        datos("alarma", "{}");
        comanda = avisos.getNotification(AvisosCocina.ID_ALARMA);
        assertTrue(shadowOf(comanda.fullScreenIntent).getSavedIntent().getBooleanExtra(AvisosCocina.EXTRA_DESDE_ALARMA, false));
        assertEquals("Comanda nueva", texto(comanda, Notification.EXTRA_TITLE));
        assertEquals("Toca para verla", texto(comanda, Notification.EXTRA_TEXT));

        // 250 characters exceed both limits, so the title must come back cut to 80 and the text to
        // 200.
        String largo = "x".repeat(250);
        datos("alarma", "{\"titulo\":\"" + largo + "\",\"texto\":\"" + largo + "\"}");
        comanda = avisos.getNotification(AvisosCocina.ID_ALARMA);
        assertEquals(80, texto(comanda, Notification.EXTRA_TITLE).length());
        assertEquals(200, texto(comanda, Notification.EXTRA_TEXT).length());
        controlador.resume();
    }

    @Test
    public void quitarAlarmaLaCancela() throws Exception {
        AvisosCocina.alarma(app, "Mesa 6", "Pizza");
        datos("quitarAlarma", "{}");
        assertNull(avisos.getNotification(AvisosCocina.ID_ALARMA));
    }

    @Test
    public void estadoLeeElSistema() throws Exception {
        // Both switches are set before the call, so the answer must come from reading the system
        // at call time.
        avisos.setNotificationsEnabled(false);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("com.soltavex.cocina", true);
        JSONObject estado = datos("estado", "{}");
        assertFalse(estado.getBoolean("avisos"));
        assertTrue(estado.getBoolean("sinAhorroBateria"));
        assertTrue(estado.getBoolean("alFrente"));
        assertEquals(Build.MANUFACTURER, estado.getString("fabricante"));
    }

    @Test
    public void pedirAvisosPreguntaSoloSinPermiso() throws Exception {
        // Two rounds: the first denies, and the second, on a fresh activity, grants.
        for (boolean concede : new boolean[]{false, true}) {
            // An activity takes one permission request at a time: the second answer gets a new one.
            if (concede) app = App.abrir(App.intent(null)).setup().get();
            String id = App.enviar(app, "pedirAvisos", "{}");
            // The request is made from the bridge thread, so the test waits until Robolectric has
            // recorded it before answering.
            App.esperar(() -> shadowOf(app).getLastRequestedPermission() != null);
            ShadowActivity.PermissionsRequest pedido = shadowOf(app).getLastRequestedPermission();
            assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, pedido.requestedPermissions);
            // Granted before the result is delivered, so the application's permission state
            // matches the result passed in.
            if (concede) shadowOf(app.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            // Delivering the result by hand completes the pending call, whose answer is then read
            // by its callback id.
            app.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, new int[]{
                    concede ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
            JSONObject respuesta = App.respuesta(app, id);
            assertTrue(respuesta.getBoolean("success"));
            assertEquals(concede, respuesta.getJSONObject("data").getBoolean("avisos"));
        }

        // Granted: answers the notifications switch without asking again.
        ShadowActivity.PermissionsRequest ultimo = shadowOf(app).getLastRequestedPermission();
        avisos.setNotificationsEnabled(false);
        // Permission is already held, so avisos follows the notifications switch, turned off just
        // above. The unchanged last request proves no new prompt was made.
        assertFalse(datos("pedirAvisos", "{}").getBoolean("avisos"));
        assertSame(ultimo, shadowOf(app).getLastRequestedPermission());
    }

    @Test
    public void pedirSinAhorroAbreElPedidoOLaLista() throws Exception {
        // Without checkActivities, Robolectric accepts any activity start, so the direct request
        // is the one recorded.
        datos("pedirSinAhorro", "{}");
        Intent pedido = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pedido.getAction());
        assertEquals("package:com.soltavex.cocina", pedido.getDataString());

        // Where nothing takes the request, the settings list opens.
        ComponentName lista = new ComponentName("com.android.settings", "Lista");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(lista);
        IntentFilter filtro = new IntentFilter(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        filtro.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(lista, filtro);
        // A settings activity now answers only the list action. With checkActivities on, an
        // unresolvable start fails, so the direct request finds no taker and the plugin opens the
        // list.
        shadowOf(app.getApplication()).checkActivities(true);
        datos("pedirSinAhorro", "{}");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void abrirAjustesAvisosAunqueNoAbra() throws Exception {
        datos("abrirAjustesAvisos", "{}");
        Intent ajustes = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, ajustes.getAction());
        assertEquals("com.soltavex.cocina", ajustes.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // Nothing is registered for the notification settings action now, yet the call still
        // succeeds and no start is recorded.
        shadowOf(app.getApplication()).checkActivities(true);
        datos("abrirAjustesAvisos", "{}");
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
