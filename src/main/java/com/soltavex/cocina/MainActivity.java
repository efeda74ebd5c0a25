package com.soltavex.cocina;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.getcapacitor.BridgeActivity;

/**
 * Entrada de la app. Acá se enchufa el plugin nuevo (sin esto no se
 * encuentra desde la web) y, si se abre por una alarma de comanda, se
 * despierta la pantalla.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle saved) {
        // Los plugins registrados a mano van ANTES de super.onCreate().
        registerPlugin(SoltavexCocinaPlugin.class);
        super.onCreate(saved);

        // La pantalla no se apaga sola mientras la app está al frente.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // This covers a cold start. onNewIntent covers an activity that was already on top.
        despertarSiEsAlarma(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Si ya estaba corriendo, el tap de la alarma llega acá.
        super.onNewIntent(intent);
        despertarSiEsAlarma(intent);
    }

    /**
     * Si se abrió tocando una comanda, enciende la pantalla y la muestra
     * aunque el teléfono estuviera bloqueado.
     */
    private void despertarSiEsAlarma(Intent intent) {
        // A missing extra counts as false, so launcher starts and taps on the service notification
        // never wake the screen.
        if (intent == null || !intent.getBooleanExtra(AvisosCocina.EXTRA_DESDE_ALARMA, false)) return;

        // From Android 8.1 these activity methods replace the window flags used below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );
        }

        // Ya la vieron: que deje de sonar.
        AvisosCocina.quitarAlarma(this);
    }
}
