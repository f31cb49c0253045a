package com.britemex.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import androidx.core.content.FileProvider;

import com.android.billingclient.api.BillingClient;
import com.britemex.server.CardServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests: runs the server replacement at the address that server_address names and
 * puts billing back to unpaid before each test.
 */
public abstract class AppTest {

    protected static CardServer server;

    @Before
    public void startServerAndResetBilling() throws Exception {
        if (server == null) {
            String address = RuntimeEnvironment.getApplication().getString(R.string.server_address);
            server = new CardServer(Uri.parse(address).getPort());
        }
        server.devices.clear();
        BillingClient.reset();
        // FileProvider keeps the roots it found statically, and each test has a new cache folder
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    public static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Asks the server replacement directly, e.g. get("card_packages?language=de"). */
    public static JSONObject get(String request) throws Exception {
        try (InputStream in = new URL(RuntimeEnvironment.getApplication().getString(R.string.server_address) + request).openStream()) {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    /** Runs the main looper until the condition holds (the server and Glide answer on other threads). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
