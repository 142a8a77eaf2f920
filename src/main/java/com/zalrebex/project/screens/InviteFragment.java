/*
 * Shows an invite prompt whose four buttons each record a choice through the
 * IRateShareInviteActivity given to setInterface, then finish the host activity. The main button
 * and the decline button save state 3 with false, and the main one also calls inviteBySMS with an
 * empty string. The close and later buttons save state 2 with true. Each save uses the current
 * time.
 */
package com.zalrebex.project.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.project.R;

public class InviteFragment extends BaseScreen {

    /**
     * Must be set via setInterface before any click, since every listener calls it without a null
     * check.
     */
    private IRateShareInviteActivity mIRateShareInviteActivity;
    private String TAG = InviteFragment.class.getCanonicalName();

    public InviteFragment() {
        // The canonical class name doubles as the screen id.
        setScreenId(TAG);
        setScreenType(SCREEN_TYPE.R_SH_IN_INVITE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_invite_fragment, container, false);

        view.findViewById(R.id.btn_functional).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving comes before the invite and finish, so the choice is recorded before the
                // activity closes.
                mIRateShareInviteActivity.saveState(3, System.currentTimeMillis(), false);

                inviteBySMS("");
                getActivity().finish();
            }
        });

        view.findViewById(R.id.close_rate_share_invite_screen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close and later pass identical arguments, so the receiver cannot tell them
                // apart.
                mIRateShareInviteActivity.saveState(2, System.currentTimeMillis(), true);
                getActivity().finish();
            }
        });

        view.findViewById(R.id.btn_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIRateShareInviteActivity.saveState(2, System.currentTimeMillis(), true);
                getActivity().finish();
            }
        });

        view.findViewById(R.id.no_tanks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same state as the main button, but no SMS invite is started.
                mIRateShareInviteActivity.saveState(3, System.currentTimeMillis(), false);
                getActivity().finish();
            }
        });

        return view;
    }

    /**
     * Replaces any earlier reference.
     */
    public void setInterface(IRateShareInviteActivity _IRateShareInviteActivity) {
        mIRateShareInviteActivity = _IRateShareInviteActivity;
    }
}
