/*
 * Each of the four public calls only picks a path, which is appended to server_address as it
 * stands. request builds the URL on the caller's thread and fetches it on one worker, so requests
 * run one at a time in the order they were submitted. setContext must run before the first request
 * (AMActivity.onCreate does this), or building the URL throws on the null context.
 */
package com.britemex.app.helpers;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.britemex.app.R;
import com.britemex.app.superclasses.ResponseRunnable;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends the app's requests to the server named by the string resource server_address, with the
 * device's id and the card language, on a background thread. Each ResponseRunnable gets the
 * answer's JSON object (none on an error) and runs on the main thread.
 */
public class RequestHelper {

    private static final RequestHelper instance = new RequestHelper();
    /**
     * A single thread keeps requests serial, so answers come back in the order the calls were
     * made.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context context;

    public static RequestHelper get() {
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void doAddDevice(ResponseRunnable runnable) {
        request("add_device", runnable);
    }

    public void getCardPackages(ResponseRunnable runnable) {
        request("card_packages", runnable);
    }

    public void getWishCards(ResponseRunnable runnable) {
        request("wishcards", runnable);
    }

    public void getCardByDayAndDevice(ResponseRunnable runnable) {
        request("card_by_day_and_device", runnable);
    }

    /**
     * Example: path "wishcards" with the card_language preference empty and an English default
     * locale gives server_address + "wishcards?device=<ANDROID_ID>&language=en".
     */
    private void request(String path, ResponseRunnable runnable) {
        // "" in Settings stands for the device's own language.
        String language = context.getSharedPreferences("pref", Context.MODE_PRIVATE).getString("card_language", "");
        String url = Uri.parse(context.getString(R.string.server_address) + path).buildUpon()
                .appendQueryParameter("device", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID))
                .appendQueryParameter("language", language.isEmpty() ? Locale.getDefault().getLanguage() : language)
                .build().toString();
        // The URL is captured as a final string, so the worker never touches the context or the
        // preferences.
        executor.execute(() -> {
            JSONObject data = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                // Any status other than 200 leaves data null without reading the body, and the
                // runnable then reports it as invalid.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try (InputStream in = connection.getInputStream()) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        // read returns -1 at end of stream, which ends the loop. The buffer is
                        // never empty, so a return of 0 does not occur here.
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                        // The answer must be a JSON object. A top-level array or a broken body
                        // throws, lands in the catch and leaves data null.
                        data = new JSONObject(out.toString("UTF-8"));
                    }
                }
                connection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A null runnable makes the call fire-and-forget: the request is still sent and the
            // answer is dropped.
            if (runnable != null) {
                runnable.setData(data);
                // The result is posted to the main looper, so the runnable can touch views. The
                // same runnable object carries the data, so reusing one runnable for two requests
                // overwrites the first answer.
                mainHandler.post(runnable);
            }
        });
    }
}
