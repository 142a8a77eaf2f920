/*
 * Fetches the user's mining total from the server as soon as the view is created and shows it as
 * minutes with two decimals. A progress bar is shown before the request and hidden when it
 * completes. The task is kept in newTask so onDetach can cancel it. The server body is parsed as a
 * number, cut to a whole long and divided by 60 for display.
 */
package com.zalrebex.project.screens.settings.free.minutes;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.core.model.http.ServiceResult;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.screens.BaseScreen;

public class ScreenMyFreeMinutes extends BaseScreen {
    private static final String TAG = ScreenMyFreeMinutes.class.getCanonicalName();
    private ProgressBar dialog;
    /**
     * Holds the last whole value parsed from the server body, before the division by 60.
     */
    private long currentMiningMinutes;
    private TextView freeMinutesCount;
    private AsyncTask newTask;

    public ScreenMyFreeMinutes() {
        setScreenId(TAG);
        setScreenType(SCREEN_TYPE.FREE_MINUTES_LIST);
    }

    private void getUserMining() {
        dialog.setVisibility(View.VISIBLE);
        // Kept in newTask so onDetach can cancel the request when the fragment leaves its
        // activity.
        newTask = new AsyncTask<String, String, ServiceResult<String>>() {
            @Override
            protected ServiceResult<String> doInBackground(String... params) {
                return ZangiHTTPServices.getInstance().getUserMining(false);
            }

            @Override
            protected void onPostExecute(ServiceResult<String> resualt) {
                super.onPostExecute(resualt);
                // Hidden before the activity check, so the progress bar is cleared even when the
                // result is then dropped.
                dialog.setVisibility(View.GONE);
                if (getActivity() == null) {
                    return;
                }
                if (resualt != null) {
                    if (resualt.getBody() != null) {
                        // Parsing as float and then casting drops the fraction. For example, a
                        // body of "150.9" becomes 150, and 150 / 60.0 = 2.5 is shown by "%.2f" as
                        // "2.50" followed by the minutes label.
                        currentMiningMinutes = ((long) Float.parseFloat(resualt.getBody()));
                        freeMinutesCount.setText(String.format("%.2f %s", currentMiningMinutes / 60.0, getString(R.string.min_text_mining)));
                    }
                } else {
                    showInfoMessage(R.string.not_connected_server_error);
                }
            }
        }.executeOnExecutor(MainApplication.Companion.getMainExecutor());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_free_minutes, container, false);

        dialog = (ProgressBar) view.findViewById(R.id.progressBar);

        freeMinutesCount = (TextView) view.findViewById(R.id.free_minutes_count);
        // Called only after both views are assigned, because onPostExecute uses dialog and
        // freeMinutesCount.
        getUserMining();

        return view;
    }

    @Override
    public void onDetach() {
        // cancel(true) may interrupt the running request, and a cancelled AsyncTask gets
        // onCancelled instead of onPostExecute, so the callback does not touch this fragment's
        // views afterwards.
        if (newTask != null)
            newTask.cancel(true);
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "free minutes list clear");
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
