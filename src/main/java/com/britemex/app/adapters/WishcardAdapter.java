/*
 * Shows wishcards in a RecyclerView, each row with the card's name and a Glide-loaded preview
 * image. Unlike the package list, the card view is tagged with the row's adapter position. The
 * click handler therefore identifies the tapped wishcard by its index into the same list.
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
import com.britemex.app.objects.WishcardObject;

import java.util.ArrayList;

public class WishcardAdapter extends RecyclerView.Adapter<WishcardAdapter.AMViewHolder> {

    /**
     * Read when a card is tapped, through the wrapper lambda. It can be set after rows are bound,
     * but must be set before any row is tapped.
     */
    private View.OnClickListener mClickListener;
    private ArrayList<WishcardObject> wishcardObjects;

    public WishcardAdapter(ArrayList<WishcardObject> wishcardObjects) {
        this.wishcardObjects = wishcardObjects;
    }

    @Override
    public AMViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wishcard, parent, false);
        return new AMViewHolder(v);
    }

    @Override
    public void onBindViewHolder(AMViewHolder holder, int position) {
        WishcardObject object = wishcardObjects.get(position);
        if (object != null) {
            holder.text.setText(object.getName());
            Glide.with(holder.image).load(object.getImage_preview()).into(holder.image);

            // The tag is an Integer position, so a tap on the third row gives getTag() equal to 2.
            holder.card.setTag(position);
            holder.card.setOnClickListener(view -> {
                mClickListener.onClick(view);
            });
        }
    }

    public void setOnItemClickListener(View.OnClickListener listener) {
        this.mClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return wishcardObjects.size();
    }

    public static class AMViewHolder extends RecyclerView.ViewHolder {


        CardView card;
        ImageView image;
        TextView text;
        public AMViewHolder(View view) {

            super(view);
            card = view.findViewById(R.id.card);
            image = view.findViewById(R.id.image);
            text = view.findViewById(R.id.text);
        }
    }
}
