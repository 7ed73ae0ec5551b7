/*
 * Builds the chain of TvMenu dialogs that guide the user through mirroring a phone to the TV.
 * menu() is the entry point; each sub-dialog's Zurück button rebuilds it through back(), and its
 * own Zurück returns to the activity's main menu. Launch attempts go through start(), and when an
 * app cannot be opened the code falls back to a dialog with manual steps. installed() is queried
 * each time a dialog is built, so the labels follow the receiver app's current install state.
 */
package eu.ya5.home;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/** Menus for mirroring a phone to the TV via AirScreen or Fire TV mirroring. */
final class ScreenMirror {
    /**
     * Package name of the third-party receiver app, used by installed(), receiver() and store().
     */
    static final String AIRSCREEN = "com.ionitech.airscreen";

    final MainActivity activity;

    ScreenMirror(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Reports whether the package manager knows the receiver package; lookup failures other than
     * NameNotFoundException are not caught.
     */
    boolean installed() {
        try {
            activity.getPackageManager().getPackageInfo(AIRSCREEN, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Each item is a title and a subtitle separated by a line break; the third item's subtitle
     * reflects installed() at the time the menu is built.
     */
    void menu() {
        new TvMenu.Builder(activity)
                .setTitle("Handy spiegeln")
                .setMessage("Handy und Fernseher mit demselben WLAN verbinden. Wähle dein Gerät.")
                .setItems(new String[]{
                        "Android spiegeln\nCast oder die Fire-TV-Spiegelung nutzen",
                        "iPhone & iPad spiegeln\nBildschirmsynchronisierung über AirPlay",
                        "AirScreen-Empfänger\n" + (installed()
                                ? "Installiert · öffnen und Empfang starten"
                                : "Noch nicht installiert · im Appstore einrichten"),
                        "Verbindungshilfe\nWenn der Fernseher nicht gefunden wird"
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Indices follow the item array, and any index above 2, in practice the
                        // fourth item, opens help().
                        if (which == 0) {
                            android();
                        } else if (which == 1) {
                            iphone();
                        } else if (which == 2) {
                            receiver();
                        } else {
                            help();
                        }
                    }
                })
                .setNegativeButton("Zurück", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.mainMenu();
                    }
                })
                .show();
    }

    /**
     * Offers two ways to receive: item 0 goes through receiver(), and any other index goes through
     * nativeMirror().
     */
    void android() {
        new TvMenu.Builder(activity)
                .setTitle("Android spiegeln")
                .setMessage("Mit AirScreen: Empfänger öffnen und starten. Am Handy Cast / Bildschirm übertragen wählen; bei Google Home das erkannte Empfangsgerät und Bildschirm streamen wählen.\n\nMit Miracast: Fire-TV-Spiegelung aktivieren, dann am Handy Smart View / Drahtlose Anzeige wählen. Diese Funktion müssen beide Geräte unterstützen.")
                .setItems(new String[]{
                        "AirScreen starten\nCast-Empfänger öffnen oder installieren",
                        "Fire-TV-Spiegelung\nEmpfang starten oder Einstellungen öffnen"
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            receiver();
                        } else {
                            nativeMirror();
                        }
                    }
                })
                .setNegativeButton("Zurück", back())
                .show();
    }

    /**
     * Shows step-by-step instructions with one button. Its label depends on installed(), but it
     * always calls receiver(), which opens the app or offers to set it up.
     */
    void iphone() {
        new TvMenu.Builder(activity)
                .setTitle("iPhone & iPad spiegeln")
                .setMessage("1  AirScreen auf dem Fire TV öffnen und den Empfang starten.\n2  Am iPhone das Kontrollzentrum öffnen.\n3  Bildschirmsynchronisierung wählen.\n4  Den in AirScreen angezeigten Gerätenamen auswählen und gegebenenfalls den angezeigten Code eingeben.\n\nAirScreen wird auf dem Fernseher installiert; am iPhone ist dafür keine zusätzliche App nötig.")
                .setPositiveButton(installed() ? "AirScreen öffnen" : "AirScreen einrichten",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                receiver();
                            }
                        })
                .setNegativeButton("Zurück", back())
                .show();
    }

    /**
     * Tries the TV launcher entry first and then the ordinary launcher entry. Only when neither
     * exists, or starting fails, does it show the setup dialog.
     */
    void receiver() {
        Intent intent = activity.getPackageManager().getLeanbackLaunchIntentForPackage(AIRSCREEN);
        if (intent == null) {
            intent = activity.getPackageManager().getLaunchIntentForPackage(AIRSCREEN);
        }
        if (intent != null && start(intent)) {
            return;
        }

        // The first paragraph tells apart an app that is installed but could not be launched from
        // one that is not installed.
        new TvMenu.Builder(activity)
                .setTitle("AirScreen einrichten")
                .setMessage((installed()
                        ? "AirScreen ist installiert, lässt sich hier aber nicht direkt öffnen. Öffne es unter Apps im Amazon-Menü.\n\n"
                        : "Installiere AirScreen einmal auf diesem Fire TV. Danach öffnet YA5 OS den Empfänger direkt.\n\n")
                        + "AirScreen empfängt AirPlay vom iPhone und Cast von Android. Das ist eine separate App; kostenlose Nutzung und kostenpflichtige Angebote richten sich nach deren aktueller Version.")
                .setItems(new String[]{
                        "AirScreen im Appstore\nOffizielle App-Seite öffnen",
                        "Amazon-Menü öffnen\nUnter Apps nach AirScreen suchen"
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            store();
                        } else {
                            activity.amazon();
                        }
                    }
                })
                .setNegativeButton("Zurück", back())
                .show();
    }

    /**
     * Tries three routes in order. First it opens the store app's page for the receiver package,
     * with the intent limited to the store's package. Next it opens a web product page in any
     * viewer. Last it shows a dialog that points to the platform menu.
     */
    void store() {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("amzn://apps/android?p=" + AIRSCREEN));
        intent.setPackage("com.amazon.venezia");
        if (start(intent)) {
            return;
        }
        if (start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.amazon.de/dp/B07CPZ698R")))) {
            return;
        }
        new TvMenu.Builder(activity)
                .setTitle("AirScreen installieren")
                .setMessage("Die App-Seite konnte nicht geöffnet werden. Im Amazon-Menü unter Suchen den Namen AirScreen eingeben und die App installieren.")
                .setPositiveButton("Amazon-Menü", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.amazon();
                    }
                })
                .setNegativeButton("Zurück", back())
                .show();
    }

    /**
     * Opens the platform's own mirroring receiver when its package has a launch intent; otherwise
     * it explains how to enable mirroring and offers the settings or the receiver app.
     */
    void nativeMirror() {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage("com.amazon.wcast.sink");
        if (intent != null && start(intent)) {
            return;
        }
        new TvMenu.Builder(activity)
                .setTitle("Fire-TV-Spiegelung")
                .setMessage("In den Fire-TV-Einstellungen: Töne und Bildschirm → Display duplizieren / Bildschirmspiegelung aktivieren. Alternativ die Home-Taste halten und Spiegeln wählen.\n\nFehlt dieser Punkt, unterstützt dieses Gerät die Funktion nicht. Nutze dann AirScreen mit Cast; nicht jedes Android-Handy unterstützt Miracast.")
                .setItems(new String[]{
                        "Fire-TV-Einstellungen\nDie Geräte-Einstellungen öffnen",
                        "AirScreen verwenden\nAndroid über Cast spiegeln"
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            activity.fireSettings();
                        } else {
                            receiver();
                        }
                    }
                })
                .setNegativeButton("Zurück", back())
                .show();
    }

    /**
     * Text only; its Zurück button returns to menu().
     */
    void help() {
        new TvMenu.Builder(activity)
                .setTitle("Verbindungshilfe")
                .setMessage("• Handy und Fernseher im selben WLAN; kein isoliertes Gastnetz.\n• AirScreen öffnen, Empfang starten und dessen Gerätenamen auswählen.\n• Falls aktiv: VPN am Handy zum Testen ausschalten.\n• Bei Android: Cast und Miracast sind unterschiedliche Verfahren; den passenden Empfangsweg verwenden.\n• Beenden am Handy über Spiegelung stoppen; mit Zurück zur TV-Oberfläche wechseln.\n\nGeschützte Inhalte mancher Streaming-Apps lassen sich nicht spiegeln. Verfügbarkeit und Bildqualität hängen von Handy, Fire TV und Empfänger ab.")
                .setNegativeButton("Zurück", back())
                .show();
    }

    /**
     * Shared Zurück handler for the sub-dialogs. Each call returns a new listener that rebuilds
     * the top-level menu, not the previous dialog.
     */
    DialogInterface.OnClickListener back() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                menu();
            }
        };
    }

    /**
     * Returns false instead of throwing when no activity handles the intent or starting it is not
     * permitted, so callers can try their next fallback; any other exception still propagates.
     */
    boolean start(Intent intent) {
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        } catch (SecurityException e) {
            return false;
        }
    }
}
