/*
 * Stand-in for FrameworkAppsActivity of the maker's own framework library, which is not
 * available: init() sets the given layout as the content and reports success to the listener.
 * The other init arguments belong to services of that library that this stand-in does not have.
 */
package com.brisavel.frameworkapps;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

public class FrameworkAppsActivity extends ActionBarActivity {

    public interface OnInitListener {
        void onInitSuccessful();
    }

    private OnInitListener initListener;

    public void setInitListener(OnInitListener initListener) {
        this.initListener = initListener;
    }

    public void init(boolean firstOption, Bundle savedInstanceState, int layoutId, int mainId,
                     int adViewId, String adUnitId, String appName, int firstCount, int secondCount,
                     boolean secondOption, int thirdCount, boolean thirdOption, int fourthCount,
                     long time) {
        setContentView(layoutId);
        if (initListener != null) {
            initListener.onInitSuccessful();
        }
    }
}
