/*
 * Shows each string from the given list as the label of a button in a RecyclerView, and passes
 * that same string to BuyCreditActivity.onButtonClick when the button is tapped.
 */
package com.zalrebex.project.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.project.BuyCreditActivity;
import com.zalrebex.project.R;

import java.util.List;

public class StripeCreditAdapter extends RecyclerView.Adapter<StripeCreditAdapter.BuyButtonHolder>{
	private final LayoutInflater inflater;
	private BuyCreditActivity mContext;
	private List <String> buyCreditItems;

	public StripeCreditAdapter(BuyCreditActivity context,List _buyCreditItems) {
		mContext = context;
		buyCreditItems = _buyCreditItems;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getItemCount() {
		return buyCreditItems.size();
	}

	@Override
	public void onBindViewHolder(BuyButtonHolder holder, int position) {
		// The label string is also the value passed back on click, so the activity gets only the
		// label to identify which entry was chosen.
		final String skud = buyCreditItems.get(position);
		holder.buyButton.setText(skud);
		holder.buyButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// If the adapter was built with a null activity, taps are ignored.
				if(mContext != null)
					mContext.onButtonClick(skud);
				
			}
		});
		
	}

	@Override
	public BuyButtonHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.buy_credit_adapter_item, parent, false);
		return new BuyButtonHolder(view);
	}
	
	public class BuyButtonHolder extends RecyclerView.ViewHolder{
		public Button buyButton;

		public BuyButtonHolder(View itemView) {
			super(itemView);
			buyButton = (Button)itemView.findViewById(R.id.buy_credit_button);
		}
		
		
	}

}
