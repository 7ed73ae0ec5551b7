/*
 * Drives the update flow against the stub server. archive registers with the shadow package
 * manager what parsing a downloaded file will report. Tests wait with settle for dialogs by title
 * and for intents via started, which drains Robolectric's queue of started activities. The home
 * app's own check opens a dialog on the first resume. That is why the last two tests dismiss it
 * before starting a tile's update with UpdateApplication.checkNow.
 */
package eu.ya5.home;

import static eu.ya5.home.BackgroundsTest.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import eu.ya5.updates.UpdateApplication;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** Tile update badges and the self update against UpdateStub (stubs/data/updates). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class UpdatesTest {
    @Test public void badgeSelfUpdateAndOwnerOnly() throws Exception {
        eu.ya5.stubs.StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        Device.install("eu.ya5.tv", "YA5 TV", 1);
        Device.install("eu.ya5.beta", "YA5 Beta", 1);
        // The archive info must be registered before the home screen is built, since its first
        // resume already checks this app.
        archive(app.getPackageName(), 2);
        // Install permission is granted up front, so the offer goes straight to the installer;
        // without it the flow stops at the permission dialog, as
        // manualUpdateAfterInstallPermission shows.
        pm.setCanRequestPackageInstalls(true);
        MainActivity home = HomeTest.home();
        // (a) The tile of the installed app with a newer build shows the update badge.
        settle(() -> { List<String> tiles = new ArrayList<>(); descriptions(home.getWindow().getDecorView(), tiles); return tiles.contains("YA5 TV · Update verfügbar · 4.0"); });
        // (b) The first resume checked this app: offer, download, verify, installer via the provider.
        settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // The message is also passed as the assertion text, so a failure shows what the dialog
        // said.
        assertTrue(String.valueOf(shadowOf(offer).getMessage()), shadowOf(offer).getMessage().toString().contains("Installiert: 1.0   →   Neu: 1.1"));
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent install = started(home, Intent.ACTION_VIEW);
        // The installer gets a content URI from the app's own provider. The provider must report
        // the APK MIME type and serve bytes equal to the stub's file.
        assertEquals("content://eu.ya5.home.ya5updates/update.apk", String.valueOf(install.getData()));
        assertEquals("application/vnd.android.package-archive", app.getContentResolver().getType(install.getData()));
        try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/updates/eu.ya5.home.apk")), in.readAllBytes());
        }
        // (c) An owner-only build, as the tile's "Jetzt aktualisieren" starts it: the download answers 401.
        UpdateApplication.checkNow(home, "eu.ya5.beta");
        // Waits for a new dialog, because the first offer is still reported as the latest until
        // another appears.
        settle(() -> ShadowAlertDialog.getLatestAlertDialog() != offer && title().equals("Update verfügbar"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(() -> title().equals("Besitzerzugang erforderlich"));
    }

    /** A resume after more than 30 minutes away checks once; moving on within the app afterwards does not check again. */
    @Config(instrumentedPackages = "eu.ya5.updates") // its System.currentTimeMillis follows the looper clock
    @Test public void checkOnceAfterLongAbsence() throws Exception {
        eu.ya5.stubs.StubServer.start();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog(); first.dismiss();
        // 31 minutes of looper time pass while the activity is stopped, past the 30-minute
        // absence, so the next resume checks again and shows a second dialog.
        home.pause().stop(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31)); home.start().resume();
        settle(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog(); second.dismiss();
        // A quick pause and resume, then about 3 s of looper time and real sleep in which a
        // repeated check could surface; the latest dialog must still be the second one.
        home.pause().resume();
        for (int i = 0; i < 30; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(100); }
        assertSame(second, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** A tile's manual update waits for the install permission and opens the installer once it was granted in Settings. */
    @Test public void manualUpdateAfterInstallPermission() throws Exception {
        eu.ya5.stubs.StubServer.start();
        Device.install("eu.ya5.tv", "YA5 TV", 1);
        archive("eu.ya5.tv", 4);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The dialog from the home app's own check comes first and is dismissed, so the next
        // dialog belongs to the tile's update.
        AlertDialog own = ShadowAlertDialog.getLatestAlertDialog(); own.dismiss();
        UpdateApplication.checkNow(home.get(), "eu.ya5.tv");
        settle(() -> ShadowAlertDialog.getLatestAlertDialog() != own);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(() -> title().equals("Installation erlauben"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The permission dialog's positive button is expected to open the screen for allowing
        // installs from this app.
        started(home.get(), android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        shadowOf(home.get().getPackageManager()).setCanRequestPackageInstalls(true);
        // Pausing and resuming, as a return from Settings would, is what lets the waiting update
        // continue to the installer once the permission is granted.
        home.pause().resume();
        started(home.get(), Intent.ACTION_VIEW);
    }

    /** What Android's package parser reads from the downloaded APK: the package at that version, signed as the installed one. */
    static void archive(String pkg, int versionCode) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        Signature signer = new Signature("3082010a0282010100");
        // The installed package gets the same signature as the archive, so comparing the two finds
        // a match.
        pm.getInternalMutablePackageInfo(pkg).signatures = new Signature[]{signer};
        PackageInfo archive = new PackageInfo(); archive.packageName = pkg; archive.versionCode = versionCode; archive.signatures = new Signature[]{signer};
        File dir = new File(app.getFilesDir(), "ya5-updates");
        // Both file names get the same info, so parsing reports this package and version under
        // either name.
        for (String f : new String[]{"update.part", "update.apk"}) pm.setPackageArchiveInfo(new File(dir, f).getAbsolutePath(), archive);
    }

    /** Waits until the activity has started an intent with this action, and returns the last such one. */
    static Intent started(Activity a, String action) throws InterruptedException {
        Intent[] found = new Intent[1];
        // Each poll drains every started intent and keeps the last one with the action. Intents
        // with other actions are thrown away and cannot be read later. found is a one-element
        // array because the lambda can only capture effectively final variables.
        settle(() -> { for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) if (action.equals(i.getAction())) found[0] = i; return found[0] != null; });
        return found[0];
    }

    /**
     * String.valueOf turns a null title into the text "null", so the equals checks on it never
     * throw.
     */
    static String title() { return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()); }

    static void descriptions(View v, List<String> out) {
        // Only TileViews add their content description, depth-first; the search still goes on into
        // a TileView's own children.
        if (v instanceof TileView) out.add(String.valueOf(v.getContentDescription()));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) descriptions(((ViewGroup) v).getChildAt(i), out);
    }
}
