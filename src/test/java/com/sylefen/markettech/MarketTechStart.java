/*
 * Starts MarketTechLauncher as Android does from the launcher icon, with Robolectric as host and
 * the stand-in browser from stubs/, and prints what came of it. The plain test run does not pick
 * it: mvn -q test -Dtest=MarketTechStart -Dbrowser=sessions|refuse|no-service|none
 */
package com.sylefen.markettech;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.TreeSet;

import standin.browser.StandInBrowser;

@RunWith(RobolectricTestRunner.class)
public final class MarketTechStart {
    @Test
    public void start() {
        final String mode = System.getProperty("browser", "sessions");
        if (mode.equals("no-service")) StandInBrowser.install("org.example.browser", null);
        else if (!mode.equals("none")) StandInBrowser.install("org.example.browser", StandInBrowser.Mode.valueOf(mode.toUpperCase()));
        System.out.println("browser: " + mode);
        final ActivityController<MarketTechLauncher> launcher = launch();
        final Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started != null) {
            System.out.println("started: action=" + started.getAction() + " data=" + started.getData() + " package=" + started.getPackage());
            final Bundle extras = started.getExtras();
            if (extras != null) for (final String key : new TreeSet<>(extras.keySet())) System.out.println("  extra " + key + " = " + extras.get(key));
        }
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("dialog: title=" + shadowOf(dialog).getTitle() + " message=" + shadowOf(dialog).getMessage()
                + " button=" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        }
        System.out.println("finished: " + launcher.get().isFinishing());
    }

    /** Creates the launcher as the system does from the launcher icon and runs the main looper. */
    static ActivityController<MarketTechLauncher> launch() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        final Intent icon = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(RuntimeEnvironment.getApplication(), MarketTechLauncher.class.getName());
        final ActivityController<MarketTechLauncher> launcher = Robolectric.buildActivity(MarketTechLauncher.class, icon).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return launcher;
    }
}
