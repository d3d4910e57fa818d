/*
 * Carries a single int count fixed at construction and read back through getCount().
 */
package pl.bralelix.gxcontrol.features.central.service.message.state;

public class NewEventCountMessage {

    private final int count;

    public NewEventCountMessage(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
