/*
 * Shows one card package, taken from PurchaseHelper's current package, with its cards in a
 * two-column grid, and sells the package through Google Play Billing. Bought package identifiers
 * are kept as a JSON list in the private "purchases_pn" preferences under the key "packages".
 * Cards open in the creation screen only when that list contains the package's identifier. The
 * billing client connects and then queries the price for the package's single in-app product, and
 * the buy button starts the purchase flow with that product. A completed purchase is acknowledged
 * and recorded, and the activity restarts itself with a "purchased" extra so that the new instance
 * hides the purchase section and shows a success dialog.
 */
package com.britemex.app.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.britemex.app.R;
import com.britemex.app.adapters.WishcardAdapter;
import com.britemex.app.helpers.PurchaseHelper;
import com.britemex.app.objects.WishcardObject;
import com.britemex.app.superclasses.AMActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Activity, showing details about a card package and if purchased list of cards to be selected
 */

public class WishcardPurchaseActivity extends AMActivity implements PurchasesUpdatedListener {

    /**
     * Cards of the current package, in the order shown by the grid; click positions index into
     * this list.
     */
    private ArrayList<WishcardObject> wishcardObjects;

    private TextView description;
    private Button button;

    private ProgressDialog dialog;

    private BillingClient billingClient;
    /**
     * Filled by loadAllSkus; the buy button always uses the first entry.
     */
    private List<SkuDetails> skuDetails = new ArrayList<>();

