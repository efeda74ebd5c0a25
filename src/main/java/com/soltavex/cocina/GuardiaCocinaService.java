package com.soltavex.cocina;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.ServiceCompat;

/**
 * El servicio que mantiene viva la pantalla de cocina cuando el celular se
 * deja en la mesada, con la pantalla apagada y otra app al frente: un
 * servicio en primer plano con los candados de CPU y WiFi.
 *
 * Corre como "en primer plano": la notificación fija de {@link AvisosCocina}
 * es lo que se ve y a la vez lo que le impide a Android cortarlo.
 */
public class GuardiaCocinaService extends Service {

    /**
     * Both locks are null until the first onStartCommand and go back to null in onDestroy.
     */
    private PowerManager.WakeLock cpu;
    private WifiManager.WifiLock wifi;

    /** Lo prende. */
    public static void iniciar(Context contexto) {
        Intent intent = new Intent(contexto, GuardiaCocinaService.class);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8, a service started this way must call startForeground within a few
            // seconds or the system stops the app. onStartCommand does that before anything else.
            contexto.startForegroundService(intent);
        } else {
            contexto.startService(intent);
        }
    }

    public static void detener(Context contexto) {
        contexto.stopService(new Intent(contexto, GuardiaCocinaService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int idInicio) {
        AvisosCocina.crearCanales(this);

        // Antes de Android 14 se manda 0 como tipo.
        int tipo = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Android 14 exige declarar un uso: SPECIAL_USE.
            // No es un reproductor de música ni nada de la lista.
            tipo = ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE;
        }

        // This runs on every start command. The same id updates the one notification, and the
        // SPECIAL_USE type must also be declared for this service in the manifest.
        ServiceCompat.startForeground(this, AvisosCocina.ID_GUARDIA, AvisosCocina.guardia(this), tipo);
        tomarCandados();

        // Si el sistema lo corta por falta de memoria, lo recrea.
        return START_STICKY;
    }

    /** CPU y WiFi: que el reloj y el WebSocket sigan corriendo con la pantalla apagada. */
    @SuppressWarnings("deprecation")
    private void tomarCandados() {
        // The null checks keep repeated starts from creating new locks. Without reference
        // counting, one release frees each lock however many acquires happened.
        if (cpu == null) {
            PowerManager poder = (PowerManager) getSystemService(POWER_SERVICE);
            if (poder != null) {
                // A partial wake lock keeps the CPU running, not the screen. It has no timeout, so
                // it lasts until onDestroy.
                cpu = poder.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "soltavex:cocina");
                cpu.setReferenceCounted(false);
                cpu.acquire();
            }
        }
        if (wifi == null) {
            // WifiManager is taken from the application context so the lock does not hold on to
            // the service.
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            if (wm != null) {
                // WIFI_MODE_FULL_LOW_LATENCY exists from Android 10. The older mode is deprecated,
                // which is what the suppression covers.
                int modo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                        : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
                wifi = wm.createWifiLock(modo, "soltavex:cocina");
                wifi.setReferenceCounted(false);
                wifi.acquire();
            }
        }
    }

    @Override
    public void onDestroy() {
        if (cpu != null && cpu.isHeld()) cpu.release();
        if (wifi != null && wifi.isHeld()) wifi.release();
        cpu = null;
        wifi = null;
        super.onDestroy();
    }

    // No es un servicio "enlazado": la app le habla con iniciar/detener,
    // no con un objeto que pase en el medio.
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
