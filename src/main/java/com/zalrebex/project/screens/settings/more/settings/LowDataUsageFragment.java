/*
 * Lets the user turn low-bandwidth mode on or off separately for Wi-Fi and for cellular data. The
 * constructor reads both flags from the storage service and can migrate an older single flag.
 * onCreateView shows the stored values and then attaches listeners. Each toggle saves its flag
 * through a public setter and reports the current network type to ProjectWrapper. onResume reloads
 * both flags from storage and re-syncs the switches.
 */
package com.zalrebex.project.screens.settings.more.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.zalrebex.project.R;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.NetUtils;
import com.zalrebex.project.core.wrapper.ProjectWrapper;
import com.zalrebex.project.screens.BaseScreen;

public class LowDataUsageFragment extends Fragment {

    private static final String TAG = LowDataUsageFragment.class.getCanonicalName();

    private boolean mLowBandwidthSettingsWiFi;
    private boolean mLowBandwidthSettingsCellular;
    /**
     * Holds the old single-flag value as it was read at construction, before migration cleared it.
     */
    private final boolean mLowBandwidthSettingsGeneral;
    private SwitchCompat switchCompatCellular;
    private SwitchCompat switchCompatWiFi;
    /**
     * Neither listener built in onCreateView is stored here.
     */
    private CompoundButton.OnCheckedChangeListener mVoipBlockingCheckedListener;

    /**
     * Reads storage when the fragment is constructed, before any view exists.
     */
    public LowDataUsageFragment() {
        mLowBandwidthSettingsGeneral = BaseScreen.getStorageService().getBooleanSetting(Constants.TURN_ON_LOW_BANDWIDTH_MODE, false);
        // the old general setting is migrated to the separate WiFi and cellular settings
        if(mLowBandwidthSettingsGeneral) {
            BaseScreen.getStorageService().setSettings(Constants.TURN_ON_LOW_BANDWIDTH_MODE_WI_WI, String.valueOf(true));
            BaseScreen.getStorageService().setSettings(Constants.TURN_ON_LOW_BANDWIDTH_MODE_CELLULAR, String.valueOf(true));
            BaseScreen.getStorageService().setSettings(Constants.TURN_ON_LOW_BANDWIDTH_MODE, String.valueOf(false));
            setmLowBandwidthSettingsWiFi(true);
            mLowBandwidthSettingsWiFi = true;
            mLowBandwidthSettingsCellular = true;
        } else {
            mLowBandwidthSettingsWiFi = BaseScreen.getStorageService().getBooleanSetting(Constants.TURN_ON_LOW_BANDWIDTH_MODE_WI_WI, false);
            mLowBandwidthSettingsCellular = BaseScreen.getStorageService().getBooleanSetting(Constants.TURN_ON_LOW_BANDWIDTH_MODE_CELLULAR, false);
        }

        Log.w(TAG, "mLowBandwidthSettingsGeneral:  " + mLowBandwidthSettingsGeneral);
        Log.w(TAG, "mLowBandwidthSettingsWiFi:     " + mLowBandwidthSettingsWiFi);
        Log.w(TAG, "mLowBandwidthSettingsCellular: " + mLowBandwidthSettingsCellular);
    }

    /**
     * Saves the flag first, then calls onNetChange with the current network type value, so the
     * change is reported without waiting for a real network switch.
     */
    private void turnOnOffLowBandCellular(boolean isOn) {
        Log.w(TAG, " !!!! Cellular mode " + isOn);
        setmLowBandwidthSettingsCellular(isOn);
        ProjectWrapper.onNetChange(NetUtils.getNetworkType().getValue());
    }

    private void turnOnOffLowBandWiFi(boolean isOn) {
        Log.w(TAG, " !!!! WiFi mode " + isOn);
        setmLowBandwidthSettingsWiFi(isOn);
        ProjectWrapper.onNetChange(NetUtils.getNetworkType().getValue());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_low_data_usage, container, false);

        switchCompatCellular = (SwitchCompat) rootView.findViewById(R.id.switch_cellular);
        switchCompatWiFi = (SwitchCompat) rootView.findViewById(R.id.switch_wi_fi);

        // The switches are set before the listeners are attached, so showing the initial values
        // does not trigger a save or onNetChange.
        switchCompatWiFi.setChecked(mLowBandwidthSettingsWiFi);
        switchCompatCellular.setChecked(mLowBandwidthSettingsCellular);

        CompoundButton.OnCheckedChangeListener wiFiListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                turnOnOffLowBandWiFi(isChecked);
            }
        };

        CompoundButton.OnCheckedChangeListener cellularListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                turnOnOffLowBandCellular(isChecked);
            }
        };

        switchCompatCellular.setOnCheckedChangeListener(cellularListener);
        switchCompatWiFi.setOnCheckedChangeListener(wiFiListener);

        return rootView;
    }


    /**
     * Listeners are attached by now, so a stored value that differs from a switch's state fires
     * its listener. That listener saves the same value again and calls onNetChange. If the value
     * matches the switch, setChecked triggers no callback.
     */
    @Override
    public void onResume() {
        super.onResume();
        mLowBandwidthSettingsWiFi = BaseScreen.getStorageService().getBooleanSetting(Constants.TURN_ON_LOW_BANDWIDTH_MODE_WI_WI, false);
        mLowBandwidthSettingsCellular = BaseScreen.getStorageService().getBooleanSetting(Constants.TURN_ON_LOW_BANDWIDTH_MODE_CELLULAR, false);
        switchCompatCellular.setChecked(mLowBandwidthSettingsCellular);
        switchCompatWiFi.setChecked(mLowBandwidthSettingsWiFi);
    }


    /**
     * Saves the flag as the string "true" or "false" under the cellular key and updates the field,
     * keeping storage and memory in step. It does not call onNetChange itself.
     */
    public void setmLowBandwidthSettingsCellular(boolean mLowBandwidthSettings) {
        Log.w(TAG, " !!!! set Cellular mode " + mLowBandwidthSettings);
        BaseScreen.getStorageService().setSettings(Constants.TURN_ON_LOW_BANDWIDTH_MODE_CELLULAR, String.valueOf(mLowBandwidthSettings));
        this.mLowBandwidthSettingsCellular = mLowBandwidthSettings;
    }

    /**
     * Same as the cellular setter, but for the Wi-Fi key. The constructor also calls it during
     * migration.
     */
    public void setmLowBandwidthSettingsWiFi(boolean mLowBandwidthSettings) {
        Log.w(TAG, " !!!! set WiFi mode " + mLowBandwidthSettings);
        BaseScreen.getStorageService().setSettings(Constants.TURN_ON_LOW_BANDWIDTH_MODE_WI_WI, String.valueOf(mLowBandwidthSettings));
        this.mLowBandwidthSettingsWiFi = mLowBandwidthSettings;
    }


}
