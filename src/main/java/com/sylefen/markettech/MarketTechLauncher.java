/*
 * Opens the start URL from the string resources in a browser and then finishes, preferring a
 * Custom Tabs session so the page can launch as a trusted web activity. launch ranks the browser
 * packages: the default https handler first, then Chrome, then every other handler. It keeps only
 * those that resolve https, then binds to the first one that exposes a Custom Tabs service. The
 * service callbacks, a 2500 ms timeout or the no-service fallback each call open, which the
 * launched flag lets run to completion once. disconnect and onDestroy drop the binding and any
 * pending timeout.
 */
package com.sylefen.markettech;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.support.customtabs.ICustomTabsCallback;
import android.support.customtabs.ICustomTabsService;

import androidx.browser.customtabs.CustomTabsIntent;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public final class MarketTechLauncher extends Activity {
    /**
     * Intent action used to find and bind a browser's Custom Tabs service; open checks it again to
     * decide whether to add the tab extras.
     */
    private static final String SERVICE = "android.support.customtabs.action.CustomTabsService";
    private static final String SESSION = "android.support.customtabs.extra.SESSION";
    private static final String TRUSTED = "android.support.customtabs.extra.LAUNCH_AS_TRUSTED_WEB_ACTIVITY";

    /**
     * Main-thread handler that carries the connection timeout; disconnect clears every callback on
     * it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private Uri site;

    /**
     * Connection currently bound; callbacks compare against it so that a connection already
     * dropped does nothing.
     */
    private ServiceConnection pending;

    /**
     * Set only after startActivity succeeds, so a later connect, disconnect or timeout cannot open
     * a second page.
     */
    private boolean launched;

    @Override
    public void onCreate(final Bundle state) {
        super.onCreate(state);
        site = Uri.parse(getString(R.string.start_url));
        launch();
    }

    @SuppressWarnings("deprecation")
    private void launch() {
        final PackageManager pm = getPackageManager();
        final Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/")).addCategory(Intent.CATEGORY_BROWSABLE);
        final ResolveInfo preferred = pm.resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY);
        // Insertion order is the ranking and duplicates collapse, so if the default handler is
        // Chrome it appears once, first.
        final LinkedHashSet<String> names = new LinkedHashSet<>();
        if ((preferred != null) && (preferred.activityInfo != null)) names.add(preferred.activityInfo.packageName);
        names.add("com.android.chrome");
        for (final ResolveInfo info : pm.queryIntentActivities(probe, 0)) names.add(info.activityInfo.packageName);
    // A package accepts https links only when one activity handles https for it.
        final ArrayList<String> packages = new ArrayList<>();
        for (final String name : names) {
            if (pm.resolveActivity(new Intent(probe).setPackage(name), 0) != null) packages.add(name);
        }
        for (final String browser : packages) {
            final Intent serviceIntent = new Intent(SERVICE).setPackage(browser);
            // Packages without a Custom Tabs service are skipped here, but they can still be used
            // by the final fallback.
            if (pm.resolveService(serviceIntent, 0) == null) continue;
            final ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(final ComponentName name, final IBinder service) {
                    // Ignores late or stale connections, such as one arriving after the timeout
                    // already opened the page.
                    if (launched || isFinishing() || (pending != this)) return;
                    final ICustomTabsCallback callback = new QuietCallback();
                    try {
                        final ICustomTabsService api = ICustomTabsService.Stub.asInterface(service);
                        api.warmup(0);
                        // A false result from newSession, or any exception, falls through to a
                        // launch without a session.
                        if (api.newSession(callback)) {
                            // The callback's binder identifies the session to the browser, which
                            // lets open add the trusted flag.
                            open(browser, callback.asBinder());
                            return;
                        }
                    } catch (final RemoteException ignored) {
                        // Fall back to a launch without a session.
                    } catch (final RuntimeException ignored) {
                    }
                    open(browser, null);
                }

                @Override
                public void onServiceDisconnected(final ComponentName name) {
                    // If the service drops before anything is launched, the page opens without a
                    // session.
                    if ((pending == this) && !launched && !isFinishing()) open(browser, null);
                }
            };
            try {
                // Only the first bindable browser is tried; the return leaves the launch to the
                // callbacks or the timeout.
                if (bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
                    pending = connection;
                    ui.postDelayed(() -> {
                    // Launch without a session if the service has not connected in time.
                        if (!launched && !isFinishing()) open(browser, null);
                    }, 2500);
                    return;
                }
            } catch (final SecurityException ignored) {
            // Try the next declared provider.
            }
        }
        // Reached when no service was bound: uses the first https handler, or a package-free
        // intent when the list is empty.
        open(packages.isEmpty() ? null : packages.get(0), null);
    }

    private void open(final String browser, final IBinder session) {
        // Makes open safe to call more than once.
        if (launched || isFinishing()) return;
        final Intent intent = new Intent(Intent.ACTION_VIEW, site).addCategory(Intent.CATEGORY_BROWSABLE);
        if (browser != null) intent.setPackage(browser);
        // The session key is added even when the binder is null, so any browser with the service
        // still gets a Custom Tabs intent.
        if ((browser != null) && (getPackageManager().resolveService(new Intent(SERVICE).setPackage(browser), 0) != null)) {
            final Bundle extras = new Bundle();
            extras.putBinder(SESSION, session);
            intent.putExtras(extras);
            intent.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", getColor(R.color.brand_navy));
            intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", CustomTabsIntent.SHOW_PAGE_TITLE);
            // The trusted flag is set only when a real session exists.
            if (session != null) intent.putExtra(TRUSTED, true);
        }
        try {
            startActivity(intent);
        } catch (final ActivityNotFoundException | SecurityException ignored) {
            try {
                // Retries with no package and no extras, letting the system choose any handler.
                startActivity(new Intent(Intent.ACTION_VIEW, site).addCategory(Intent.CATEGORY_BROWSABLE));
            } catch (final ActivityNotFoundException | SecurityException ignoredAgain) {
                // The binding and timeout are released before the dialog; launched stays false,
                // and closing or cancelling the dialog finishes the activity.
                disconnect();
                new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage("ثبّت أو حدّث متصفح أندرويد لفتح سوق ماركت تك.")
                    .setPositiveButton("إغلاق", (dialog, which) -> finish())
                    .setOnCancelListener(dialog -> finish())
                    .show();
                return;
            }
        }
        launched = true;
        // onDestroy, which runs after this, unbinds the service.
        finish();
    }

    private void disconnect() {
        ui.removeCallbacksAndMessages(null);
        if (pending != null) {
            final ServiceConnection connection = pending;
            // Clearing pending before unbinding makes any later callback fail its pending check.
            pending = null;
            unbindService(connection);
        }
    }

    @Override
    protected void onDestroy() {
        disconnect();
        super.onDestroy();
    }

    /**
     * Callback that ignores every event; it exists only to give newSession a binder.
     */
    private static final class QuietCallback extends ICustomTabsCallback.Stub {
        @Override public void onNavigationEvent(final int event, final Bundle extras) {}
        @Override public void extraCallback(final String name, final Bundle value) {}
        @Override public Bundle extraCallbackWithResult(final String name, final Bundle value) { return null; }
        @Override public void onMessageChannelReady(final Bundle extras) {}
        @Override public void onPostMessage(final String message, final Bundle extras) {}
        @Override public void onRelationshipValidationResult(final int relation, final Uri requestedOrigin, final boolean approved, final Bundle extras) {}
        @Override public void onActivityResized(final int height, final int width, final Bundle extras) {}
        @Override public void onWarmupCompleted(final Bundle extras) {}
        @Override public void onActivityLayout(final int left, final int top, final int right, final int bottom, final int state, final Bundle extras) {}
        @Override public void onMinimized(final Bundle extras) {}
        @Override public void onUnminimized(final Bundle extras) {}
    }
}
