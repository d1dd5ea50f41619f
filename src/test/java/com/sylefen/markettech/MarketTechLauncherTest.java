package com.sylefen.markettech;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.List;

import standin.browser.StandInBrowser;

@RunWith(RobolectricTestRunner.class)
public final class MarketTechLauncherTest {
    /**
     * Custom Tabs extra keys. A tab without a session shows up as a SESSION key that is present
     * but holds a null binder.
     */
    private static final String SESSION = "android.support.customtabs.extra.SESSION";
    private static final String TRUSTED = "android.support.customtabs.extra.LAUNCH_AS_TRUSTED_WEB_ACTIVITY";
    /**
     * Shared by all helpers: this shadow records started activities and bound and unbound service
     * connections.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    private final PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();

    /** The one intent started; a second start fails the test. */
    private Intent started() {
        // getNextStartedActivity removes the intent it returns, so a following null proves there
        // was exactly one start.
        final Intent intent = app.getNextStartedActivity();
        assertNotNull(intent);
        assertNull(app.getNextStartedActivity());
        return intent;
    }

    /**
     * Expects a Custom Tab that opened without a session: the session key is present but null,
     * there is no trusted-launch flag, and the launcher is finishing.
     */
    private void assertTabWithoutSession(final ActivityController<MarketTechLauncher> launcher) {
        final Intent intent = started();
        assertTrue(intent.getExtras().containsKey(SESSION));
        assertNull(intent.getExtras().getBinder(SESSION));
        assertFalse(intent.hasExtra(TRUSTED));
        assertTrue(launcher.get().isFinishing());
    }

