/*
 * Exercises, under Robolectric, the ad code and two layout helpers: the website screen's banner
 * area and interstitial timing, the AdMob interstitial through load, show, close and a failing
 * load, the disabled NoOpInterstitial, Glide's decode format, and ColumnGridLayoutManager's column
 * count. The field helper reads private fields of both SDK and app objects so the tests can check
 * state with no public getter. The grid test must attach the RecyclerView to a measured, laid-out
 * frame before asking for a column count, because the count is derived from the width the manager
 * sees.
 */
package com.ixlerel.dev500880.app733542;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AdsAndLayoutTest {

    /**
     * getDeclaredField only searches the class passed as type, so type must be the class that
     * declares the field, not a subclass of it; a missing field surfaces as NoSuchFieldException.
     */
    private static Object field(Object owner, Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void theBannerAreaIsHiddenAndADueInterstitialIsShownAndClosed() {
        // setup() drives the activity through create, start and resume, so the layout exists and
        // the ad code has already run once.
        Website_1589187010_6d09b88230 screen = Robolectric.buildActivity(Website_1589187010_6d09b88230.class).setup().get();
        ViewGroup adLayout = screen.findViewById(R.id.contentAdLayout);
        assertEquals(View.GONE, adLayout.getVisibility());

        // The test expects the interstitial to be shown and closed inside loadAd: it is no longer
        // due afterwards, and a dismissal time has been recorded.
        AdManager.onActivityRestart();
        AdManager.loadAd(screen, adLayout, AdConfig.AdPlacement.DEFAULT);
        assertFalse(AdManager.isInterstitialDue());
        assertTrue(InterstitialHelperBase.getLastDismissedAt() > 0);
    }

    @Test
    public void theAdMobInterstitialLoadsNonPersonalisedShowsClosesAndFails() throws ReflectiveOperationException {
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        AdMobInterstitial ad = new AdMobInterstitial("unit");
        assertTrue(ad.isEnabled());
        ad.loadInterstitial(activity);
        assertTrue(ad.isReady(activity));
        // The SDK object and its last request are private, so they are read by reflection to check
        // the request that was actually sent.
        InterstitialAd sdkAd = (InterstitialAd) field(ad, AdMobInterstitial.class, "interstitialAd");
        AdRequest request = (AdRequest) field(sdkAd, InterstitialAd.class, "lastRequest");
        Bundle extras = request.getNetworkExtrasBundle(AdMobAdapter.class);
        // "npa" set to "1" in the AdMob adapter's extras is the AdMob signal for non-personalised
        // ads.
        assertEquals("1", extras.getString("npa"));

        // In this environment showing and closing complete within the call, so the closed count is
        // already 1 and a new load is needed before the ad is ready again.
        assertTrue(ad.showInterstitial(activity));
        assertEquals(1, ad.getClosedCount());
        assertFalse(ad.isReady(activity));
        assertTrue(ad.getLastShownAt() > 0);

        // An empty ad unit makes the load fail, which is counted once, and a later show is refused
        // with false.
        AdMobInterstitial failing = new AdMobInterstitial("");
        failing.loadInterstitial(activity);
        assertEquals(1, failing.getFailedLoadCount());
        assertFalse(failing.showInterstitial(activity));

        NoOpInterstitial disabled = new NoOpInterstitial();
        assertFalse(disabled.isEnabled());
        assertFalse(disabled.loadInterstitial(activity));
        assertEquals(AdStatus.UNAVAILABLE, disabled.getAdType());
    }

    @Test
    public void glideAppliesTheConfigurationModuleWhenItStarts() throws ReflectiveOperationException {
        // Glide.get builds the singleton on first use, which is when the configuration module is
        // applied; the private decodeFormat field holds the result.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        assertEquals(DecodeFormat.PREFER_ARGB_8888, field(glide, Glide.class, "decodeFormat"));
    }

    /**
     * The frame becomes the content view so the RecyclerView is attached to a window, and the
     * exact measure and layout give the manager a known width: 540 px in the test below.
     */
    private static RecyclerView attach(Activity activity, ColumnGridLayoutManager manager, int width) {
        RecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(manager);
        FrameLayout frame = new FrameLayout(activity);
        activity.setContentView(frame);
        frame.addView(recycler, new FrameLayout.LayoutParams(width, 400));
        frame.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        frame.layout(0, 0, width, 400);
        return recycler;
    }

    @Test
    public void theGridAdaptsItsColumnsToTheWidthOnlyWhenTheThemeAsks() {
        // The theme's reference width is 360dp: at density 1, 360 px for 2 columns, so 540 px fit 3.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ColumnGridLayoutManager adaptive = new ColumnGridLayoutManager(activity, 2);
        RecyclerView recycler = attach(activity, adaptive, 540);
        // computeSpanCount only returns a count, so its result is applied with setSpanCount: 540
        // px at 180 px per column gives 3.
        adaptive.setSpanCount(adaptive.computeSpanCount(2));
        assertEquals(3, adaptive.getSpanCount());

        // An adapter is set so the detach has something to drop; the null adapter after removeView
        // shows the DetachingRecyclerView clears it on detach.
        recycler.setAdapter(new AudioListAdapter(activity, null, null, null, R.layout.audio_list_row_audioplayer_1589186652_89e99fd6e0));
        ViewGroup frame = (ViewGroup) recycler.getParent();
        frame.removeView(recycler);
        assertNull(recycler.getAdapter());
        // Attached again, it computes from the two columns asked for, not from the three it has.
        frame.addView(recycler);
        assertEquals(3, adaptive.getSpanCount());

        // create() alone is enough, and the platform Material theme is one that does not ask for
        // adaptive columns, so 540 px still gives the 2 columns requested.
        Activity plain = Robolectric.buildActivity(Activity.class).create().get();
        plain.setTheme(android.R.style.Theme_Material);
        ColumnGridLayoutManager fixed = new ColumnGridLayoutManager(plain, 2);
        attach(plain, fixed, 540);
        assertEquals(2, fixed.computeSpanCount(2));
    }
}
