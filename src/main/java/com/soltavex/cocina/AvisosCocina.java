package com.soltavex.cocina;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Los avisos de la cocina. Son dos, y es importante no
 * mezclarlos:
 *
 *  1) {@link #CANAL_GUARDIA}: el aviso fijo y silencioso que el servicio
 *     muestra en segundo plano para que Android lo deje vivo.
 *
 *  2) {@link #CANAL_COMANDAS}: el aviso de comanda nueva, el que debe
 *     sonar y despertar la pantalla.
 */
public final class AvisosCocina {

    /**
     * Once a channel exists, Android keeps its sound, importance and vibration and ignores later
     * changes made here. Changing those settings on an installed app needs a new id.
     */
    public static final String CANAL_GUARDIA = "guardia";
    public static final String CANAL_COMANDAS = "comandas";

    /**
     * The service keeps ID_GUARDIA. Every alarm reuses ID_ALARMA, so a new one replaces the
     * previous one instead of stacking.
     */
    public static final int ID_GUARDIA = 1;
    public static final int ID_ALARMA = 2;

    /** Marca del intent para que la app sepa que se abrió por una comanda. */
    public static final String EXTRA_DESDE_ALARMA = "desdeAlarma";

    private AvisosCocina() {}

    /**
     * Crea los canales. Si ya existen, Android no vuelve a crearlos, así
     * que es seguro llamarlo muchas veces.
     */
    public static void crearCanales(Context contexto) {
        // Channels only exist from Android 8. On older versions the sound and vibration come from
        // the builder in alarma, which is why they are set in both places.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationManager manager = contexto.getSystemService(NotificationManager.class);
        if (manager == null) return;

        // Baja y silenciosa: solo mantiene vivo el servicio.
        NotificationChannel guardia = new NotificationChannel(
                CANAL_GUARDIA, "Cocina activa", NotificationManager.IMPORTANCE_LOW
        );
        guardia.setDescription("Aviso fijo mientras el celular recibe comandas.");
        guardia.setShowBadge(false);
        manager.createNotificationChannel(guardia);

        NotificationChannel comandas = new NotificationChannel(
                CANAL_COMANDAS, "Comandas nuevas", NotificationManager.IMPORTANCE_HIGH
        );
        comandas.setDescription("Suena fuerte cuando llega una comanda nueva o un cambio.");
        // USAGE_ALARM plays the sound on the alarm stream, so it follows the alarm volume rather
        // than the notification volume.
        comandas.setSound(sonido(contexto), new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        comandas.enableVibration(true);
        // Wait 0 ms, then three 600 ms pulses with 300 ms pauses between them: 2400 ms in all. The
        // builder in alarma repeats the same pattern.
        comandas.setVibrationPattern(new long[]{0, 600, 300, 600, 300, 600});
        comandas.enableLights(true);
        comandas.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        comandas.setBypassDnd(true);
        manager.createNotificationChannel(comandas);
    }

    /** El sonido de la comanda, guardado dentro de la app. */
    static Uri sonido(Context contexto) {
        // The URI uses the package name and the raw resource id. An existing channel keeps the URI
        // it was created with.
        return Uri.parse("android.resource://" + contexto.getPackageName() + "/" + R.raw.comanda);
    }

    /** Toca el aviso → abre la app. */
    static PendingIntent abrirApp(Context contexto, boolean desdeAlarma, int codigo) {
        Intent abrir = new Intent(contexto, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(EXTRA_DESDE_ALARMA, desdeAlarma);

        // PendingIntents that differ only in extras count as the same one. Without distinct
        // request codes (10, 11, 12), FLAG_UPDATE_CURRENT would overwrite desdeAlarma on the other
        // notification. Android 12+ requires FLAG_IMMUTABLE or FLAG_MUTABLE.
        return PendingIntent.getActivity(
                contexto, codigo, abrir,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /** El aviso fijo que mantiene vivo el servicio. */
    static Notification guardia(Context contexto) {
        return new NotificationCompat.Builder(contexto, CANAL_GUARDIA)
                .setSmallIcon(R.drawable.ic_stat_cocina)
                .setContentTitle("Cocina activa")
                .setContentText("Recibiendo comandas. Si llega una, suena aunque salgas de la app.")
                .setOngoing(true)
                .setShowWhen(false)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(abrirApp(contexto, false, 10))
                .build();
    }

    /**
     * La alarma de comanda: suena fuerte y, si se puede, encima de la
     * pantalla bloqueada. Se puede llamar varias veces seguidas; cada
     * llamada reemplaza a la anterior y vuelve a sonar.
     */
    public static void alarma(Context contexto, String titulo, String texto) {
        // Channels are recreated in case the user deleted them or this runs before the plugin
        // loads. Existing channels are left as they are.
        crearCanales(contexto);

        NotificationManager manager = contexto.getSystemService(NotificationManager.class);
        if (manager == null) return;

        NotificationCompat.Builder aviso = new NotificationCompat.Builder(contexto, CANAL_COMANDAS)
                .setSmallIcon(R.drawable.ic_stat_cocina)
                .setContentTitle(titulo)
                .setContentText(texto)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSound(sonido(contexto), AudioManager.STREAM_ALARM)
                .setVibrate(new long[]{0, 600, 300, 600, 300, 600})
                .setAutoCancel(true)
                .setTimeoutAfter(180000)
                .setContentIntent(abrirApp(contexto, true, 11));

        // Encima de la pantalla bloqueada. En Android 14+ hace
        // falta el permiso USE_FULL_SCREEN_INTENT; si no lo tiene, el aviso
        // igual sale, pero solo arriba, sin despertar la pantalla sola.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || manager.canUseFullScreenIntent()) {
            aviso.setFullScreenIntent(abrirApp(contexto, true, 12), true);
        }

        Notification notificacion = aviso.build();
        // FLAG_INSISTENT: sigue sonando hasta que el usuario lo abre.
        notificacion.flags |= Notification.FLAG_INSISTENT;

        // Posting again under the same id replaces the alarm and, with FLAG_INSISTENT, starts the
        // sound again.
        manager.notify(ID_ALARMA, notificacion);
    }

    /** Quita el cartel de la comanda (ya se vio o la cerraron). */
    public static void quitarAlarma(Context contexto) {
        NotificationManager manager = contexto.getSystemService(NotificationManager.class);
        if (manager != null) manager.cancel(ID_ALARMA);
    }
}
