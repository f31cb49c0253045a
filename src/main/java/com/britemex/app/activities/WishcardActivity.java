/*
 * Lists wishcards in a two-column grid and purchasable card packages in a vertical list, marking
 * the packages the user already owns. Loading is chained: fetchWishcards shows a blocking progress
 * dialog and fills the grid, and only on success calls fetchWishcardPackages. That method fills
 * the package list and then asks Google Play Billing for owned in-app purchases. Owned package
 * identifiers are stored in the purchases_pn preferences as a JSON object and read back in
 * onCreate and onResume to tell the package adapter which ones are purchased. Tapping a wishcard
 * opens the editor with that card, and tapping a package opens the purchase screen.
 */
package com.britemex.app.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.britemex.app.R;
import com.britemex.app.adapters.CardPackageAdapter;
import com.britemex.app.adapters.WishcardAdapter;
import com.britemex.app.helpers.PurchaseHelper;
import com.britemex.app.helpers.RequestHelper;
import com.britemex.app.objects.CardPackage;
import com.britemex.app.objects.WishcardObject;
import com.britemex.app.superclasses.AMActivity;
import com.britemex.app.superclasses.ResponseRunnable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WishcardActivity extends AMActivity implements PurchasesUpdatedListener {
    /**
     * Both lists are final, so each refresh mutates them in place and then notifies the adapter.
     */
    private final ArrayList<WishcardObject> wishcardObjects = new ArrayList<>();
    private WishcardAdapter adapter;
    private CardPackageAdapter adapter2;
    private final ArrayList<CardPackage> cardPackageObjects = new ArrayList<>();
    /**
     * Set when the user backs out of the loading dialog, so a late wishcard response does not
     * update the screen.
     */
    private boolean cancelled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wishcard);
        RecyclerView recyclerView = findViewById(R.id.recycler);
        RecyclerView recyclerView2 = findViewById(R.id.recycler2);

        adapter = new WishcardAdapter(wishcardObjects);
        adapter.setOnItemClickListener(v -> {
            // Each grid cell's tag holds its position, which is used to index wishcardObjects.
            WishcardObject object = wishcardObjects.get((int) v.getTag());
            Intent intent = new Intent(WishcardActivity.this, WishcardCreateActivity.class);
            intent.putExtra("object", object);
            startActivity(intent);
        });

        adapter2 = new CardPackageAdapter(cardPackageObjects);
        // Seeding the adapter from stored identifiers lets owned packages show as purchased before
        // the billing query finishes.
        adapter2.setPurchased(getDefaultsStringArray("packages"));

        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(adapter);

        recyclerView2.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView2.setNestedScrollingEnabled(false);
        recyclerView2.setAdapter(adapter2);
        adapter2.setOnItemClickListener(v -> enterPurchaseActivity((CardPackage) v.getTag()));

        fetchWishcards();

        findViewById(R.id.back).setOnClickListener(v -> finish());

        // Only the presence of a purchased extra is checked, not its value. It triggers a
        // non-cancelable dialog that only its done button closes.
        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().hasExtra("purchased")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(R.layout.dialog_success_purchase_wishcards);
                builder.setCancelable(false);
                AlertDialog dialog = builder.create();
                // show() comes before the findViewById lookups because an AlertDialog inflates its
                // layout when first shown; lookups made earlier would return null.
                dialog.show();

                ((TextView) dialog.findViewById(R.id.content)).setText(getResources().getString(R.string.text_purchase_content_3));

                dialog.findViewById(R.id.done).setOnClickListener(v -> {
                    dialog.dismiss();
                });
            }
        }
    }

    private void fetchWishcards() {
        ProgressDialog dialog = ProgressDialog.show(WishcardActivity.this,
                getResources().getString(R.string.text_fetch_data),
                getResources().getString(R.string.text_please_wait), true);
        // Back cancels the dialog and finishes the whole activity, while other keys fall through
        // to default handling.
        dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                cancelled = true;

                try {
                    dialogInterface.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                finish();
                return true;
            }

            return false;
        });
        RequestHelper.get().getWishCards(new ResponseRunnable() {
            @Override
            public void run() {
                // The response is handled on the UI thread because it touches the adapter, the
                // dialog and a toast.
                runOnUiThread(() -> {
                    // If the dialog is no longer showing, the user has already backed out, so the
                    // response is dropped.
                    if (dialog.isShowing()) {
                        dialog.dismiss();

                        if (!cancelled) {
                            if (isValid()) {
                                JSONArray cards = getData().optJSONArray("cards");

                                if (cards != null) {
                                    // The list is cleared only when a cards array arrives. A valid
                                    // response without one keeps the old list and still goes on to
                                    // fetch packages.
                                    wishcardObjects.clear();

                                    for (int i = 0; i < cards.length(); i++) {
                                        wishcardObjects.add(new WishcardObject(cards.optJSONObject(i)));
                                    }
                                }

                                adapter.notifyDataSetChanged();

                                fetchWishcardPackages();
                            } else {
                                Toast.makeText(WishcardActivity.this, getResources().getString(R.string.text_content_error), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }
        });
    }

    private void fetchWishcardPackages() {
        // recent_package in the initialize preferences is reset to empty before each package
        // fetch.
        getSharedPreferences("initialize", Context.MODE_PRIVATE).edit().putString("recent_package", "").apply();
        RequestHelper.get().getCardPackages(new ResponseRunnable() {
            @Override
            public void run() {
                try {
                    if (isValid()) {
                        JSONArray card_packages = getData().optJSONArray("card_packages");

                        if (card_packages != null) {
                            for (int i = 0; i < card_packages.length(); i++) {
                                JSONObject object1 = card_packages.optJSONObject(i);
                                CardPackage cardPackage = new CardPackage(object1);
                                cardPackageObjects.add(cardPackage);
                            }

                            // Billing is queried only after the package list is built, because
                            // purchases are matched against these identifiers.
                            validatePlayServices(cardPackageObjects);

                            adapter2.notifyDataSetChanged();

                            // The extra section stays hidden unless at least one package came
                            // back.
                            if (cardPackageObjects.size() > 0) {
                                findViewById(R.id.layout_extra).setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void validatePlayServices(ArrayList<CardPackage> cardPackageObjects) {
        // A new client is built for each call, with this activity as its purchase listener,
        // although onPurchasesUpdated ignores updates.
        final BillingClient billingClient = BillingClient.newBuilder(getApplicationContext())
                .setListener(this)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                handleBillingSetupFinished(billingClient, billingResult, cardPackageObjects);
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    private void handleBillingSetupFinished(BillingClient billingClient, BillingResult billingResult, ArrayList<CardPackage> cardPackageObjects) {
        // If setup fails, nothing is queried and the connection is not ended here.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // queryPurchases returns owned in-app purchases synchronously, so the stored list can
            // be rebuilt inside this callback.
            Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
            if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                ArrayList<String> defaults = new ArrayList<>();

                for (Purchase purchase : purchasesResult.getPurchasesList()) {
                    // Pending or otherwise unfinished purchases are skipped, so they are neither
                    // counted nor acknowledged.
                    if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                        continue;
                    }

                    // Example: purchases with SKUs a and b checked against packages a and c store
                    // only a, while b is still acknowledged below.
                    for (CardPackage cardPackage : cardPackageObjects) {
                        if (cardPackage.getAndroidIdentifier().equals(purchase.getSku())) {
                            defaults.add(cardPackage.getAndroidIdentifier());
                        }
                    }

                    acknowledgePurchase(billingClient, purchase);
                }

                // The stored list is replaced outright, so an empty query result clears any
                // previously saved identifiers.
                setDefaultsStringArray("packages", defaults);
                try {
                    adapter2.setPurchased(getDefaultsStringArray("packages"));
                    adapter2.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                billingClient.endConnection();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void acknowledgePurchase(BillingClient billingClient, Purchase purchase) {
        // Google Play refunds purchases left unacknowledged, so each purchased one is acknowledged
        // here. Already-acknowledged purchases are skipped, and the acknowledgement result is
        // ignored.
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {

            });
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

    }

    /**
     * Stores the values as {key:[...]} under the same key. If building the JSON fails, an empty
     * string is saved, which getDefaultsStringArray reads back as an empty list.
     */
    public void setDefaultsStringArray(String key, ArrayList<String> values) {
        SharedPreferences.Editor preferences = getApplicationContext().getSharedPreferences("purchases_pn", Context.MODE_PRIVATE).edit();
        String content = "";
        try {
            JSONArray array = new JSONArray();
            for (String s : values) {
                array.put(s);
            }
            JSONObject object = new JSONObject();
            object.put(key, array);
            content = object.toString();
        } catch (JSONException ignored) {
        }
        preferences.putString(key, content);
        preferences.apply();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-reading on resume picks up identifiers written since the activity was last shown.
        ArrayList<String> list = getDefaultsStringArray("packages");
        if (list != null && adapter2 != null) {
            adapter2.setPurchased(list);
            adapter2.notifyDataSetChanged();
        }
    }

    /**
     * Never returns null: a missing key yields "", which fails parsing and returns an empty list,
     * and any malformed entry does the same.
     */
    public ArrayList<String> getDefaultsStringArray(String key) {
        SharedPreferences preferences = getSharedPreferences("purchases_pn", Context.MODE_PRIVATE);
        String saved = preferences.getString(key, "");
        try {
            JSONArray array = new JSONObject(new JSONTokener(saved)).getJSONArray(key);
            ArrayList<String> returnable = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                returnable.add(array.getString(i));
            }

            return returnable;
        } catch (JSONException e) {
            return new ArrayList<>();
        }
    }

    /**
     * The chosen package is handed over through PurchaseHelper rather than as an Intent extra.
     */
    private void enterPurchaseActivity(CardPackage object) {
        PurchaseHelper.get().setCardPackage(object);
        startActivity(new Intent(this, WishcardPurchaseActivity.class));
    }
}
