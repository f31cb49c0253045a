/*
 * Shows the card of the day from the server and lets subscribers share it as an image; for
 * everyone else an unlock bar slides out of view after a delay. onCreate reads the stored purchase
 * flag, requests the card, loads its image with Glide, moves an exact alarm to
 * NotificationReceiver to the next day, connects Play Billing to fetch the subscription price, and
 * may start a Play review flow. The boolean "dailycard" in the "purchases_pn" preferences is the
 * shared purchase state. successPurchase sets it, and validatePlayServices rebuilds it from the
 * subscription list and then restarts this activity so onCreate reads it again. Tapping the unlock
 * bar opens a purchase dialog for non-subscribers, or writes the card to a cached JPEG and shares
 * it for subscribers.
 */
package com.britemex.app.activities;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.AlarmManagerCompat;
import androidx.core.content.FileProvider;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.britemex.app.R;
import com.britemex.app.helpers.RequestHelper;
import com.britemex.app.helpers.ValueHelper;
import com.britemex.app.objects.NotificationReceiver;
import com.britemex.app.superclasses.AMActivity;
import com.britemex.app.superclasses.ResponseRunnable;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailycardActivity extends AMActivity implements PurchasesUpdatedListener {

    /**
     * Original Y positions of the scroll view and the unlock bar, captured once on first use; 0
     * means "not captured yet", and startHideTimer and enableSharing both test for that value.
     */
    private float positionMain = 0f;
    private float positionLayoutUnlock = 0f;
    /**
     * True while the scroll view and unlock bar are slid down by startHideTimer; mainClickEvent
     * only slides them back when this is set.
     */
    private boolean hidden = false;
    /**
     * Filled by loadAllSkus. The purchase dialog launches billing with element 0, so while this is
     * empty the purchase button only shows an error toast.
     */
    private final List<SkuDetails> skuDetails = new ArrayList<>();
    private BillingClient billingClient;
    private ImageView image;
    private ProgressBar loading;
    private ScrollView scroll;
    private LinearLayout layoutUnlock;
    /**
     * In-memory copy of the "dailycard" flag in "purchases_pn"; it drives the lock icon, the hide
     * timer and which branch the unlock bar's click takes.
     */
    private boolean purchasedDailycards = false;
    final static String ITEM_SEND_DAILYCARD = "dailycard_send";
    private final int DURATION_ANIMATION = 750;
    /**
     * Formatted subscription price from the SKU details. While empty, the purchase dialog keeps
     * its layout's default text instead of the price placeholders.
     */
    private String priceSending = "";
    /**
     * Set only after Glide delivers the card image; sharing is refused with a content error until
     * then.
     */
    private boolean imageLoaded = false;
    /**
     * Set by loadBitmapFromView when creating the bitmap runs out of memory, so the share branch
     * can pick the matching error toast.
     */
    private boolean memoryError = false;
    /**
     * True when the launching intent carries a "from_backstack" extra; onBackPressed then only
     * finishes instead of opening MainActivity.
     */
    private boolean fromBackstack = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dailycard);

        // Installs a VM policy built with no detections, which replaces whatever VM policy was
        // active for the process.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // Only the presence of the extra is checked; its value is ignored.
        if (getIntent() != null && getIntent().getExtras() != null
                && getIntent().hasExtra("from_backstack")) {

            this.fromBackstack = true;
        }

        layoutUnlock = findViewById(R.id.layout_unlock);
        image = findViewById(R.id.image);

        loading = findViewById(R.id.loading);
        scroll = findViewById(R.id.scroll);

        // Read before the card request, so the failure callbacks and the click handlers already
        // see the stored purchase state.
        SharedPreferences prefsPurchase = getSharedPreferences("purchases_pn", 0);
        purchasedDailycards = prefsPurchase.getBoolean("dailycard", false);

        if (purchasedDailycards) {
            enableSharing();
        }

        // Remember when the card was last opened
        getSharedPreferences("alarm", Context.MODE_PRIVATE).edit()
                .putLong("last_check", Calendar.getInstance().getTimeInMillis()).apply();

        // On a valid response, the first entry of "packages" is stored as JSON text under
        // "recent_package", and the card's image URL is loaded on the UI thread. On failure, the
        // spinner is hidden, the hide timer starts for non-subscribers and an error toast is
        // shown.
        RequestHelper.get().getCardByDayAndDevice(new ResponseRunnable() {
            @Override
            public void run() {

                if (isValid()) {

                    try {
                        // Write to the preferences, which package the daycard comes from
                        JSONArray msgPackages = getData().optJSONArray("packages");

                        // A missing or empty "packages" array stores an empty string, so a package
                        // kept from an earlier day does not survive a day without one.
                        if (msgPackages != null && msgPackages.length() > 0) {

                            JSONObject packageDailycardSaved = msgPackages.optJSONObject(0);
                            getSharedPreferences("initialize", Context.MODE_PRIVATE).edit()
                                    .putString("recent_package", packageDailycardSaved.toString()).apply();

                        } else {
                            getSharedPreferences("initialize", Context.MODE_PRIVATE).edit()
                                    .putString("recent_package", "").apply();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Glide and the views are touched on the UI thread, because this callback may
                    // not run there.
                    runOnUiThread(() -> loadImage(getData().optJSONObject("card").optString("image")));

                } else {

                    loading.setVisibility(View.GONE);

                    if (!purchasedDailycards) {
                        startHideTimer();
                    }

                    Toast.makeText(DailycardActivity.this,
                            getResources().getString(R.string.text_content_error),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        findViewById(R.id.back).setOnClickListener(v -> onBackPressed());

        // Opening the card moves the next alarm to tomorrow at the configured time.
        moveAlarmManager();

        if (purchasedDailycards) {
            startHideTimer();
            findViewById(R.id.image_lock).setVisibility(View.GONE);
        }

        findViewById(R.id.layout).setOnClickListener(mainClickEvent);
        image.setOnClickListener(mainClickEvent);

        // One listener serves both states: non-subscribers get the purchase dialog, subscribers
        // get the share flow.
        layoutUnlock.setOnClickListener(view -> {

            if (!purchasedDailycards) {

                final Dialog dialog = new Dialog(DailycardActivity.this);
                dialog.setContentView(R.layout.layout_dailycard_send_purchase);

                dialog.findViewById(R.id.button).setOnClickListener(view1 -> {

                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    // If the SKU query has not finished or failed, skuDetails.get(0) throws; the
                    // catch turns that into a purchase-error toast instead of a crash.
                    try {
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetails.get(0))
                                .build();

                        billingClient.launchBillingFlow(DailycardActivity.this, flowParams);

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(DailycardActivity.this,
                                getResources().getString(R.string.text_purchase_error),
                                Toast.LENGTH_SHORT).show();
                    }
                });

                // Sizing waits for a post so the image has been measured; before that,
                // getMeasuredWidth would still be 0.
                final ImageView dialogImage = dialog.findViewById(R.id.image);

                dialogImage.post(() -> {

                    // On screens with density at most 2.1, the image is capped to 60% of its
                    // measured width. The integer math works like this: 505 px / 10 = 50, and 50 *
                    // 6 = 300 px for both max width and max height.
                    if (getResources().getDisplayMetrics().density <= 2.1) {
                        int width = dialogImage.getMeasuredWidth() / 10 * 6;

                        dialogImage.setMaxWidth(width);
                        dialogImage.setMaxHeight(width);
                    }
                });

                // The price is only filled into the text and button once loadAllSkus has stored
                // it.
                if (priceSending.length() > 0) {

                    TextView textViewText = dialog.findViewById(R.id.text);
                    textViewText.setText(Html.fromHtml(String.format(getResources().getString(R.string.text_send_dailycard_placeholder), priceSending)));

                    Button textViewButton = dialog.findViewById(R.id.button);
                    textViewButton.setText(String.format(getResources().getString(R.string.text_send_dailycard_content_2_placeholder), priceSending));
                }

                dialog.show();

                // The window background and size are set after show(), so they apply to the window
                // the dialog actually displays. The width is 320 passed with the display metrics
                // to ValueHelper.dpToPx and rounded; the height wraps the content.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.getWindow().setLayout(
                        Math.round(ValueHelper.dpToPx(getResources().getDisplayMetrics(), 320)),
                        WindowManager.LayoutParams.WRAP_CONTENT
                );

            } else {

                try {
                    // Sharing needs the loaded image; otherwise the view would be drawn without
                    // the card.
                    if (imageLoaded) {

                        // Removes a file of the same name from the public Pictures directory; the
                        // new image itself goes to the cache directory.
                        deleteOldImage();

                        Bitmap bm = loadBitmapFromView(image);

                        if (bm != null && saveBitmap(bm)) {

                            // The folder and file name must match what saveBitmap writes, or
                            // FileProvider.getUriForFile points at a missing file.
                            File imagePath = new File(getCacheDir(), "images");

                            Uri imageUri = FileProvider.getUriForFile(DailycardActivity.this,
                                    "com.britemex.app.fileprovider", new File(imagePath, "Tageskarte.jpg"));

                            Intent shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            // Grants the receiving app read access to the content URI, which it
                            // would otherwise be refused.
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            shareIntent.setDataAndType(imageUri, getContentResolver().getType(imageUri));
                            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);

                            startActivity(Intent.createChooser(shareIntent, "Tageskarte senden"));

                        } else {

                            // memoryError is reset on every loadBitmapFromView call, so it
                            // describes this attempt. A null bitmap caused by anything else, or a
                            // failed save, shows the generic message.
                            if (memoryError) {
                                Toast.makeText(DailycardActivity.this, "Bild konnte aufgrund mangelnden Speichers nicht erstellt werden.", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(DailycardActivity.this, "Bild konnte nicht erstellt werden.", Toast.LENGTH_SHORT).show();
                            }
                        }

                    } else {
                        Toast.makeText(DailycardActivity.this, getResources().getString(R.string.text_content_error), Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Purchases from the billing flow come back to onPurchasesUpdated because this activity is
        // the listener.
        billingClient = BillingClient.newBuilder(DailycardActivity.this)
                .setListener(DailycardActivity.this).enablePendingPurchases().build();

        // SKUs are only queried after a successful setup. A disconnect is ignored, so the price
        // and SKU stay empty if setup never succeeds.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    loadAllSkus();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });

        // "show_rating" is cleared before the flow starts, so one request leads to at most one
        // attempt. "rating_dialog_displayed" blocks any later attempt once the flow has completed.
        SharedPreferences preferences = getSharedPreferences("initialize", Context.MODE_PRIVATE);

        if (!preferences.getBoolean("rating_dialog_displayed", false) && preferences.getBoolean("show_rating", false)) {
            preferences.edit().putBoolean("show_rating", false).apply();
            displayRatingDialog();
        }
    }

    /**
     * Requests review info asynchronously and launches the review flow only when that request
     * succeeds. It marks the dialog as displayed when the launch completes, whatever the user did.
     */
    private void displayRatingDialog() {

        ReviewManager manager = ReviewManagerFactory.create(DailycardActivity.this);
        com.google.android.play.core.tasks.Task<ReviewInfo> request = manager.requestReviewFlow();

        request.addOnCompleteListener(task -> {

            try {
                if (task.isSuccessful()) {

                    // Completion of launchReviewFlow does not tell whether a review was left, so
                    // the flag is set on any completion.
                    manager.launchReviewFlow(DailycardActivity.this, task.getResult()).addOnCompleteListener(task1 -> {

                        try {
                            getSharedPreferences("initialize", Context.MODE_PRIVATE).edit()
                                    .putBoolean("rating_dialog_displayed", true).apply();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Loads the URL into the card image. On failure, only the spinner is hidden and the hide timer
     * starts for non-subscribers. On success, the layout is scrolled, positions are captured and
     * imageLoaded is set. Returning false from both callbacks lets Glide go on with its normal
     * handling of the target.
     */
    private void loadImage(String url) {

        try {
            Glide.with(image).load(url).addListener(new RequestListener<Drawable>() {

                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                    loading.setVisibility(View.GONE);

                    if (!purchasedDailycards) {
                        startHideTimer();
                    }

                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                    try {
                        loading.setVisibility(View.GONE);
                        // The 5 ms post lets the new drawable be laid out before scrolling and
                        // reading positions.
                        image.postDelayed(() -> {

                            // ScrollView clamps the offset, so 99999 scrolls to the bottom of the
                            // content.
                            scroll.scrollTo(0, 99999);

                            // Captures the resting positions only once, before any hide animation
                            // moves the views, so later animations return to the true origin.
                            if (positionMain == 0f) {
                                positionMain = scroll.getY();
                                positionLayoutUnlock = layoutUnlock.getY();
                            }

                            if (!purchasedDailycards) {
                                startHideTimer();
                            }

                        }, 5);

                        // Set right away, while the scrolling still waits for the posted task.
                        imageLoaded = true;

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return false;
                }
            }).into(image);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queries the subscription-type details for ITEM_SEND_DAILYCARD. On an OK, non-empty answer,
     * it appends them to skuDetails and keeps the first entry's formatted price.
     */
    private void loadAllSkus() {

        List<String> skuList = new ArrayList<>();
        skuList.add(ITEM_SEND_DAILYCARD);

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

        // The result arrives asynchronously, so a purchase dialog opened before this runs shows no
        // price and has no SKU to buy.
        billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null && !skuDetailsList.isEmpty()) {

                skuDetails.addAll(skuDetailsList);
                priceSending = skuDetails.get(0).getPrice();
            }
        });
    }

    /**
     * For non-subscribers, a tap while hidden animates both views back to their captured positions
     * and restarts the timer, so the bar hides again after the delay. Taps while visible, or from
     * subscribers, do nothing.
     */
    private final View.OnClickListener mainClickEvent = v -> {

        if (!purchasedDailycards) {

            if (hidden) {

                hidden = false;

                scroll.animate().y(positionMain).setDuration(DURATION_ANIMATION).start();
                layoutUnlock.animate().y(positionLayoutUnlock).setDuration(DURATION_ANIMATION).start();

                startHideTimer();
            }
        }
    };

    /**
     * Draws the view onto a white canvas of its measured size; it returns null when allocation
     * fails or the size is invalid. A view measured at 0 makes createBitmap throw, which the
     * generic catch turns into null.
     */
    private Bitmap loadBitmapFromView(View view) {

        memoryError = false;
        Bitmap returnedBitmap = null;

        try {

            // ARGB_8888 uses 4 bytes per pixel, so a 1080 x 1500 view needs about 6.5 MB, which is
            // why OutOfMemoryError is caught separately.
            Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            // Re-applies the view's current bounds before drawing, so the view is drawn at its
            // present size.
            view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
            view.draw(canvas);

            returnedBitmap = bitmap;

        } catch (OutOfMemoryError error) {
            memoryError = true;
            error.printStackTrace();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnedBitmap;
    }

    /**
     * Writes the bitmap as JPEG at quality 100 to cache/images/Tageskarte.jpg, creating the folder
     * if needed, and overwrites any earlier file. It returns false only on an IOException.
     */
    private boolean saveBitmap(Bitmap bm) {

        try {
            File imagePath = new File(getCacheDir(), "images");
            imagePath.mkdirs();

            // The name is fixed, so each share replaces the previous image and the URI built in
            // the click handler stays valid.
            FileOutputStream out = new FileOutputStream(imagePath + "/Tageskarte.jpg");

            bm.compress(Bitmap.CompressFormat.JPEG, 100, out);

            out.close();
            return true;

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Deletes the fixed-name file from the public Pictures directory if it exists; the result of
     * delete is ignored.
     */
    private void deleteOldImage() {

        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File oldImage = new File(path, "Tageskarte.jpg");

        if (oldImage.exists()) {
            oldImage.delete();
        }
    }

    /**
     * Shows a success dialog that can only be closed with its done button, then stores and applies
     * the unlocked state.
     */
    private void successPurchase() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(R.layout.dialog_success_purchase_dailycard);
        builder.setCancelable(false);

        final AlertDialog dialog = builder.create();
        dialog.show();

        dialog.findViewById(R.id.done).setOnClickListener(view1 -> dialog.dismiss());

        // The in-memory flag and the stored preference are updated together, so a later onCreate
        // starts unlocked too.
        purchasedDailycards = true;
        getSharedPreferences("purchases_pn", 0).edit()
                .putBoolean("dailycard", true).apply();
        enableSharing();
    }

    /**
     * Hides the lock icon. If the positions were ever captured, it also animates both views back
     * to their resting place so the share bar is visible. Called from onCreate before any capture,
     * only the icon changes.
     */
    private void enableSharing() {

        findViewById(R.id.image_lock).setVisibility(View.GONE);

        // positionLayoutUnlock is still 0 before the first capture, and animating to 0 would move
        // the views to the top of their parent.
        if (positionLayoutUnlock > 0f) {

            scroll.animate().y(positionMain).setDuration(DURATION_ANIMATION).start();
            layoutUnlock.animate().y(positionLayoutUnlock).setDuration(DURATION_ANIMATION).start();
        }
    }

    /**
     * Every purchased item in the update is acknowledged, not only this SKU. The success dialog
     * only follows when ITEM_SEND_DAILYCARD is among them. Any other response code, or a null
     * list, goes to validatePlayServices.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) { //bezahlt

            boolean purchasedDailycard = false;

            // The loop continues after a match, so that the other purchased items still get
            // acknowledged.
            for (Purchase purchase : purchases) {

                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                    if (ITEM_SEND_DAILYCARD.equals(purchase.getSku())) {
                        purchasedDailycard = true;
                    }

                    acknowledgePurchase(billingClient, purchase);
                }
            }

            if (purchasedDailycard) {
                successPurchase();
            }

        } else {
            // This path also covers a cancelled billing flow, which leads to the activity being
            // restarted.
            validatePlayServices();
        }
    }

    /**
     * Opens a second billing client on the application context and reads the current
     * subscriptions. It rebuilds the stored flag from them, acknowledges each returned purchase,
     * ends the connection, and restarts this activity so onCreate picks up the new state.
     */
    private void validatePlayServices() {

        final BillingClient billingClient = BillingClient.newBuilder(getApplicationContext())
                .setListener(DailycardActivity.this).enablePendingPurchases().build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    // queryPurchases returns synchronously from the client's cache, so the flag is
                    // final by the time the activity restarts.
                    Purchase.PurchasesResult subscriptionsUpdate = billingClient.queryPurchases(BillingClient.SkuType.SUBS);

                    if (subscriptionsUpdate.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                        // Reset the stored purchase state before re-reading the subscriptions
                        getSharedPreferences("purchases_pn", 0).edit()
                                .putBoolean("dailycard", false).apply();

                        // Passed on empty, so the "packages" key in "purchases_pn" ends up holding
                        // a JSON object with an empty array.
                        ArrayList<String> oldPackagesSubs = new ArrayList<>();

                        for (Purchase purchase : subscriptionsUpdate.getPurchasesList()) {

                            if (purchase.getSku().equals(ITEM_SEND_DAILYCARD)
                                    && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                getSharedPreferences("purchases_pn", 0).edit()
                                        .putBoolean("dailycard", true).apply();

                            }

                            // acknowledgePurchase only checks isAcknowledged, so purchases in any
                            // state reach the acknowledge call here.
                            acknowledgePurchase(billingClient, purchase);
                        }

                        setDefaultsStringArray("packages", oldPackagesSubs);
                    }

                    try {
                        billingClient.endConnection();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Runs after any OK setup, even if the purchase query failed and the flag was
                    // left untouched.
                    finish();
                    startActivity(new Intent(DailycardActivity.this, DailycardActivity.class));
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Stores the values as a JSON object {key: [values]} under the same key in "purchases_pn". For
     * example, key "packages" with ["a"] gives {"packages":["a"]}. If JSON building throws, an
     * empty string is stored instead.
     */
    public void setDefaultsStringArray(String key, ArrayList<String> values) {

        SharedPreferences prefs = getApplicationContext().getSharedPreferences("purchases_pn", 0);
        SharedPreferences.Editor editor = prefs.edit();

        String json = "";

        try {

            JSONArray packageArray = new JSONArray();

            for (String item : values) {
                packageArray.put(item);
            }

            JSONObject objectArray = new JSONObject();
            objectArray.put(key, packageArray);

            json = objectArray.toString();

        } catch (JSONException ignored) {
        }

        editor.putString(key, json);
        editor.apply();
    }

    /**
     * Already acknowledged purchases are skipped. The callback ignores the response, so a failed
     * acknowledgement is not retried here.
     */
    private void acknowledgePurchase(BillingClient billingClient, Purchase purchase) {

        if (!purchase.isAcknowledged()) {
            billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken()).build(), response -> {

            });
        }
    }

    /**
     * Schedules the unlock bar and the scroll view to slide down by the bar's height. The delay is
     * 2 s before positions are captured and 3 s after. The purchase flag is checked again when the
     * delay ends, so buying during the wait prevents the hide.
     */
    private void startHideTimer() {

        long delay = 3000L;

        // A value of 0 means the positions were never captured, which is the case on the first run
        // right after loading or failure.
        if (positionLayoutUnlock == 0) {
            delay = 2000L;
        }

        layoutUnlock.postDelayed(() -> {

            if (!purchasedDailycards) {

                hidden = true;

                if (positionMain == 0f) {
                    positionMain = scroll.getY();
                    positionLayoutUnlock = layoutUnlock.getY();
                }

                runOnUiThread(() -> {

                    // yBy moves both views relative to where they are; each scheduled run shifts
                    // them by another bar height.
                    scroll.animate().yBy(layoutUnlock.getMeasuredHeight()).setDuration(DURATION_ANIMATION).start();
                    layoutUnlock.animate().yBy(layoutUnlock.getMeasuredHeight()).setDuration(DURATION_ANIMATION).start();
                });
            }

        }, delay);
    }

    /**
     * Without the "from_backstack" extra, MainActivity is brought up with CLEAR_TOP before
     * finishing, so back leads there; with the extra, the activity just finishes.
     */
    @Override
    public void onBackPressed() {

        if (!fromBackstack) {

            Intent intent = new Intent(DailycardActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        finish();
    }

    /**
     * Does nothing when "daycard_enabled" is false (its default is true). Otherwise it sets an
     * exact wake-up alarm for tomorrow at the stored hour and minute, which default to 14:00.
     */
    private void moveAlarmManager() {

        SharedPreferences preferences = getSharedPreferences("alarm", Context.MODE_PRIVATE);

        if (preferences.getBoolean("daycard_enabled", true)) {

            Calendar calendar = Calendar.getInstance();
            // Example: opened at 09:30 with the defaults, the calendar becomes today 14:00:00,
            // then tomorrow 14:00:00. Milliseconds are not reset, so the current millisecond value
            // is kept.
            calendar.set(Calendar.HOUR_OF_DAY, preferences.getInt("fixed_time_hours", 14));
            calendar.set(Calendar.MINUTE, preferences.getInt("fixed_time_minutes", 0));
            calendar.set(Calendar.SECOND, 0);

            // A day is always added, even if today's time is still ahead, so opening the card
            // skips today's alarm.
            calendar.add(Calendar.DAY_OF_MONTH, 1);

            Intent intent = new Intent(DailycardActivity.this, NotificationReceiver.class);
            intent.putExtra("trigger_time", calendar.getTimeInMillis());

            // Request code 0 with the same receiver gives an equal PendingIntent.
            // FLAG_UPDATE_CURRENT then refreshes its "trigger_time" extra, and setting the alarm
            // replaces the one already scheduled.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(DailycardActivity.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // From API 23 on, setExactAndAllowWhileIdle lets the alarm fire in Doze; older
            // versions use a plain exact alarm.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                AlarmManagerCompat.setExactAndAllowWhileIdle((AlarmManager) getSystemService(Context.ALARM_SERVICE), AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);

            } else {
                AlarmManagerCompat.setExact((AlarmManager) getSystemService(Context.ALARM_SERVICE), AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
            }
        }
    }
}
