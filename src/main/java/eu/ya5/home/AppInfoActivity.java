/*
 * The app info screen for the package in the "target" extra (this app when missing): name,
 * package, version, install and update time, target SDK and the size of its APK, on the glass
 * panel, with buttons for Android's app details and back. An unknown package shows a message
 * instead. The static active flag is true from onCreate until onDestroy.
 */
package eu.ya5.home;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public final class AppInfoActivity extends Activity {
    public static boolean active;
    String target;
    /**
     * Screen size relative to the 960×540 reference; the smaller ratio is used so the panel fits
     * both ways. For example, 1920×1080 gives 2.0 and 1280×1024 gives min(1.333, 1.896) = 1.333.
     */
    float scale;

    @Override public void onCreate(Bundle b) {
        super.onCreate(b); active = true;
        target = getIntent().getStringExtra("target");
        // An empty extra counts as missing, so the screen always has a package to look up.
        if (target == null || target.length() == 0) target = getPackageName();
        // A transparent window lets the system blur and whatever lies behind show through the
        // panel's alpha.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        OverlayStyle.nativeBlur(this, getWindow());
        scale = Math.min(getResources().getDisplayMetrics().widthPixels / 960f, getResources().getDisplayMetrics().heightPixels / 540f);
        LinearLayout panel = new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(px(24), px(18), px(24), px(16)); panel.setBackground(OverlayStyle.panel(this, scale));
        panel.addView(text("YA5 OS " + AppVersion.name(this) + "  /  APP-INFO", 11, 0xff91a6c2));
        PackageManager pm = getPackageManager();
        try {
            // Flags 0 ask only for the basic package data; an unknown name throws and goes to the
            // catch block.
            PackageInfo info = pm.getPackageInfo(target, 0);
            panel.addView(text(pm.getApplicationLabel(info.applicationInfo).toString(), 26, Color.WHITE));
            String apk = info.applicationInfo.sourceDir;
            // The size comes from the APK file itself; File.length() gives 0 for a missing or
            // unreadable file, and the size line is then left out.
            long size = apk == null ? 0 : new File(apk).length();
            // From Android 9 (P) the long version code is shown, before that the int versionCode.
            // Times are formatted in the device's local time zone.
            panel.addView(text("Paket: " + target
                    + "\nVersion: " + info.versionName + " (" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode) + ")"
                    + "\nInstalliert: " + DateFormat.format("dd.MM.yyyy HH:mm", info.firstInstallTime)
                    + "\nAktualisiert: " + DateFormat.format("dd.MM.yyyy HH:mm", info.lastUpdateTime)
                    + "\nZiel-SDK: " + info.applicationInfo.targetSdkVersion
                    + (size > 0 ? "\nGröße: " + Formatter.formatShortFileSize(this, size) : ""), 14, 0xffb5c4d8));
        } catch (PackageManager.NameNotFoundException e) {
            // The package name stands in for the label, which cannot be read.
            panel.addView(text(target, 26, Color.WHITE));
            panel.addView(text("Diese App ist nicht installiert.", 14, 0xffb5c4d8));
        }
        LinearLayout row = new LinearLayout(this); row.setPadding(0, px(14), 0, 0); panel.addView(row);
        Button details = button("Android-Appdetails"), back = button("Zurück");
        row.addView(details); row.addView(back);
        // Any exception when starting the settings screen, such as no activity handling it,
        // becomes a toast instead of a crash.
        details.setOnClickListener(v -> {
            try { startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + target))); }
            catch (Exception problem) { Toast.makeText(this, "Aktion auf diesem Gerät nicht verfügbar.", Toast.LENGTH_LONG).show(); }
        });
        back.setOnClickListener(v -> finish());
        FrameLayout root = new FrameLayout(this);
        root.addView(panel, new FrameLayout.LayoutParams(px(620), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Focus starts on the details button, so D-pad and OK work at once.
        setContentView(root); details.requestFocus();
    }
    /**
     * For example, px(24) is 48 at scale 2.0 and 32 at scale 1.333.
     */
    int px(float dp) { return Math.round(dp * scale); }
    TextView text(String value, int size, int color) {
        TextView view = new TextView(this); view.setText(value);
        // Pixel units keep text in proportion to the scaled panel, and ink darkens light colours
        // on a light tint.
        view.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, px(size)); view.setTextColor(OverlayStyle.ink(this, color));
        return view;
    }
    Button button(String label) {
        Button button = new Button(this); button.setText(label); button.setAllCaps(false);
        button.setTextColor(OverlayStyle.ink(this, Color.WHITE)); button.setBackground(OverlayStyle.card(this, scale, false));
        // Each focus change rebuilds the card, so only the focused button gets the accent stroke.
        button.setOnFocusChangeListener((view, focused) -> view.setBackground(OverlayStyle.card(this, scale, focused)));
        // Width 0 with weight 1 gives both buttons an equal share of the row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, px(40), 1f); params.setMargins(0, 0, px(10), 0);
        button.setLayoutParams(params); return button;
    }
    @Override public void onDestroy() { active = false; super.onDestroy(); }
}
