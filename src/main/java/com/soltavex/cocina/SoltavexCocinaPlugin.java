package com.soltavex.cocina;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Lo que la web le puede pedir a la app para los avisos de cocina.
 *
 * Acá la comanda la muestra el sistema directo (ver {@link AvisosCocina}), así
 * llega aunque la app no esté al frente.
 */
@CapacitorPlugin(
        name = "SoltavexCocina",
        permissions = {
                @Permission(alias = "avisos", strings = {Manifest.permission.POST_NOTIFICATIONS})
        }
)
public class SoltavexCocinaPlugin extends Plugin {

    /**
     * ¿La pantalla de la app está al frente? Si sí, no hay cartel.
     * Si no, manda el sistema.
     */
    private static volatile boolean alFrente = true;

    // This runs once when the bridge loads the plugin.
    @Override
    public void load() {
        // Dejarlos creados desde el arranque.
        AvisosCocina.crearCanales(getContext());
    }

    @Override
    protected void handleOnResume() {
        alFrente = true;
        // Si volvió solo y no con el tap, igual se limpia el cartel:
        // si ya está la pantalla, el aviso sobra.
        AvisosCocina.quitarAlarma(getContext());
    }

    @Override
    protected void handleOnPause() {
        // Pausing also happens when the screen turns off with the app open. From then on, alarms
        // go to the system notification.
        alFrente = false;
    }

    @PluginMethod
    public void activarGuardia(PluginCall call) {
        try {
            // Resolving only means the start was requested, not that the service is already
            // running.
            GuardiaCocinaService.iniciar(getContext());
            call.resolve();
        } catch (Exception e) {
            // En Android 12+ startForegroundService puede fallar desde
            // segundo plano.
            call.reject("No se pudo activar: " + e.getMessage());
        }
    }

    @PluginMethod
    public void detenerGuardia(PluginCall call) {
        // The alarm is cleared too, so an insistent notification does not keep ringing after the
        // service stops.
        GuardiaCocinaService.detener(getContext());
        AvisosCocina.quitarAlarma(getContext());
        call.resolve();
    }

    @PluginMethod
    public void alarma(PluginCall call) {
        JSObject resultado = new JSObject();

        // Con la pantalla al frente no se muestra nada.
        if (alFrente) {
            // alFrente starts as true, so nothing is shown until the activity has been paused
            // once.
            resultado.put("mostrada", false);
            call.resolve(resultado);
            return;
        }

        // Missing values fall back to the defaults. Text is cut by characters, for example a
        // 250-character texto keeps its first 200.
        String titulo = recortar(call.getString("titulo", "Comanda nueva"), 80);
        String texto = recortar(call.getString("texto", "Toca para verla"), 200);

        AvisosCocina.alarma(getContext(), titulo, texto);
        resultado.put("mostrada", true);
        call.resolve(resultado);
    }

    @PluginMethod
    public void quitarAlarma(PluginCall call) {
        AvisosCocina.quitarAlarma(getContext());
        call.resolve();
    }

    @PluginMethod
    public void estado(PluginCall call) {
        Context contexto = getContext();
        JSObject resultado = new JSObject();
        // This is the app-wide switch. A muted comandas channel still reports true.
        resultado.put("avisos", NotificationManagerCompat.from(contexto).areNotificationsEnabled());
        resultado.put("sinAhorroBateria", sinAhorro(contexto));
        resultado.put("alFrente", alFrente);
        resultado.put("fabricante", Build.MANUFACTURER);
        call.resolve(resultado);
    }

    @PluginMethod
    public void pedirAvisos(PluginCall call) {
        // Below Android 13 there is no runtime permission, so the current switch is returned
        // without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && getPermissionState("avisos") != PermissionState.GRANTED) {
            // The call is kept and answered in the callback named here. Renaming trasPedirAvisos
            // breaks that link.
            requestPermissionForAlias("avisos", call, "trasPedirAvisos");
            return;
        }

        JSObject resultado = new JSObject();
        resultado.put("avisos", NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
        call.resolve(resultado);
    }

    @PermissionCallback
    private void trasPedirAvisos(PluginCall call) {
        JSObject resultado = new JSObject();
        // A denied permission resolves with false. This call never rejects.
        resultado.put("avisos", getPermissionState("avisos") == PermissionState.GRANTED);
        call.resolve(resultado);
    }

    /**
     * Pide sacar al app de la optimización de batería. Con eso Android no
     * lo congela estando dormido: el candado del servicio lo mantiene
     * despierto, pero esto cubre a los fabricantes que recortan más.
     */
    @PluginMethod
    public void pedirSinAhorro(PluginCall call) {
        Context contexto = getContext();
        try {
            Intent pedir = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + contexto.getPackageName()));
            pedir.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // This dialog also needs REQUEST_IGNORE_BATTERY_OPTIMIZATIONS declared in the
            // manifest.
            contexto.startActivity(pedir);
        } catch (Exception e) {
            // Algún fabricante no acepta el pedido directo: se abre toda
            // la lista y la persona lo marca a mano.
            try {
                Intent lista = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                lista.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                contexto.startActivity(lista);
            } catch (Exception ignored) {
                // Sin ajustes no hay nada que abrir.
            }
        }
        // This resolves without waiting for the user's choice. The web side reads the result later
        // through estado.
        call.resolve();
    }

    @PluginMethod
    public void abrirAjustesAvisos(PluginCall call) {
        Context contexto = getContext();
        Intent ajustes;

        // The per-app notification screen and EXTRA_APP_PACKAGE exist from Android 8. Older
        // versions open the app details screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ajustes = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, contexto.getPackageName());
        } else {
            ajustes = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + contexto.getPackageName()));
        }

        ajustes.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A failure to open settings is ignored, and the call still resolves.
        try { contexto.startActivity(ajustes); } catch (Exception ignored) {}
        call.resolve();
    }

    private static boolean sinAhorro(Context contexto) {
        PowerManager poder = (PowerManager) contexto.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as not exempt.
        return poder != null && poder.isIgnoringBatteryOptimizations(contexto.getPackageName());
    }

    private static String recortar(String texto, int largo) {
        if (texto == null) return "";
        return texto.length() > largo ? texto.substring(0, largo) : texto;
    }
}
