/*
 * Shows a full-screen grid of smileys, seven to a row, and turns a tapped cell into styled text
 * for a listener. onCreateView builds the adapter and the RecyclerView and registers this fragment
 * as the adapter's click handler. On a tap, onSmileItemClick reads the tapped item's string,
 * parses it into a SpannableStringBuilder and passes the result to the delegate, if one has been
 * set.
 */
package com.zalrebex.project.screens.sms;

import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.project.R;
import com.zalrebex.project.adapter.SmileImageAdapter;
import com.zalrebex.project.core.model.sms.SmileGetterItem;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.utils.SmileItemList;

public class SmileGridFragment extends BaseScreen implements SmileImageAdapter.OnItemClicked {

	private static final String TAG = SmileGridFragment.class.getSimpleName();
	private SmileImageAdapter smileImageAdapter;
	/**
	 * Set by the host screen. While it is null, taps are still parsed, but the result is dropped.
	 */
	public SmileGridFragmentDelegate delegate;

	public SmileGridFragment() {
		super();
		this.setScreenId(TAG);
		this.setScreenType(SCREEN_TYPE.SMILE_GRID);
		this.smileImageAdapter = null;
	}

	public RecyclerView getNewView() {
		RecyclerView recyclerView = new RecyclerView(getContext());
		recyclerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		// Context.getColor(int) only exists from API 23 (M), so older devices read the same color
		// through Resources.getColor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			recyclerView.setBackgroundColor(getContext().getColor(R.color.color_white));
		} else {
			recyclerView.setBackgroundColor(getResources().getColor(R.color.color_white));
		}
		return recyclerView;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The adapter is created here, so onSmileItemClick can only run after onCreateView has
		// built it.
		this.smileImageAdapter = new SmileImageAdapter(getActivity(), new SmileItemList());
		RecyclerView recyclerView = getNewView();
		recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 7));
		smileImageAdapter.setOnClick(this);
		recyclerView.setAdapter(smileImageAdapter);

		return recyclerView;
	}

	@Override
	public void onSmileItemClick(int position) {
		// Each item is expected to be a Pair whose second element is the emoji string, since the
		// next line casts it to String.
		Pair<?, ?> smile = (Pair<?, ?>) smileImageAdapter.getItem(position);
		SpannableStringBuilder text = new SpannableStringBuilder();
		// text starts empty and is handed to parseEmojisResult together with the resources.
		// Whatever it holds afterwards is what the delegate receives.
		SmileGetterItem.Companion.parseEmojisResult((String) smile.second, text, getResources());
		if (delegate != null) {
			delegate.onSmileItemClick(text);
		}
	}

	public interface SmileGridFragmentDelegate {
		void onSmileItemClick(SpannableStringBuilder text);
	}
}
