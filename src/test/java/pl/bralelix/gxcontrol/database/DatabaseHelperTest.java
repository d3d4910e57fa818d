/*
 * Saves a central the way the management screen does and reads it back by IMEI or MAC through the
 * helper's DAOs. The central row is created first, then its version linked to it, then the
 * central's version reference is updated. The test also checks the module type lookup by key and
 * that notification, trouble-name and event-text queries work for a newly saved central.
 */
package pl.bralelix.gxcontrol.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.bralelix.gxcontrol.database.domain.Central;
import pl.bralelix.gxcontrol.database.domain.Version;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    public void centralIsSavedWithItsVersionAndReadBack() throws Exception {
        // The helper is obtained with the Robolectric application as context, and every DAO used
        // below is reached through it.
        DatabaseHelper helper = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        Central central = new Central("Home", "0123456789ABCDEF", "356938035643809", "1234", 2);
        // The number is one past the current count, so in an empty database this central gets 1,
        // as asserted below.
        central.setNumber(helper.getCentralsDao().getCentralsCount() + 1L);

        // as the management screen saves a new central
        helper.getCentralsDao().create(central);
        central.setVersion(new Version(0, 0, null, Version.ModuleType.ETHM_A.getKey()));
        // The version is created for a central that already has its row, and only afterwards is
        // the central updated to point at it.
        helper.getVersionDao().createVersion(central.getVersion(), central);
        helper.getCentralsDao().updateCentralVersion(central, central.getVersion());

        // The lookup is by the IMEI or MAC given to the constructor, so that value must be unique
        // among saved centrals for the read to find this one.
        Central read = helper.getCentralsDao().getCentralForImeiOrMac("356938035643809");
        assertEquals("Home", read.getName());
        assertEquals(Long.valueOf(1), read.getNumber());
        // The ETHM_A key stored as the central type must read back as 3.
        assertEquals(Integer.valueOf(3), read.getVersion().getCentralType());
        // The version loaded on its own for the central must be the same row as the one reached
        // through the central.
        assertEquals(read.getVersion().getId(), helper.getVersionDao().getVersion(read).getId());
        assertEquals(Version.ModuleType.ETHM_A, Version.ModuleType.fromInt(read.getVersion().getCentralType()));
        // fromInt returns null for a key no module type has, here 99.
        assertNull(Version.ModuleType.fromInt(99));
        assertNotNull(helper.getEventTextDao().getAllEventTexts(read));
        assertEquals(0, helper.getTroubleNamesDao().getTroubleNamesAllForCentral(read).size());
        // A new central starts with no trouble names and no unseen notifications.
        assertEquals(0, helper.getNotifsDao().getUnseenNotifs(read).size());
    }
}
