/*
 * Shows one button per purchasable credit item, labelled with its price. A tap hands that item's
 * SkuDetails back to BuyCreditActivity through onButtonClick.
 */
package com.zalrebex.project.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.project.BuyCreditActivity;
import com.zalrebex.project.R;
import com.zalrebex.project.billing.utils.SkuDetails;

import java.util.List;

public class BuyCreditAdapter extends RecyclerView.Adapter<BuyCreditAdapter.BuyButtonHolder>{
    private BuyCreditActivity mContext;

    /**
     * Raw list from the constructor; every element must be a SkuDetails, or the cast when binding
     * fails.
     */
    private List<SkuDetails> buyCreditItems;
    private final LayoutInflater inflater;

    public class BuyButtonHolder extends RecyclerView.ViewHolder {

        public Button buyButton;

        public BuyButtonHolder(View v) {
            super(v);
            buyButton = (Button) v.findViewById(R.id.buy_credit_button);
        }

    }

    public BuyCreditAdapter(BuyCreditActivity c, List _buyCreditItems) {
        this.mContext = c;
        this.buyCreditItems = _buyCreditItems;
        inflater = LayoutInflater.from(c);
    }

    @Override
    public int getItemCount() {
        return buyCreditItems.size();
    }

    @Override
    public void onBindViewHolder(BuyButtonHolder holder, int position) {
        // Final so that the click listener captures the item bound at this position.
        final SkuDetails skud = buyCreditItems.get(position);
        holder.buyButton.setText(skud.getPrice());
        // A new listener replaces any left from the holder's previous bind, so clicks report the
        // current item.
        holder.buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null activity passed to the constructor makes taps do nothing.
                if (mContext != null) {
                    mContext.onButtonClick(skud);
                }
            }
        });
    }

    @Override
    public BuyButtonHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the parent's context and attachToRoot false, so the RecyclerView adds the
        // view itself and the layout params match the parent.
        View buyButtonView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.buy_credit_adapter_item, parent, false);
        BuyButtonHolder vh = new BuyButtonHolder(buyButtonView);
        return vh;
    }
}
