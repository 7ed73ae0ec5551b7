/*
 * The remote-control help as a screen of its own: a RemoteHelpView for the package in the
 * "target" extra (this app when missing), closed by a complete back or help press. The static
 * active flag is true from onCreate until onDestroy.
 */
package eu.ya5.home;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

public final class RemoteHelpActivity extends Activity {
    public static boolean active;
    RemoteHelpView view;

    @Override public void onCreate(Bundle b) {
        super.onCreate(b); active = true;
        String target = getIntent().getStringExtra("target");
        if (target == null || target.length() == 0) target = getPackageName();
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        OverlayStyle.nativeBlur(this, getWindow());
        view = new RemoteHelpView(this, target); view.close = this::finish;
        setContentView(view); view.requestFocus();
    }
    @Override public void onDestroy() { active = false; if (view != null) view.dispose(); super.onDestroy(); }
}
