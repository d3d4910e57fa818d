/*
 * Base presenter for central list screens that keeps the selection state of the visible components
 * in step with the attached fragment. When a view is taken, the subclass is asked to display its
 * visible components. Later refresh-state and data calls reach the view only while one is
 * attached. Selection flags live on the component objects themselves, so deselecting, counting and
 * bit-packing all read the same list.
 */
package pl.bralelix.gxcontrol.features.central.fragment.abs;

import java.util.List;

import nucleus.presenter.Presenter;

import org.greenrobot.eventbus.EventBus;

import pl.bralelix.gxcontrol.features.central.model.User;
import pl.bralelix.gxcontrol.features.central.model.abs.CentralComponent;
import pl.bralelix.gxcontrol.features.central.service.message.UserMessage;
import pl.bralelix.gxcontrol.util.HexUtils;

public abstract class CentralComponentPresenter<T extends CentralComponentsFragment> extends Presenter<T> {

    private User user;

    @Override
    protected void onTakeView(T view) {
        super.onTakeView(view);
        displayVisibleComponents();
    }

    public abstract void displayVisibleComponents();

    public void setRefreshing(final boolean isRefreshing) {
        if (getView() != null) {
            getView().setRefreshing(isRefreshing);
        }
    }

    /**
     * Clears only the selected entries and notifies each changed index, so the visible list order
     * must match the adapter's positions; with no view attached the flags are still cleared.
     */
    protected void deselectAll(){
        for (int i=0; i<getVisibleComponents().size(); i++) {
            if (getVisibleComponents().get(i).selected) {
                getVisibleComponents().get(i).selected = false;
                if (getView() != null) {
                    getView().getAdapter().notifyItemChanged(i);
                }
            }
        }
    }

    int countSelectedComponents() {
        int count = 0;
        for (CentralComponent component : getVisibleComponents()) {
            if (component.selected) {
                count++;
            }
        }
        return count;
    }

    public abstract List<? extends CentralComponent> getVisibleComponents();

    public User getUser() {
        // The user is looked up once from the sticky UserMessage on the default EventBus and then
        // cached, so such a message must have been posted before the first call.
        if (user == null) {
            user = EventBus.getDefault().getStickyEvent(UserMessage.class).getUser();
        }
        return user;
    }

    // Packs the selection flags into bytes, eight components per byte, first component in the lowest bit
    public byte[] createSelectedBits(List<? extends CentralComponent> visibleComponentsList) {
        StringBuilder componentsBinary = new StringBuilder();
        StringBuilder binaryPartNotAppended = new StringBuilder();
        // Each flag is inserted at the front of the current group. For selected, unselected,
        // selected the group reads 101, and padding on the left makes it 00000101; a ninth
        // component starts a second group after the first eight. A component counts as 1 only when
        // it both exists and is selected.
        for (CentralComponent component : visibleComponentsList) {
            if (component.exists && component.selected) {
                binaryPartNotAppended.insert(0, "1");
            } else {
                binaryPartNotAppended.insert(0, "0");
            }
            if (binaryPartNotAppended.length() == 8) {
                componentsBinary.append(binaryPartNotAppended);
                binaryPartNotAppended = new StringBuilder();
            }
        }
        if (binaryPartNotAppended.length() > 0) {
            while (binaryPartNotAppended.length() % 8 != 0) {
                binaryPartNotAppended.insert(0, "0");
            }
            componentsBinary.append(binaryPartNotAppended);
        }
        return HexUtils.toByteArray(HexUtils.fromBinary(componentsBinary.toString()));
    }

    protected void refreshAdapter(final List<? extends CentralComponent> data) {
        if (getView() != null) {
            getView().refreshAdapter(data);
        }
    }
}
