/*
 * Supplies the pages of a tabbed management screen. The constructor builds an ordered list of
 * fragment and icon pairs once, and the pager then reads pages, icons and the page count from that
 * list by index. When the hosting context is a CreateCentralActivity, two extra pages come first,
 * giving four pages instead of two. setPrimaryItem records whichever fragment the pager makes
 * primary, so callers can reach it through getCurrentFragment.
 */
package pl.bralelix.gxcontrol.features.managment.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.features.managment.CreateCentralActivity;
import pl.bralelix.gxcontrol.features.managment.fragment.CentralDataFragment_;
import pl.bralelix.gxcontrol.features.managment.fragment.CentralModuleFragment_;
import pl.bralelix.gxcontrol.features.managment.fragment.ModuleInputSelectionFragment_;
import pl.bralelix.gxcontrol.features.managment.fragment.NotificationsFragment_;

public final class CentralManagePagerAdapter extends FragmentPagerAdapter {

    private final Context context;

    /**
     * Filled only in the constructor and never changed afterwards, so getCount and the index-based
     * getters stay consistent; an index outside 0..size-1 makes List.get throw
     * IndexOutOfBoundsException.
     */
    private final List<Position> positions = new ArrayList<>();

    /**
     * Stays null until the pager first calls setPrimaryItem.
     */
    private Fragment currentFragment;

    public CentralManagePagerAdapter(Context context, FragmentManager fragmentManager) {
        super(fragmentManager);
        this.context = context;
        setupPositions(context);
    }

    private void setupPositions(Context context) {


        // Reads the field, which holds the same context as the parameter because the constructor
        // assigns it before calling this method. With CreateCentralActivity the order is module,
        // input selection, central data, notifications (indices 0 to 3); otherwise central data is
        // 0 and notifications is 1.
        if (this.context instanceof CreateCentralActivity){
            positions.add(new Position(CentralModuleFragment_.builder().build(),
                    ContextCompat.getDrawable(context, R.drawable.manipulator_white_24dp)));
            positions.add(new Position(ModuleInputSelectionFragment_.builder().build(),
                    ContextCompat.getDrawable(context, R.drawable.manipulator_white_24dp)));
        }


        positions.add(new Position(CentralDataFragment_.builder().build(),
                ContextCompat.getDrawable(context, R.drawable.manipulator_white_24dp)));

        positions.add(new Position(NotificationsFragment_.builder().build(),
                ContextCompat.getDrawable(context, R.drawable.notification_white_24dp)));

    }


    @Override
    public Fragment getItem(int position) {
        // Returns the single instance created in setupPositions, not a fresh fragment per call.
        return positions.get(position).fragment;
    }

    public Drawable getPageIcon(int position) {
        return positions.get(position).icon;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // No text titles; tabs take their look from getPageIcon instead.
        return null;
    }

    @Override
    public int getCount() {
        return positions.size();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Identity comparison, so the field changes only when the pager switches to a different
        // fragment object.
        if (getCurrentFragment() != object) {
            currentFragment = ((Fragment) object);
        }
        super.setPrimaryItem(container, position, object);
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    private static class Position {
        private final Fragment fragment;
        private final Drawable icon;

        private Position(Fragment fragment, Drawable icon) {
            this.fragment = fragment;
            this.icon = icon;
        }
    }
}
