/*
 * Lists the central's command codes and gives a reverse lookup from a code to its constant,
 * through a map filled once when the enum is initialised. fromInt returns null for a code that is
 * not listed.
 */
package pl.bralelix.gxcontrol.features.central.communication;

import java.util.HashMap;
import java.util.Map;

public enum CentralCommandEnum {

    NAME_READ                   (0x01),
    SYSTEM_STATE                (0x02),
    USER_CHECK                  (0x03),
    EVENT_READ                  (0x04),
    EVENT_TEXT_READ             (0x05),
    TROUBLE_LIST                (0x06),
    BYPASS                      (0x08),
    OUTS_CRTL                   (0x09),
    CLR_TROUBLE_MEM             (0x0A),
    TROUBLE_TEXT_READ           (0x0B),
    NAME_READ_ETHM_A            (0xA1),
    SYSTEM_STATE_ETHM_A         (0xA2),
    BYPASS_ETHM_A               (0xA8),
    OUTS_CRTL_ETHM_A            (0xA9);

    CentralCommandEnum(int type){
        this.type = type;
    }

    private final int type;
    /**
     * Filled only after all constants exist, so the constructor must not use it; if a code were
     * duplicated, the map would keep the last constant put.
     */
    private static final Map<Integer, CentralCommandEnum> intToTypeMap = new HashMap<Integer, CentralCommandEnum>();
    static {
        for (CentralCommandEnum cce : CentralCommandEnum.values()) {
            intToTypeMap.put(cce.type, cce);
        }
    }

    public int getType(){
        return this.type;
    }

    public static CentralCommandEnum fromInt(int i) {
        return intToTypeMap.get(i);
    }
}
