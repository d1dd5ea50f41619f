/*
 * Stand-in for the browser, another app on the device, which is not rebuilt; compiled for the tests
 * and the start only. install registers in Robolectric's package manager a package whose activity
 * handles https VIEW/BROWSABLE links and, with a mode, a Custom Tabs service whose binder is this
 * object. newSession keeps each callback's binder as a session; the service can refuse sessions or
 * drop the connection. Members the launcher never calls answer the plain default.
 */
package standin.browser;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.customtabs.ICustomTabsCallback;
import android.support.customtabs.ICustomTabsService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class StandInBrowser extends ICustomTabsService.Stub {
    private static final String SERVICE = "android.support.customtabs.action.CustomTabsService";

    public enum Mode { SESSIONS, REFUSE }

    public final Set<IBinder> sessions = new LinkedHashSet<>();
    public int warmups;
    private final Mode mode;
    private final ComponentName service;
    private boolean dead;

    private StandInBrowser(final ComponentName service, final Mode mode) {
        this.service = service;
        this.mode = mode;
    }

    /** Registers a browser for https links; with a mode, it also has a Custom Tabs service. */
    public static StandInBrowser install(final String packageName, final Mode mode) {
        final ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        final ComponentName page = new ComponentName(packageName, packageName + ".BrowserActivity");
        pm.addActivityIfNotPresent(page);
        pm.addIntentFilterForActivity(page, links(null));
        final StandInBrowser browser = new StandInBrowser(new ComponentName(packageName, packageName + ".CustomTabsService"), mode);
        if (mode != null) {
            pm.addServiceIfNotPresent(browser.service);
            pm.addIntentFilterForService(browser.service, new IntentFilter(SERVICE));
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(new Intent(SERVICE).setPackage(packageName), browser.service, browser);
        }
        return browser;
    }

    /** Filter for https VIEW/BROWSABLE links, to any host when host is null. */
    public static IntentFilter links(final String host) {
        final IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addCategory(Intent.CATEGORY_BROWSABLE);
        links.addDataScheme("https");
        if (host != null) links.addDataAuthority(host, null);
        return links;
    }

    /** The service goes away: each connection bound to it is told so, and later calls fail. */
    public void drop() {
        dead = true;
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (final ServiceConnection connection : new ArrayList<>(app.getBoundServiceConnections())) connection.onServiceDisconnected(service);
    }

    @Override
    public boolean warmup(final long flags) throws RemoteException {
        if (dead) throw new DeadObjectException();
        warmups++;
        return true;
    }

    @Override
    public boolean newSession(final ICustomTabsCallback callback) throws RemoteException {
        if (dead) throw new DeadObjectException();
        return (mode != Mode.REFUSE) && sessions.add(callback.asBinder());
    }

    @Override public boolean newSessionWithExtras(final ICustomTabsCallback callback, final Bundle extras) { return false; }
    @Override public boolean mayLaunchUrl(final ICustomTabsCallback callback, final Uri url, final Bundle extras, final List<Bundle> others) { return false; }
    @Override public Bundle extraCommand(final String name, final Bundle args) { return null; }
    @Override public boolean updateVisuals(final ICustomTabsCallback callback, final Bundle bundle) { return false; }
    @Override public boolean requestPostMessageChannel(final ICustomTabsCallback callback, final Uri origin) { return false; }
    @Override public boolean requestPostMessageChannelWithExtras(final ICustomTabsCallback callback, final Uri origin, final Bundle extras) { return false; }
    @Override public int postMessage(final ICustomTabsCallback callback, final String message, final Bundle extras) { return 0; }
    @Override public boolean validateRelationship(final ICustomTabsCallback callback, final int relation, final Uri origin, final Bundle extras) { return false; }
    @Override public boolean receiveFile(final ICustomTabsCallback callback, final Uri uri, final int purpose, final Bundle extras) { return false; }
    @Override public boolean isEngagementSignalsApiAvailable(final ICustomTabsCallback callback, final Bundle extras) { return false; }
    @Override public boolean setEngagementSignalsCallback(final ICustomTabsCallback callback, final IBinder engagement, final Bundle extras) { return false; }
}
