/*
 * Shows an animated splash and decides where the app starts: a normal launch, or a link whose data
 * carries a card-package id. On first run it also registers the device once, guarded by a
 * preference flag. A link's id is looked up in the server's package list. A match stores the
 * package in PurchaseHelper and opens the purchase screen over MainActivity. Any failure falls
 * back to initializeDefault, which fades the splash and then waits for a tap.
 */
package com.britemex.app.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.britemex.app.R;
import com.britemex.app.helpers.PurchaseHelper;
import com.britemex.app.helpers.RequestHelper;
import com.britemex.app.objects.CardPackage;
import com.britemex.app.superclasses.AMActivity;
import com.britemex.app.superclasses.ResponseRunnable;

import java.util.ArrayList;

import org.json.JSONArray;

public class SplashScreenActivity extends AMActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        // The flag is written before the request is sent, so the add-device call is made on the
        // first launch only, whatever its outcome.
        if (!(getSharedPreferences("initialize", Context.MODE_PRIVATE).getBoolean("device_added", false))) {
            getSharedPreferences("initialize", Context.MODE_PRIVATE).edit().putBoolean("device_added", true).apply();
            RequestHelper.get().doAddDevice(null);
        }

        Glide.with(this)
                .load(R.drawable.heart_animated)
                .into((ImageView) findViewById(R.id.image));

        try {
            Uri uri = getIntent().getData();

            if (uri != null) {
                String url = uri.toString();

                // Example: a link ending in package/42/ becomes "42/" after the substring, "42"
                // once slashes are removed, and id 42.
                if (url != null && url.contains("package")) {
                    url = url.substring(url.indexOf("package/") + 8).replace("/", "");
                    int id = Integer.parseInt(url);
                    openCardPackage(id);
                } else {
                    initializeDefault();
                }
            } else {
                initializeDefault();
            }
        } catch (Exception e) {
            initializeDefault();
        }
    }

    private void initializeDefault() {
        // After 1.5 s the splash image and layer2 fade over 350 ms, and only then is the tap
        // handler on the animated image installed.
        findViewById(R.id.image_splash).postDelayed(() -> {
            findViewById(R.id.image_splash).animate().alpha(0.f).setDuration(350).start();
            findViewById(R.id.layer2).animate().alpha(0.f).setDuration(350).start();

            findViewById(R.id.image).setOnClickListener(v -> {
                startActivity(new Intent(this, MainActivity.class));
                // finish removes the splash, so going back from MainActivity does not return here.
                finish();
            });
        }, 1500L);
    }

    private void openCardPackage(int id) {
        RequestHelper.get().getCardPackages(new ResponseRunnable() {
            @Override
            public void run() {
                if (isValid()) {
                    JSONArray card_packages = getData().optJSONArray("card_packages");

                    if (card_packages != null) {
                        ArrayList<CardPackage> cardPackageObjects = new ArrayList<>();

                        // Every entry is parsed first, and the list is then scanned for the id
                        // taken from the link.
                        for (int i = 0; i < card_packages.length(); i++) {
                            cardPackageObjects.add(new CardPackage(card_packages.optJSONObject(i)));
                        }

                        boolean found = false;

                        for (CardPackage cardPackage : cardPackageObjects) {
                            if (cardPackage.getId() == id) {
                                found = true;
                                PurchaseHelper.get().setCardPackage(cardPackage);
                                // Starting MainActivity before the purchase activity leaves it
                                // beneath in the back stack, so leaving the purchase screen lands
                                // on the main screen.
                                startActivity(new Intent(SplashScreenActivity.this, MainActivity.class));
                                startActivity(new Intent(SplashScreenActivity.this, WishcardPurchaseActivity.class));
                                finish();
                            }
                        }

                        // No matching id, a missing card_packages array or an invalid response all
                        // end in the default splash.
                        if (!found) initializeDefault();
                    } else {
                        initializeDefault();
                    }
                } else {
                    initializeDefault();
                }
            }
        });
    }
}
