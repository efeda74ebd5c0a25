/*
 * Checks the guard service from the page's call to its shutdown. activarGuardia must start
 * GuardiaCocinaService, and detenerGuardia must stop it and clear any posted order alarm. While
 * running, the service must hold a foreground notice plus CPU and Wi-Fi locks until it is
 * destroyed. Robolectric only records a service start, so the lifecycle test builds the service by
 * hand from the recorded intent.
 */
package com.soltavex.cocina;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
public class GuardiaCocinaServiceTest {

    /**
     * JUnit makes a new instance per test, so each test gets its own resumed activity with a
     * loaded bridge.
     */
    private final MainActivity app = App.abrir(App.intent(null)).setup().get();

    /** The page asks for the guard, and Android gets the service's start. */
    private Intent activar() throws Exception {
        assertTrue(App.llamar(app, "activarGuardia", "{}").getBoolean("success"));
        // Robolectric records the start without running the service. The intent is returned so a
        // test can build the service from it.
        Intent iniciado = shadowOf(app).getNextStartedService();
        assertEquals(GuardiaCocinaService.class.getName(), iniciado.getComponent().getClassName());
        return iniciado;
    }

    @Test
    public void activarYDetenerGuardia() throws Exception {
        activar();
        // Posted before the stop so the test can show that stopping the guard also cancels it.
        AvisosCocina.alarma(app, "Mesa 1", "Agua");

        assertTrue(App.llamar(app, "detenerGuardia", "{}").getBoolean("success"));
        assertEquals(GuardiaCocinaService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(AvisosCocina.ID_ALARMA));
    }

    @Test
    public void elServicioMantieneDespierto() throws Exception {
        Intent intent = activar();
        ServiceController<GuardiaCocinaService> controlador = Robolectric.buildService(GuardiaCocinaService.class, intent).create();
        GuardiaCocinaService servicio = controlador.get();
        // Called directly to read the return value. START_STICKY asks Android to restart the
        // service after its process is killed.
        assertEquals(Service.START_STICKY, servicio.onStartCommand(intent, 0, 1));

        ShadowService sombra = shadowOf(servicio);
        assertEquals(AvisosCocina.ID_GUARDIA, sombra.getLastForegroundNotificationId());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, servicio.getForegroundServiceType());
        Notification fijo = sombra.getLastForegroundNotification();
        assertEquals(AvisosCocina.CANAL_GUARDIA, fijo.getChannelId());
        // Masked, so other flags on the notice do not affect the check.
        assertTrue((fijo.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent tap = shadowOf(fijo.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // With a default of true, this passes only when the extra is present and false, so tapping
        // the guard notice never counts as an alarm tap.
        assertFalse(tap.getBooleanExtra(AvisosCocina.EXTRA_DESDE_ALARMA, true));

        PowerManager.WakeLock cpu = ShadowPowerManager.getLatestWakeLock();
        ShadowWifiManager wifi = shadowOf(app.getApplicationContext().getSystemService(WifiManager.class));
        assertTrue(cpu.isHeld());
        // A lock that is not reference-counted is freed by one release, however many times it was
        // acquired.
        assertFalse(shadowOf(cpu).isReferenceCounted());
        assertEquals(1, wifi.getActiveLockCount());

        // A second start takes no new locks.
        controlador.startCommand(0, 2);
        assertSame(cpu, ShadowPowerManager.getLatestWakeLock());
        assertEquals(1, wifi.getActiveLockCount());
        // A null binder means the service can only be started, not bound.
        assertNull(servicio.onBind(intent));

        // onDestroy must release both locks: the CPU lock is no longer held and no Wi-Fi lock
        // stays active.
        controlador.destroy();
        assertFalse(cpu.isHeld());
        assertEquals(0, wifi.getActiveLockCount());
    }
}
