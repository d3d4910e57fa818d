package pl.bralelix.gxcontrol.features.central.service.message.crc;

import java.util.List;

import pl.bralelix.gxcontrol.database.domain.Crc;

/**
 * Lista CRC dla kazdelego z nazw. Wynik operacji pobrania sum
 */
public class NameCrcMessage {

    private final List<Crc> nameCrcList;

    /**
     * The list is kept as passed; final fixes the reference, while the caller can still change its
     * contents.
     */
    public NameCrcMessage(List<Crc> nameCrcList) {
        this.nameCrcList = nameCrcList;
    }

    public List<Crc> getNameCrcList() {
        return nameCrcList;
    }
}
