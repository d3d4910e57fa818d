/*
 * Finds the toolbar's navigation button view by searching for its content description, briefly
 * assigning a placeholder description when none is set.
 */
package pl.bralelix.gxcontrol.util;

import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

public class ToolbarUtils {
    public static View getToolbarNavigationIcon(Toolbar toolbar) {
        boolean hadContentDescription = !TextUtils.isEmpty(toolbar.getNavigationContentDescription());
        String contentDescription = !hadContentDescription ? "navigationIcon" : String.valueOf(toolbar.getNavigationContentDescription());
        toolbar.setNavigationContentDescription(contentDescription);
        ArrayList<View> potentialViews = new ArrayList<>();
        // Collects matching descendants; the first one is taken, and null is returned when none
        // match.
        toolbar.findViewsWithText(potentialViews, contentDescription, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        View navIcon = null;
        if (potentialViews.size() > 0) {
            navIcon = potentialViews.get(0);
        }
        // Restores the empty description so the lookup leaves no visible change.
        if (!hadContentDescription)
            toolbar.setNavigationContentDescription(null);
        return navIcon;
    }
}
