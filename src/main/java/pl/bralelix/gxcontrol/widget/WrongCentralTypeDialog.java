/*
 * Builds an AlertDialog that points to the app matching a central type. create inflates a layout
 * with a link row. If an installed package named from the lower-cased type is found and has a
 * launch intent, the row shows the type name and that app's icon and opens the app on click. If no
 * such package is found, the row shows the type's HTML store link and the icon of package
 * com.android.vending. setCentralType must be called before create.
 */
package pl.bralelix.gxcontrol.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import io.noties.debug.Debug;

import java.util.List;

import pl.bralelix.gxcontrol.R;

public class WrongCentralTypeDialog extends AlertDialog.Builder {

    /**
     * Assigned in create and used by createAppIntent, so the lookups must run first.
     */
    private String centralType;
    private TextView tv_message;
    private ImageView icon;
    private RelativeLayout link;

    Drawable logo = null;

    public WrongCentralTypeDialog(Context context) {
        super(context);
    }

    /**
     * When no matching app is installed, the type must equal a constant name exactly, such as
     * "GX"; valueOf is case-sensitive and throws IllegalArgumentException otherwise.
     */
    public AlertDialog.Builder setCentralType(String type) {
        this.centralType = type;
        return this;
    }

    /**
     * Each constant is named after a central type and holds HTML anchor text, returned by
     * toString, for the fallback link.
     */
    private enum CentralTypeLink {

        VERSA("<a href='https://play.google.com/store/apps/details?id=pl.bralelix.versacontrol&hl=pl'>VERSA Control</a>"),
        INTEGRA("<a href='https://play.google.com/store/apps/details?id=pl.bralelix.android.mobilekpd2&hl=pl'>INTEGRA Control</a>"),
        PERFECTA("<a href='https://play.google.com/store/apps/details?id=pl.bralelix.perfectacontrol&hl=pl'>PERFECTA Control</a>"),
        GX("<a href='https://play.google.com/store/apps/details?id=pl.bralelix.gxcontrol&hl=pl'>GX Control</a>");

        private final String name;

        CentralTypeLink(String s) {
            name = s;
        }

        public String toString() {
            return this.name;
        }
    }

    @Override
    public AlertDialog create() {
        AlertDialog dialog = super.create();

        LayoutInflater inflater = dialog.getLayoutInflater();
        View view = inflater.inflate(R.layout.d_wrong_central_type, null);

        link = view.findViewById(R.id.rl_link_to_application);
        // Both views are searched inside the link row, so they must be its descendants in
        // d_wrong_central_type.
        tv_message = link.findViewById(R.id.tv_app_name);
        icon = link.findViewById(R.id.iv_icon);

        createAppIntent(centralType);

        dialog.setView(view);
        return dialog;
    }

    private void createAppIntent(String centralType) {
        ResolveInfo app = getRunningApp(centralType);
        if (app != null) {
            @SuppressLint("QueryPermissionsNeeded") Intent launch = this.getContext().getPackageManager().getLaunchIntentForPackage(getPackageName(app));
            // A package without a launcher activity yields null here, leaving the row without text
            // or click handling.
            if (launch != null) {
                launch.addCategory(Intent.CATEGORY_LAUNCHER);
                // For example, type "GX" shows "GX Control".
                tv_message.setText(centralType + " Control");
                logo = setupIcon(getPackageName(app));
                link.setOnClickListener(view -> this.getContext().startActivity(launch));
            }
        } else {
            logo = setupIcon("com.android.vending");
            // LinkMovementMethod makes the anchor produced by fromHtml respond to taps and open
            // its href.
            tv_message.setMovementMethod(LinkMovementMethod.getInstance());
            tv_message.setClickable(true);
            tv_message.setText(Html.fromHtml(CentralTypeLink.valueOf(centralType).toString()));
        }

        if (logo != null) {
            icon.setVisibility(View.VISIBLE);
            icon.setImageDrawable(logo);
        }
    }

    /**
     * getApplicationIcon throws for a package that is not installed; any exception yields null, so
     * no icon is shown.
     */
    private Drawable setupIcon(String packageName) {
        Drawable icon;
        try {
            icon = getContext().getPackageManager().getApplicationIcon(packageName);
        } catch (Exception e) {
            Debug.d("Application icon not found");
            icon = null;
        }
        return icon;
    }

    private String getPackageName(ResolveInfo app) {
        return app.activityInfo.packageName;
    }

    /**
     * Scans every activity that handles ACTION_MAIN and keeps the last one whose package matches.
     * It returns null when none match or when the package manager throws a RuntimeException.
     */
    private ResolveInfo getRunningApp(String centralType) {
        ResolveInfo wanted = null;
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        try {
            @SuppressLint("QueryPermissionsNeeded") List<ResolveInfo> apps = this.getContext().getPackageManager().queryIntentActivities(intent, 0);
            for (ResolveInfo app : apps) {
                String name = getPackageName(app);
                // The package name is built from the lower-cased type, e.g. "GX" gives
                // pl.bralelix.gxcontrol.
                if (name.equals("pl.bralelix." + centralType.toLowerCase() + "control")) {
                    wanted = app;
                }
            }
        } catch (RuntimeException e) {
            Debug.d("Package Manage stopped working");
        }
        return wanted;
    }
}