    @Test
    public void opensTheShopAsATrustedWebActivity() {
        final StandInBrowser browser = StandInBrowser.install("org.example.browser", StandInBrowser.Mode.SESSIONS);
        final ActivityController<MarketTechLauncher> launcher = MarketTechStart.launch();
        final Intent intent = started();
        assertEquals("https://shop.example.com/", intent.getDataString());
        assertEquals("org.example.browser", intent.getPackage());
        // warmup reached the bound service exactly once.
        assertEquals(1, browser.warmups);
        // The binder in the intent is one that the service accepted through newSession.
        assertTrue(browser.sessions.contains(intent.getExtras().getBinder(SESSION)));
        assertEquals(0xFF1A2B4C, intent.getIntExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0));
        assertEquals(1, intent.getIntExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 0));
        assertTrue(intent.getBooleanExtra(TRUSTED, false));
        assertTrue(launcher.get().isFinishing());
        // The connection is captured before destroy, so destroy can be checked to unbind exactly
        // that one.
        final ServiceConnection connection = app.getBoundServiceConnections().get(0);
        launcher.destroy();
        assertEquals(List.of(connection), app.getUnboundServiceConnections());
    }

    @Test
    public void opensATabWithoutSessionWhenTheServiceRefuses() {
        StandInBrowser.install("org.example.browser", StandInBrowser.Mode.REFUSE);
        assertTabWithoutSession(MarketTechStart.launch());
    }

    @Test
    public void opensATabWithoutSessionOnceWhenNoConnectionCounts() {
        final StandInBrowser browser = StandInBrowser.install("org.example.browser", StandInBrowser.Mode.SESSIONS);
        // Delivered inside bindService, before the launcher waits for it, this connection never counts.
        app.setBindServiceCallsOnServiceConnectedDirectly(true);
        ActivityController<MarketTechLauncher> launcher = MarketTechStart.launch();
        // Nothing opens while the launcher is still waiting for a connection.
        assertNull(app.getNextStartedActivity());
        // After 2.5 s of main-looper time and a late connection, exactly one tab without a session
        // must have started; whichever of the two opened it, the other adds no second start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        app.getBoundServiceConnections().get(0).onServiceConnected(new ComponentName("org.example.browser", "late"), browser);
        assertTabWithoutSession(launcher);
        // A disconnect before anything opened opens at once, and the timeout opens nothing more.
        launcher = MarketTechStart.launch();
        // drop tells each bound connection that the service disconnected and makes later warmup
        // and newSession calls throw DeadObjectException.
        browser.drop();
        assertTabWithoutSession(launcher);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void opensATabWithoutSessionWhenBindingIsRefused() {
        StandInBrowser.install("org.example.browser", StandInBrowser.Mode.SESSIONS);
        // bindService now throws SecurityException, so the launcher gets no connection at all.
        app.setThrowInBindService(new SecurityException());
        assertTabWithoutSession(MarketTechStart.launch());
    }

    /**
     * addPreferredActivity is deprecated in the platform API, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    @Test
    public void opensInTheFirstRankedBrowserAndPrefersOneWithAService() {
        // A null mode installs only the link-handling activity, so none of these three browsers
        // has a Custom Tabs service.
        StandInBrowser.install("org.example.first", null);
        StandInBrowser.install("com.android.chrome", null);
        StandInBrowser.install("org.example.chosen", null);
        MarketTechStart.launch();
        Intent intent = started();
        // Chrome wins over the first-installed browser. With no extras, this is a plain VIEW
        // intent, not a Custom Tab.
        assertEquals("com.android.chrome", intent.getPackage());
        assertNull(intent.getExtras());
        // A preferred activity for any-host https links makes the chosen browser the default over
        // Chrome.
        pm.addPreferredActivity(StandInBrowser.links(null), 0, null, new ComponentName("org.example.chosen", "org.example.chosen.BrowserActivity"));
        MarketTechStart.launch();
        assertEquals("org.example.chosen", started().getPackage());
        // A browser with a service then wins over the default without one, and it gets the trusted
        // launch.
        StandInBrowser.install("org.example.tabs", StandInBrowser.Mode.SESSIONS);
        MarketTechStart.launch();
        intent = started();
        assertEquals("org.example.tabs", intent.getPackage());
        assertTrue(intent.getBooleanExtra(TRUSTED, false));
    }

    @SuppressWarnings("deprecation")
    @Test
    public void retriesOnceWithoutPackageWhenTheStartFails() {
        StandInBrowser.install("org.example.browser", null);
        // The default handler takes the launcher's https probe, but not the shop's host.
        final ComponentName narrow = new ComponentName("org.example.narrow", "org.example.narrow.Links");
        shadowOf(pm).addActivityIfNotPresent(narrow);
        shadowOf(pm).addIntentFilterForActivity(narrow, StandInBrowser.links("example.com"));
        // The narrow handler becomes the default for the launcher's any-host probe.
        pm.addPreferredActivity(StandInBrowser.links(null), 0, null, narrow);
        final ActivityController<MarketTechLauncher> launcher = MarketTechStart.launch();
        final Intent intent = started();
        // The one recorded start has no package and no extras, so the retry is a bare VIEW intent
        // left to the system.
        assertNull(intent.getPackage());
        assertNull(intent.getExtras());
        assertTrue(launcher.get().isFinishing());
    }

    @Test
    public void showsADialogThatFinishesWithoutBrowser() {
        // With no browser installed, the launcher shows a dialog instead of starting anything.
        ActivityController<MarketTechLauncher> launcher = MarketTechStart.launch();
        assertNull(app.getNextStartedActivity());
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("MarketTech", shadowOf(dialog).getTitle().toString());
        assertEquals("ثبّت أو حدّث متصفح أندرويد لفتح سوق ماركت تك.", shadowOf(dialog).getMessage().toString());
        // It stays open while the dialog is showing.
        assertFalse(launcher.get().isFinishing());
        // Finishing happens only after the main looper runs the button's click handler.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(launcher.get().isFinishing());
        launcher = MarketTechStart.launch();
        // Cancelling the dialog, not only pressing its button, also finishes the launcher.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(launcher.get().isFinishing());
    }
}
