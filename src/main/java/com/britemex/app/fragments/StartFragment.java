/*
 * Inflates the start layout and wires its entries to the daily card and wishcard screens. When the
 * "initialize" preferences hold a package as JSON under "recent_package", a third entry shows that
 * package's name. A tap on it first stores the package in PurchaseHelper and then opens the
 * purchase screen. At the end, the font scale is clamped through the hosting AMActivity.
 */
package com.britemex.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.britemex.app.R;
import com.britemex.app.activities.DailycardActivity;
import com.britemex.app.activities.WishcardActivity;
import com.britemex.app.activities.WishcardPurchaseActivity;
import com.britemex.app.helpers.PurchaseHelper;
import com.britemex.app.objects.CardPackage;
import com.britemex.app.superclasses.AMActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Start screen: opens the daily card and the wishcard list, and the package of the last daily
 * card when one is stored.
 */
public class StartFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.layout_start, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // MainActivity stays below the daily card, so its Back only closes the card.
        view.findViewById(R.id.dailycard).setOnClickListener(v -> {
            startActivity(new Intent(getContext(), DailycardActivity.class).putExtra("from_backstack", true));
        });

        view.findViewById(R.id.wishcards).setOnClickListener(v -> {
            startActivity(new Intent(getContext(), WishcardActivity.class));
        });

        // The empty default stands for "no package stored", and the length check then skips
        // parsing altogether.
        String recentPackage = view.getContext().getSharedPreferences("initialize", Context.MODE_PRIVATE).getString("recent_package", "");
        if (recentPackage.length() > 0) {
            try {
                // Malformed JSON is only printed, and the entry keeps the visibility its layout
                // declares.
                CardPackage cardPackage = new CardPackage(new JSONObject(recentPackage));
                ((TextView) view.findViewById(R.id.recent_package_name)).setText(cardPackage.getName());
                view.findViewById(R.id.recent_package).setVisibility(View.VISIBLE);
                view.findViewById(R.id.recent_package).setOnClickListener(v -> {
                    // The package must be in PurchaseHelper before the activity starts, because
                    // the package travels through that shared holder and not as an Intent extra.
                    PurchaseHelper.get().setCardPackage(cardPackage);
                    startActivity(new Intent(getContext(), WishcardPurchaseActivity.class));
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // getActivity() is null once the fragment is detached. The cast requires every host of
        // this fragment to extend AMActivity.
        if (getActivity() != null) {
            ((AMActivity) getActivity()).adjustFontScale();
        }
    }
}