    /**
     * Package identifiers already bought, loaded from preferences in onCreate and extended by
     * successPurchase.
     */
    private ArrayList<String> purchased = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wishcard_purchase);

        // With no current package there is nothing to show, so the activity finishes.
        if(PurchaseHelper.get().getCardPackage() != null) {
            wishcardObjects = PurchaseHelper.get().getCardPackage().getCards();

            description = findViewById(R.id.description);
            button = findViewById(R.id.button);

            RecyclerView recyclerView = findViewById(R.id.recycler);

            WishcardAdapter adapter = new WishcardAdapter(wishcardObjects);

            ImageView image = findViewById(R.id.image);
            Glide.with(WishcardPurchaseActivity.this).load(PurchaseHelper.get().getCardPackage().getImage()).into(image);

            recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
            recyclerView.setAdapter(adapter);

            purchased = getDefaultsStringArray("packages");

            adapter.setOnItemClickListener(v -> {
                // The adapter stores each item's position in the clicked view's tag.
                int position = (int) v.getTag();
                WishcardObject object = wishcardObjects.get(position);

                //check if purchased already
                if(purchased.contains(PurchaseHelper.get().getCardPackage().getAndroidIdentifier())) {
                    Intent createCardIntent = new Intent(WishcardPurchaseActivity.this, WishcardCreateActivity.class);
                    createCardIntent.putExtra("object", object);
                    startActivity(createCardIntent);
                }
            });

            // An owned package shows only the card grid; the price card, titles, description and
            // buy button are hidden.
            if(purchased.contains(PurchaseHelper.get().getCardPackage().getAndroidIdentifier())) {
                findViewById(R.id.card).setVisibility(View.GONE);
                findViewById(R.id.title_2).setVisibility(View.GONE);
                findViewById(R.id.button).setVisibility(View.GONE);
                findViewById(R.id.description).setVisibility(View.GONE);
                findViewById(R.id.text_title).setVisibility(View.GONE);
                findViewById(R.id.div).setVisibility(View.GONE);
            }

            findViewById(R.id.back).setOnClickListener(v -> {
                finish();
            });

            ((TextView) findViewById(R.id.title)).setText(PurchaseHelper.get().getCardPackage().getName());
            ((TextView) findViewById(R.id.title_2)).setText(PurchaseHelper.get().getCardPackage().getName());



            //billing
            dialog = ProgressDialog.show(this, getResources().getString(R.string.text_fetch_data), getResources().getString(R.string.text_please_wait), true);

            // Purchase results come back to this activity's onPurchasesUpdated.
            billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Only a successful connection queries product details; otherwise the progress
                    // dialog is closed and the button keeps its layout text.
                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                        loadAllSkus();
                    }else {
                        if(dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                }
                @Override
                public void onBillingServiceDisconnected() {
                }
            });

            findViewById(R.id.button).setOnClickListener(v -> {
                try {
                    // Before the details arrive the list is empty, so get(0) throws and the user
                    // sees the purchase error toast instead of a crash.
                    BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails.get(0)).build();
                    billingClient.launchBillingFlow(WishcardPurchaseActivity.this, flowParams);
                }catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(WishcardPurchaseActivity.this, getResources().getString(R.string.text_purchase_error), Toast.LENGTH_SHORT).show();
                }
            });
        }else {
            finish();
        }



        // Set by successPurchase on the relaunched instance; the dialog is not cancelable, so only
        // its done button closes it.
        if(getIntent() != null && getIntent().getExtras() != null && getIntent().hasExtra("purchased")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(WishcardPurchaseActivity.this);
            builder.setView(R.layout.dialog_success_purchase_wishcards);
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();

            ((TextView) dialog.findViewById(R.id.content)).setText(getResources().getString(R.string.text_purchase_content_3));

            dialog.findViewById(R.id.done).setOnClickListener(v -> {
                dialog.dismiss();
            });
        }
    }

    private void loadAllSkus() {
        List<String> skuList = new ArrayList<>();
        skuList.add(PurchaseHelper.get().getCardPackage().getAndroidIdentifier());

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        // The callback closes the progress dialog in every case but fills in the price text only
        // for an OK result with at least one product.
        billingClient.querySkuDetailsAsync(params.build(),
                (billingResult, skuDetailsList) -> {
                    if(dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null && !skuDetailsList.isEmpty()) {

                        // addAll appends, so a repeated query would add duplicates; index 0 stays
                        // the first product received.
                        skuDetails.addAll(skuDetailsList);

                        description.setText(Html.fromHtml(String.format(getResources().getString(R.string.text_wishcard_purchase_content_1_placeholder), skuDetails.get(0).getPrice())));
                        button.setText(String.format(getResources().getString(R.string.text_wishcard_purchase_content_3_placeholder), skuDetails.get(0).getPrice()));
                    }
                });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Only purchases in the PURCHASED state count; pending ones are neither acknowledged nor
        // recorded.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            boolean completed = false;
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    completed = true;
                    acknowledgePurchase(purchase);
                }
            }
            // successPurchase runs once per update even if several purchases completed.
            if (completed) {
                successPurchase();
            }
        }
    }

    private void acknowledgePurchase(Purchase purchase) {
        // Purchases that are already acknowledged are skipped; the result of the acknowledge call
        // is ignored.
        if(!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
            });
        }
    }

    private void successPurchase() {
        purchased.add(PurchaseHelper.get().getCardPackage().getAndroidIdentifier());
        setDefaultsStringArray("packages", purchased);

        // The finish and relaunch with CLEAR_TOP replace this screen with a fresh instance that
        // reads the updated list and gets the "purchased" extra.
        finish();
        Intent intent = new Intent(WishcardPurchaseActivity.this, WishcardPurchaseActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("purchased", true);
        startActivity(intent);
    }

    //shared preferences functions

    public void setDefaultsStringArray(String fileName, ArrayList<String> array) {
        // Stored format for key "packages" with two entries: {"packages":["id1","id2"]}. If
        // building the JSON fails, an empty string is saved.
        SharedPreferences settings = getSharedPreferences("purchases_pn", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        String arrayString = "";

        try {
            JSONArray jsonArray = new JSONArray();
            for(int j = 0; j < array.size(); j++) {
                jsonArray.put(array.get(j));
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put(fileName, jsonArray);

            arrayString = jsonObject.toString();
        }catch (JSONException e) {
            //do nothing
        }

        editor.putString(fileName, arrayString);
        editor.apply();
    }

    public ArrayList<String> getDefaultsStringArray(String fileName) {
        SharedPreferences settings = getSharedPreferences("purchases_pn", Context.MODE_PRIVATE);

        // A missing key yields an empty string, which fails to parse, so the result is an empty
        // list; unreadable data is handled the same way.
        String arrayString = settings.getString(fileName, "");

        try {
            JSONArray jsonArray = (new JSONObject(new JSONTokener(arrayString))).getJSONArray(fileName);
            ArrayList<String> array = new ArrayList<>();
            for(int i = 0; i < jsonArray.length(); i++) {
                array.add(jsonArray.getString(i));
            }
            return array;
        }catch (JSONException e) {
            return new ArrayList<>();
        }
    }
}
