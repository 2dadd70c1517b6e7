/*
 * Starts the ad library as the app does, under Robolectric, and checks two rules: a rewarded ad
 * pays only when watched to its end, and an interstitial waits thirty seconds after a full-screen
 * ad closes. startAds runs before each test, then idles the main looper for a second so that the
 * ads requested at init are loaded before a test asks. The events list collects what recorder's
 * listeners hear, in order, and both tests compare it. Time moves only through idle, which
 * advances Robolectric's main-looper clock.
 */
package ads.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.callevex.ai.puzzle.AppAdProvider;
import com.zaldelia.lib.ad.config.AdRevenueConfig;
import com.zaldelia.lib.ad.listener.AdListener;
import com.zaldelia.lib.ad.listener.RewardListener;
import com.zaldelia.lib.ad.model.AdInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The ad lib as the app starts it: the app's provider, AdManager.init, and a network that fills.
 * AdManager's package is instrumented so that its clock is Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ads.manager"})
public class AdManagerTest {

    private Activity activity;
    private final List<String> events = new ArrayList<>();

    @Before
    public void startAds() {
        Application app = RuntimeEnvironment.getApplication();
        // Installed ahead of AdManager.init, so init already runs with the app's provider.
        AdRevenueConfig.provider = new AppAdProvider(app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdManager.init(app);
        idle(1);
    }

    // Advances the main looper's clock by the given seconds and runs each task that falls due.
    // Because the package is instrumented, this is also the time AdManager reads.
    private static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    // Each listener it returns appends "rewarded <type>" or "closed <type>" to events, so a test
    // can check the exact order of callbacks.
    private AdListener recorder() {
        return new AdListener() {
            @Override public void onAdRewarded(AdInfo adInfo) { events.add("rewarded " + adInfo.type); }
            @Override public void onAdClosed(AdInfo adInfo) { events.add("closed " + adInfo.type); }
        };
    }

    /** The ad's placeholder, the last child the network put over the activity's content. */
    private View adOnScreen() {
        // The network adds its placeholder to the content frame last, so the last child is the ad
        // now on screen.
        ViewGroup content = activity.findViewById(android.R.id.content);
        return content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    public void rewardReachesTheScreenAndTheRegisteredListenersOnlyWhenWatchedToTheEnd() {
        List<String> registered = new ArrayList<>();
        // Registered through AdManager rather than passed to one show, so the test can tell
        // whether a global listener also hears the reward.
        RewardListener listener = adInfo -> registered.add(adInfo.type);
        AdManager.addListener(listener);
        try {
            assertTrue(AdManager.isRewardedLoaded());
            AdManager.showRewarded(recorder());
            // Ten seconds lets the ad play to its end: the reward comes first, then the close.
            idle(10);
            assertEquals(List.of("rewarded Rewarded", "closed Rewarded"), events);
            assertEquals(List.of("Rewarded"), registered);

            // The next ad loads by itself; closed before its end, it pays nothing.
            events.clear();
            assertTrue(AdManager.isRewardedLoaded());
            AdManager.showRewarded(recorder());
            idle(1);
            adOnScreen().performClick();
            idle(1);
            assertEquals(List.of("closed Rewarded"), events);
            assertEquals(List.of("Rewarded"), registered);
        } finally {
            // AdManager's listeners are reached through static calls, so removing this one in
            // finally keeps a failed assertion from leaving it registered for later tests.
            AdManager.removeListener(listener);
        }
    }

    @Test
    public void interstitialWaitsThirtySecondsAfterAFullScreenAdClosed() {
        // markAdShown starts the same wait a closed full-screen ad does. Right after it the answer
        // is false; 31 seconds later it is true.
        AdManager.markAdShown();
        assertFalse(AdManager.shouldShowInterstitial());
        idle(31);
        assertTrue(AdManager.shouldShowInterstitial());

        assertTrue(AdManager.isInterstitialLoaded());
        AdManager.showInterstitial(recorder());
        idle(10);
        assertEquals(List.of("closed Interstitial"), events);
        assertFalse(AdManager.shouldShowInterstitial());
        // Counted from the close, not the show. After the close, 20 s still gives false, and 11 s
        // more (31 s in all) gives true.
        idle(20);
        assertFalse(AdManager.shouldShowInterstitial());
        idle(11);
        assertTrue(AdManager.shouldShowInterstitial());
    }
}
