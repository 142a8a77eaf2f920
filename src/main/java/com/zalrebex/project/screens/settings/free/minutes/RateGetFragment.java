/*
 * Shows one button that first asks the server to record a rating promotion for the user and opens
 * the app's store page only when the reply is true. A click runs rateUserPromotions, whose network
 * call runs on the application's main executor instead of the UI thread. Its onPostExecute then
 * either calls rateApplication or shows a server error message. Any failure path shows the same
 * error text.
 */
package com.zalrebex.project.screens.settings.free.minutes;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.core.model.http.ServiceResult;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.screens.BaseScreen;

public class RateGetFragment extends BaseScreen {
    private static final String TAG = RateGetFragment.class.getCanonicalName();
    private TextView freeMinutesTextId;
    private Button rateButton;
    public RateGetFragment() {
        setScreenId(TAG);
        setScreenType(SCREEN_TYPE.RATE_GET_FRAGMENT);
    }

    /**
     * Builds a store details URI from this app's package name and sends it to whichever activity
     * handles ACTION_VIEW. If no activity can handle it, the exception is only logged and the user
     * sees nothing. It is called only after onPostExecute has checked that getActivity is not
     * null.
     */
    private void rateApplication() {
        Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        try {
            getActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.i("TAB MORE", e.getMessage());
        }
    }

    private void rateUserPromotions() {
        new AsyncTask<Void, Void, ServiceResult<Boolean>>() {
            ServiceResult<Boolean> serviceResult;
            @Override
            protected ServiceResult<Boolean> doInBackground(Void... params) {
                // Runs on the executor thread, so no views are touched here. The result is also
                // kept in the task's own field.
                serviceResult = ZangiHTTPServices.getInstance().rateUserPromotions(false);
                return serviceResult;
            }

            @Override
            protected void onPostExecute(ServiceResult<Boolean> result) {
                super.onPostExecute(result);
                // The fragment may be detached while the request runs; without this check
                // rateApplication would call methods on a null activity.
                if (getActivity() == null) {
                    return;
                }
                // A missing reply and a reply with no body are treated alike as a server error.
                if (result == null || result.getBody() == null) {
                    showInfoMessage(R.string.not_connected_server_error);
                    return;
                }
                // The body is compared through its string form, so only a value whose toString is
                // exactly "true" opens the store. false or any other value shows the same error as
                // a missing reply.
                if (result.getBody().toString().equals("true")) {
                    rateApplication();
                    return;
                }else showInfoMessage(R.string.not_connected_server_error);

            }

        }.executeOnExecutor(MainApplication.Companion.getMainExecutor());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rate_get_fragment, container, false);
        rateButton = (Button) view.findViewById(R.id.rate_get_button);
        freeMinutesTextId = view.findViewById(R.id.free_minutes_text_id);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateUserPromotions();
            }
        });

        return view;
    }
}
