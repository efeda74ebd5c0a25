/*
 * Test helpers that open MainActivity under Robolectric and drive the SoltavexCocina plugin the
 * way the page does. abrir sets the WebView package and builds the activity. enviar posts a JSON
 * message with a fresh callback id to the bridge's androidBridge interface. respuesta then pumps
 * the main looper through esperar until the last evaluated script carries that id, and parses the
 * JSON object inside it. llamar chains the two for calls that answer at once.
 */
package com.soltavex.cocina;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Opens the app as Android does, and calls its plugin as the web page does: through the bridge. */
final class App {
    /**
     * Counter behind the callback ids. It is pre-incremented, so the first id is "1", and nothing
     * here resets it, so ids stay distinct across all tests in one run.
     */
    private static int llamadas;

    private App() {}

    /** The launcher intent, or an alarm's tap where desdeAlarma is given. */
    static Intent intent(Boolean desdeAlarma) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.soltavex.cocina", MainActivity.class.getName());
        // A null desdeAlarma leaves the extra out entirely, which is not the same as false:
        // MainActivityTest passes false to show that only a true extra wakes the screen.
        return desdeAlarma == null ? intent : intent.putExtra(AvisosCocina.EXTRA_DESDE_ALARMA, desdeAlarma);
    }

    static ActivityController<MainActivity> abrir(Intent intent) {
        // The host's WebView package, which Capacitor checks before loading the page.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.43";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Only builds the controller. The caller picks how far to drive the lifecycle, such as
        // setup() for a resumed activity or create() alone for a cold start.
        return Robolectric.buildActivity(MainActivity.class, intent);
    }

    /** Posts the call to the bridge's JavaScript interface and returns its callback id. */
    static String enviar(MainActivity app, String metodo, String opciones) {
        String id = String.valueOf(++llamadas);
        // The Robolectric shadow returns the object the bridge registered under androidBridge, so
        // the message reaches it without any page running.
        MessageHandler handler = (MessageHandler) shadowOf(app.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        // Built by concatenation, so metodo must need no JSON escaping and opciones must already
        // be JSON text, such as "{}" or "{\"titulo\":\"Mesa 1\"}".
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"SoltavexCocina\","
                + "\"methodName\":\"" + metodo + "\",\"options\":" + opciones + "}");
        return id;
    }

    /** The answer that reaches the page for that call: {success, data} or {success, error}. */
    static JSONObject respuesta(MainActivity app, String id) throws Exception {
        WebView web = app.getBridge().getWebView();
        // Only the latest evaluated script is checked, so a later answer to another call would
        // hide this one. Callers await one call at a time.
        String marca = "\"callbackId\":\"" + id + "\"";
        // String.valueOf turns a null script into the text "null", so the check cannot throw
        // before any script has run.
        esperar(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains(marca));
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // The answer object sits inside surrounding JavaScript. Cutting from the first '{' to the
        // last '}' keeps just that object, nested data included.
        return new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1));
    }

    static JSONObject llamar(MainActivity app, String metodo, String opciones) throws Exception {
        return respuesta(app, enviar(app, metodo, opciones));
    }

    /** The plugin runs on the bridge's thread: runs the main looper until it is done, for 5 s at most. */
    static void esperar(BooleanSupplier listo) throws InterruptedException {
        // Up to 500 passes of 10 ms each, about 5 s. Each pass idles the main looper so that work
        // the bridge thread posted back to it, such as evaluating the answer, gets to run.
        for (int i = 0; i < 500 && !listo.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks once more after the loop, so a condition met on the final pass still counts.
        // Otherwise the test fails instead of hanging.
        if (!listo.getAsBoolean()) throw new AssertionError("the bridge did not answer");
    }
}
