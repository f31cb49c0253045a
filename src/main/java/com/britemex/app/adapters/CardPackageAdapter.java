/*
 * Binds a list of card packages into RecyclerView rows, each showing name, description and a
 * Glide-loaded image. A lock icon is hidden when the package's Android identifier is in the
 * purchased list. Each row's card view carries its CardPackage as tag and the shared click
 * listener, so a handler can read the tapped package from view.getTag().
 */
package com.britemex.app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.britemex.app.R;
import com.britemex.app.objects.CardPackage;

import java.util.ArrayList;

public class CardPackageAdapter extends RecyclerView.Adapter<CardPackageAdapter.AMViewHolder> {

    private ArrayList<CardPackage> cardPackages;
    /**
     * Handed to each card while it is bound, so setOnItemClickListener must be called before rows
     * are bound for them to use it.
     */
    private View.OnClickListener mClickListener;
    /**
     * Identifiers of bought packages. It starts empty, so every row shows the lock until
     * setPurchased supplies a list.
     */
    private ArrayList<String> purchased = new ArrayList<>();


    public CardPackageAdapter(ArrayList<CardPackage> cardPackages) {
        this.cardPackages = cardPackages;
    }

    /**
     * The new list is only read when rows are next bound. Rows already on screen keep their lock
     * state until they are rebound.
     */
    public void setPurchased(ArrayList<String> purchased) {
        this.purchased = purchased;
    }

    @Override
    public AMViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wishcard_package, parent, false);
        return new AMViewHolder(v);
    }

    @Override
    public void onBindViewHolder(AMViewHolder holder, int position) {
        CardPackage cp = cardPackages.get(position);
        if (cp != null) {
            holder.name.setText(cp.getName());
            holder.description.setText(cp.getDescription());
            Glide.with(holder.image).load(cp.getImage()).into(holder.image);

            holder.card.setTag(cp);
            holder.card.setOnClickListener(mClickListener);

            // Visibility is set in both branches because holders are recycled. A row reused from a
            // purchased package would otherwise keep its lock hidden.
            if (purchased.contains(cp.getAndroidIdentifier())) {
                holder.lock.setVisibility(View.GONE);
            } else {
                holder.lock.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setOnItemClickListener(View.OnClickListener listener) {
        this.mClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return cardPackages.size();
    }

    public static class AMViewHolder extends RecyclerView.ViewHolder {

        private CardView card;
        private TextView name;
        private TextView description;
        private ImageView image;
        private ImageView lock;

        public AMViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
            description = view.findViewById(R.id.description);
            card = view.findViewById(R.id.card);
            image = view.findViewById(R.id.image);
            lock = view.findViewById(R.id.lock);
        }
    }
}
