/*
 * Fills the about screen with the app and library versions and a summary of the phone's BLE
 * advertising and NFC card-emulation support. onCreateView only inflates the layout.
 * onActivityCreated then calls updateDeviceInfo, which looks up its TextViews through getView()
 * and so depends on that inflation having happened first. Every value comes from static helpers on
 * MainActivity, AppUtils and the library classes, so the fragment keeps no state of its own.
 */
package com.dalralix.bleappphone.InfoActivities;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalralix.bleappphone.AppsUtility.AppUtils;
import com.dalralix.bleappphone.MainActivity;
import com.dalralix.bleappphone.R;

import pelnoza.zreader.zblelib.Lib.AppsUtility.CrcByteUtils;
import pelnoza.zreader.zblelib.Lib.HWIntegration.AdvLeSupport;
import pelnoza.zreader.zblelib.Lib.HWIntegration.Advertising;

public class aboutActivityFragment extends Fragment {

    public aboutActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_about, container, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() is non-null here because onCreateView has already returned the inflated root.
        updateDeviceInfo();
    }


    private void updateDeviceInfo() {

        String HwDeviceInfo = "";
        TextView twDebugHwInfo = (TextView) getView().findViewById(R.id.twDebug);
        TextView twdebugLE = (TextView) getView().findViewById(R.id.twdebugLE);
        TextView twdebugHCE = (TextView) getView().findViewById(R.id.twdebugHCE);
        TextView twAppVersion = (TextView) getView().findViewById(R.id.about_tw_version);
        TextView tw_lib_version = (TextView) getView().findViewById(R.id.tw_lib_version);

        tw_lib_version.setText(CrcByteUtils.getLibVersion(MainActivity.getAppContext()));

        //VERSION
        twAppVersion.setText(MainActivity.getVersionString());

        //HW INFO
        int sdkVersion = Build.VERSION.SDK_INT;


        // The capability check runs on every Android version, but the expression below tests the
        // SDK first, so its result is not shown below Android O.
        AdvLeSupport adv_feature = Advertising.checkAndInitLeAdvCompatibility(MainActivity.getAppContext());

        twDebugHwInfo.setText("Smartphone info:");
        // The order of the tests matters: the SDK level wins, then the three known enum values,
        // and any other value of adv_feature falls through to "No LE support".
        twdebugLE.setText( sdkVersion < Build.VERSION_CODES.O ? "BLE No ADV Support. Android version is incompatible" : adv_feature == AdvLeSupport.NO_SUPPORT ? "BLE No ADV Support" : adv_feature == AdvLeSupport.LE_ADV_SUPPORT ? "BLE ADV Support" : adv_feature == AdvLeSupport.LE_MULTIPLE_ADV_SUPPORT ? "BLE Multiple ADV Support" : "No LE support");

        // hceCompatible also records that something has already been appended, so " - " goes only
        // between entries; with only the host and UICC features present the text becomes "HCE -
        // HCE UICC".
        boolean hceCompatible =false;
        if(AppUtils.hasFeature(MainActivity.getAppContext(), PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)) {
            HwDeviceInfo = HwDeviceInfo.concat("HCE");
            hceCompatible =true;
        }
        if(AppUtils.hasFeature(MainActivity.getAppContext(), PackageManager.FEATURE_NFC_HOST_CARD_EMULATION_NFCF)) {
            if (hceCompatible)
                HwDeviceInfo = HwDeviceInfo.concat(" - ");
            HwDeviceInfo = HwDeviceInfo.concat("HCE NFCF");
            hceCompatible =true;
        }
        if (AppUtils.hasFeature(MainActivity.getAppContext(), PackageManager.FEATURE_NFC_OFF_HOST_CARD_EMULATION_ESE)) {
            if (hceCompatible)
                HwDeviceInfo = HwDeviceInfo.concat(" - ");
            HwDeviceInfo = HwDeviceInfo.concat("HCE ESE");
            hceCompatible =true;
        }
        if(AppUtils.hasFeature(MainActivity.getAppContext(), PackageManager.FEATURE_NFC_OFF_HOST_CARD_EMULATION_UICC)) {
            if (hceCompatible)
                HwDeviceInfo = HwDeviceInfo.concat(" - ");
            HwDeviceInfo = HwDeviceInfo.concat("HCE UICC");
            hceCompatible =true;
        }


        // The string is still empty here only when none of the four card-emulation features is
        // reported.
        if (!hceCompatible)
            HwDeviceInfo = HwDeviceInfo.concat("No HCE support");
        twdebugHCE.setText(HwDeviceInfo);
    }
}
