/*
 * Checks the app's entry paths and the main screen. The launcher intent resolves to the splash,
 * whose image ignores taps until its fade time has passed and then opens MainActivity. The
 * drawer's entries swap the fragment in frame_layout and the title. The first splash start
 * registers the device once. Package links resolve to the splash: for a package the server knows
 * in the device's language, the splash finishes and opens the purchase screen above MainActivity,
 * and otherwise it behaves as the normal splash.
 */
package com.britemex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.britemex.app.activities.MainActivity;
import com.britemex.app.activities.SplashScreenActivity;
import com.britemex.app.activities.WishcardPurchaseActivity;
import com.britemex.app.fragments.AboutFragment;
import com.britemex.app.fragments.SettingsFragment;
import com.britemex.app.fragments.ShopFragment;
import com.britemex.app.fragments.StartFragment;
import com.britemex.app.helpers.PurchaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainTest extends AppTest {

    @Test
    public void launcherStartsSplashAndTapAfterSplashOpensMain() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.britemex.app");
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        // Resolving through the package manager checks the manifest's launcher filter, not just
        // the activity class.
        assertEquals(SplashScreenActivity.class.getName(),
                splash.getPackageManager().resolveActivity(launch, 0).activityInfo.name);

        splash.findViewById(R.id.image).performClick();
        // An early tap starts nothing, so getNextStartedActivity returns null.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());

        // After 1500 ms of main-looper time, a tap on the image opens MainActivity and finishes
        // the splash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        splash.findViewById(R.id.image).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void drawerEntriesShowTheirFragmentAndTitle() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        assertTrue(current(main) instanceof StartFragment);

        // Each row holds the drawer entry's view id, the fragment class expected in frame_layout
        // and the title text expected, which is empty for the shop and start entries.
        Object[][] entries = {
                {R.id.layout_shop, ShopFragment.class, ""},
                {R.id.layout_settings, SettingsFragment.class, "Einstellungen"},
                {R.id.layout_about, AboutFragment.class, "Über uns"},
                {R.id.layout_start, StartFragment.class, ""},
        };
        for (Object[] entry : entries) {
            // The menu button opens the drawer, and the start entry comes last so the loop ends
            // where it began.
            main.findViewById(R.id.menu).performClick();
            // the drawer slides while it is drawn
            View root = main.getWindow().getDecorView();
            Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
            // Fifty steps of 20 ms each, drawing every time, give the drawer about 1 s to finish
            // sliding open.
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                root.draw(canvas);
            }
            assertTrue(drawer.isDrawerOpen(GravityCompat.START));
            main.findViewById((int) entry[0]).performClick();
            // One second lets the drawer close and the fragment transaction commit before the
            // checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(entry[1], current(main).getClass());
            assertEquals(entry[2], ((TextView) main.findViewById(R.id.title)).getText().toString());
        }
    }

    @Test
    public void firstStartRegistersTheDeviceOnce() {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // AppTest clears server.devices before each test, so a size of 1 means this splash start
        // sent exactly one registration.
        waitFor(() -> server.devices.size() == 1);
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // The second start gets 2 s to send a request; the count staying at 1 shows the
        // registration happens on the first start only.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, server.devices.size());
    }

    @Test
    public void packageLinkOpensItsPurchaseScreenAboveMain() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://127.0.0.1/package/3/"));
        // The ACTION_VIEW link must resolve to the splash through the manifest's filter.
        assertEquals(SplashScreenActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, link).setup().get();
        // The splash finishes only after the server has answered with the package.
        waitFor(splash::isFinishing);
        // the latest first: the purchase screen, then main below it
        assertEquals(WishcardPurchaseActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // The purchase screen receives package 3 through PurchaseHelper, not through the intent.
        assertEquals(3, PurchaseHelper.get().getCardPackage().getId());
    }

    @Test
    public void unknownPackageLinkShowsTheNormalSplash() {
        // package 1 exists only in German, and the device's language is English
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://127.0.0.1/package/1/"))).setup().get();
        View image = splash.findViewById(R.id.image);
        // Each check idles 100 ms of looper time. The click listener appears only once the splash
        // has fallen back to its normal flow.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return image.hasOnClickListeners();
        });
        // An unknown package must not finish the splash, and a tap then opens MainActivity as
        // usual.
        assertFalse(splash.isFinishing());
        image.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The fragment currently shown in frame_layout, which the drawer entries replace.
     */
    private static Fragment current(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }
}
