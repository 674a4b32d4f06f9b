/*
 * Stand-in for FrameworkAppsActivityAds of the maker's own framework library, the activity that
 * shows the ad service's banner. No ad service is rebuilt: the ad view stays empty.
 */
package com.brisavel.frameworkapps;

public class FrameworkAppsActivityAds extends FrameworkAppsActivity {
}
