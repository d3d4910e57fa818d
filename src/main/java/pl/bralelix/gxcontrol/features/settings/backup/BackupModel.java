package pl.bralelix.gxcontrol.features.settings.backup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import pl.bralelix.gxcontrol.database.domain.Central;
import pl.bralelix.gxcontrol.features.settings.backup.model.BackupCentral;

/**
 * Data model of central backup.
 */
public class BackupModel implements Iterator<Central>, Iterable<Central> {

    /**
     * Gson serializes this field by name, so the name is the JSON key in backup files. Renaming it
     * stops older backups from loading.
     */
    private final List<BackupCentral> centrals = new ArrayList<>();

    /**
     * Creates empty object. Needed for Gson deserialization.
     */
    public BackupModel() {}

    /**
     * Creates object and adds list of passed entities to it.
     * @param entities list of entities to be added to object
     */
    public BackupModel(List<Central> entities) {
        // Each central is wrapped in a BackupCentral in list order; an empty list gives an empty
        // model.
        for (Central entity : entities) {
            centrals.add(new BackupCentral(entity));
        }
    }

    /**
     * Gets list of entities converted to Central objects.
     * @return entities
     */
    public List<Central> getEntities() {
        List<Central> entities = new ArrayList<>();
        for (BackupCentral central : centrals) {
            entities.add(central.toEntity());
        }
        return entities;
    }

    @Override
    public boolean hasNext() {
        return centrals.iterator().hasNext();
    }

    @Override
    public Central next() {
        return centrals.iterator().next().toEntity();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Iterator<Central> iterator() {
        // Iterates a newly built list from getEntities, so removing through this iterator leaves
        // the stored centrals unchanged.
        return getEntities().iterator();
    }

}
