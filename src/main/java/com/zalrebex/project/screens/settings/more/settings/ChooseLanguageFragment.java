/*
 * Shows the list of supported languages and applies the one the user taps. The fragment itself is
 * the adapter's click callback, and taps closer than one second apart are ignored. A chosen
 * language code is saved along with an IS_LANGUAGE_CHANGE flag before setLocale is called.
 */
package com.zalrebex.project.screens.settings.more.settings;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.project.R;
import com.zalrebex.project.adapter.LanguageListViewAdapter;
import com.zalrebex.project.adapter.OnClickItemAdapter;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.screens.BaseScreen;

public class ChooseLanguageFragment extends BaseScreen implements OnClickItemAdapter {
    /**
     * Starts at 0, so the first tap passes the one-second check.
     */
    private Long mLastClickTime = 0L;

    @Override
    public void onClickItemListener(int position) {
        // Debounce: a tap arriving within 1000 ms of the last accepted one is dropped. For
        // example, taps at 5000 ms and 5400 ms only apply the first.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000L) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        // The code is saved before setLocale so it is already stored if applying the locale
        // recreates the screen. The list is looked up again by position, so it must match the list
        // given to the adapter.
        getConfigurationService().putString(Constants.LANGUAGE_CODE,getMultiLanguageList().get(position).getLanguageCod(),true);
        getConfigurationService().putBoolean(Constants.IS_LANGUAGE_CHANGE,true, true);
        setLocale(getMultiLanguageList().get(position).getLanguageCod());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_choose_language, container, false);
        // The toolbar lives in the host activity, so without an activity the bare layout is
        // returned.
        if (getActivity() == null) {
            return rootView;
        }
            RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recicler_view_language);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            LanguageListViewAdapter languageListViewAdapter = new LanguageListViewAdapter(this, getMultiLanguageList(), getContext());
            recyclerView.setAdapter(languageListViewAdapter);

            Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
            toolbar.setTitle(R.string.zangi_language);
        return rootView;
    }
}
