/*
 * Wraps a stored Event for display and turns its fields into a background color and a text about
 * its two monitoring channels; the number passed to the constructor is kept by CentralComponent.
 * setEvent or updateFromState must supply the event, and setType the color index, before getColor
 * is called. getMonitored reads only the event's two monitoring states and string resources.
 */
package pl.bralelix.gxcontrol.features.central.model;

import android.content.Context;

import io.noties.debug.Debug;

import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.database.domain.Event;
import pl.bralelix.gxcontrol.features.central.model.abs.CentralComponent;

public class EventDetail extends CentralComponent<Event> {

    protected Context context;
    private Event event;
    private Integer type;
    private String text;

    public EventDetail(int number) {
        super(number);
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public Event getEvent() {
        return this.event;
    }

    /**
     * Example: type 5 is stored as 3, type 3 as 2 and type 1 as 0, while type 4 is stored as 2,
     * the same index as type 3.
     */
    public void setType(Integer type) {
        // stored as an index into the event type colors; types above 3 are shifted by one more
        this.type = (type > 3) ? type - 2 : type - 1;
    }

    public Integer getType() {
        return this.type;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    @Override public void updateFromState(Event event) {
        this.event = event;
    }

    /**
     * Returns a color as an int from resources: a light background when the event has no code,
     * otherwise the entry at the stored type index in the event type color array.
     */
    public Integer getColor(Context context) {
        if(event.getCode() == null) {
            return context.getResources().getColor(android.R.color.background_light);
        }
        if (event.getCode() == null) {
            return context.getResources().getColor(android.R.color.transparent);
        }
        // A stored index outside the array, for example -1 from a type of 0, raises
        // ArrayIndexOutOfBoundsException, a subclass of the caught exception, and the color falls
        // back to transparent.
        try {
            return context.getResources().getIntArray(R.array.event_types_colors)[type];
        } catch(IndexOutOfBoundsException ex) {
            return context.getResources().getColor(android.R.color.transparent);
        }
    }

    /**
     * Builds a text with an "Sx: " entry for each channel whose monitoring state is nonzero, and
     * returns an empty string when both are zero. In multi-line mode the channel_sent text comes
     * first and each channel follows on its own line.
     */
    public String getMonitored(Context context, boolean singleLine) {
        StringBuilder monitored = new StringBuilder();
        if(event.getMonitoringStateS1() != 0 || event.getMonitoringStateS2() != 0) {
            String[] channelText =
                context.getResources().getStringArray(R.array.activity_central_event_channels);

            if(!singleLine) {
                monitored.append(context.getResources().getString(R.string.channel_sent));
            }
            int[] monitoredChannel = new int[2];
            monitoredChannel[0] = event.getMonitoringStateS1();
            monitoredChannel[1] = event.getMonitoringStateS2();
            for (int s = 0; s < 2; s++) {
                if (monitoredChannel[s] != 0) {
                    if (singleLine) {
                        // In single-line mode the separator goes only before a second entry, so a
                        // set S2 alone gives just "S2: ...".
                        if (!monitored.toString().equals("")) {
                            monitored.append(", ");
                        }
                    } else {
                        monitored.append("\n");
                    }
                    monitored.append("S");
                    monitored.append(s+1);
                    monitored.append(": ");
                    switch (monitoredChannel[s]) {
                        case 11:
                            monitored.append(context.getResources().getString(R.string.test_transmission_success));
                            break;
                        case 12:
                            monitored.append(context.getResources().getString(R.string.test_transmission_failed));
                            break;
                        // States 13 and 14 read entries 10 and 11 of the channel texts, the same
                        // entries the default branch uses for states 11 and 12.
                        case 13:
                        case 14:
                            try {
                                monitored.append(channelText[monitoredChannel[s]-3]);
                            } catch (IndexOutOfBoundsException ex) {
                                Debug.e("Unexpected channel index: " + monitoredChannel[s]);
                            }
                            break;
                        case 15:
                            monitored.append(context.getResources().getString(R.string.channel_tosend));
                            break;
                        // Any other state n reads entry n-1, so state 1 reads entry 0; an index
                        // outside the array is logged, and the "Sx: " prefix stays without text.
                        default:
                            try {
                                monitored.append(channelText[monitoredChannel[s] - 1]);
                            } catch (IndexOutOfBoundsException ex) {
                                Debug.e("Unexpected channel index: " + monitoredChannel[s]);
                            }
                            break;
                    }
                }
            }
        }
        return monitored.toString();
    }

}
