/*
 * Holds event-list constants shared by the UI, plus a test for blank event records.
 */
package pl.bralelix.gxcontrol.features.central.dataHelper;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class EventHelper {
    public final static int MAX_EVENTS_COUNT = 4096;
    public static final DateTimeFormatter EVENT_DATE_FORMATTER = DateTimeFormat.forPattern("HH:mm, d MMM yyyy");

    /**
     * Reads backwards from start, over indexes start-1 down to start-length (e.g. start 10, length
     * 3 checks 9, 8, 7). It returns true only if every byte is -1 (0xFF). Length 0 returns true,
     * and start < length throws ArrayIndexOutOfBoundsException.
     */
    public static boolean checkIfEmptyEvent(byte[] eventFrame,int start, int length){
        for(int i=1;i<=length;i++){
            if(eventFrame[start-i]!=-1){
                return false;
            }
        }
        return true;
    }
}
