/*
 * Opens the app's SQLite database through OrmLite, creates every table on first use, migrates
 * older schemas step by step and hands out one cached DAO per entity. Callers share one helper
 * through getInstance. The constructor passes the raw ormlite_config resource written by
 * DatabaseConfigUtil, so OrmLite reads table definitions from it. The Android open helper calls
 * onCreate when the database is first created and onUpgrade when its stored version is below
 * DATABASE_VERSION. Each DAO getter builds its DAO on the first call and returns the same object
 * after that.
 */
package pl.bralelix.gxcontrol.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.database.dao.CentralsDao;
import pl.bralelix.gxcontrol.database.dao.CrcDao;
import pl.bralelix.gxcontrol.database.dao.EventTextDao;
import pl.bralelix.gxcontrol.database.dao.EventsDao;
import pl.bralelix.gxcontrol.database.dao.InputNameDao;
import pl.bralelix.gxcontrol.database.dao.NameDao;
import pl.bralelix.gxcontrol.database.dao.NotifDao;
import pl.bralelix.gxcontrol.database.dao.OutputNameDao;
import pl.bralelix.gxcontrol.database.dao.SystemNotifDao;
import pl.bralelix.gxcontrol.database.dao.TroubleNameDao;
import pl.bralelix.gxcontrol.database.dao.TroubleStateDao;
import pl.bralelix.gxcontrol.database.dao.VersionDao;
import pl.bralelix.gxcontrol.database.domain.Central;
import pl.bralelix.gxcontrol.database.domain.Crc;
import pl.bralelix.gxcontrol.database.domain.Event;
import pl.bralelix.gxcontrol.database.domain.EventText;
import pl.bralelix.gxcontrol.database.domain.InputName;
import pl.bralelix.gxcontrol.database.domain.Name;
import pl.bralelix.gxcontrol.database.domain.Notification;
import pl.bralelix.gxcontrol.database.domain.OutputName;
import pl.bralelix.gxcontrol.database.domain.SystemNotification;
import pl.bralelix.gxcontrol.database.domain.TroubleName;
import pl.bralelix.gxcontrol.database.domain.TroubleState;
import pl.bralelix.gxcontrol.database.domain.Version;

/**
 * Database helper which creates and upgrades the database and provides the DAOs for the app.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "GxDB";
    /**
     * Raising this number makes onUpgrade run with the stored version as oldVersion, so each new
     * value needs a matching case in the switch there, or the default branch throws.
     */
    private static final int DATABASE_VERSION = 4;

    private static DatabaseHelper sInstance;

    /**
     * Each DAO field stays null until its getter first runs, then holds the DAO returned by getDao
     * for reuse.
     */
    private CentralsDao centralsDao = null;
    private NotifDao notifsDao = null;
    private CrcDao crcDao = null;
    private VersionDao versionsDao = null;
    private TroubleStateDao troublesDao = null;
    private TroubleNameDao troubleNamesDao = null;
    private NameDao namesDao = null;
    private InputNameDao inputsDao = null;
    private OutputNameDao outputDao = null;
    private EventsDao eventsDao = null;
    private EventTextDao eventTextDao = null;
    private SystemNotifDao systemNotifsDao = null;

    /**
     * Get singleton instance of DatabaseHelper
     *
     * @param context
     *          context to pass to super constructor
     * @return DatabaseHelper
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept instead of the caller's, so the shared helper does
            // not hold an activity or service after it ends.
            sInstance = new DatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    public DatabaseHelper(Context context) {
        // The raw resource is the file DatabaseConfigUtil generates, so it has to match the
        // current entity classes.
        super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // Errors are printed and not rethrown, so opening the database continues after a failed
        // create.
        try {
            createDatabase(connectionSource);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // Only the last case has a break, so the cases fall through: from version 1 all three
            // steps run in order, from 2 the last two, and from 3 only the third. Each step relies
            // on the schema left by the steps before it.
            switch (oldVersion) {
                case 1:
                    upgradeFrom1To2(database);
                case 2:
                    upgradeFrom2To3();
                case 3:
                    upgradeFrom3To4();
                    break;

                // Any other stored version reaches this branch. The IllegalStateException is not a
                // SQLException, so the catch below does not stop it and it leaves onUpgrade.
                default:
                    throw new IllegalStateException("Schema upgrade from version " + oldVersion + " to " + newVersion + " is not programmed.");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the SystemNotification table. Like upgradeFrom2To3, it uses the helper's own
     * connectionSource field rather than a parameter.
     */
    private void upgradeFrom3To4() throws SQLException {
        // new table with System Notifications
        TableUtils.createTable(connectionSource, SystemNotification.class);
    }

    private void upgradeFrom2To3() throws SQLException {
        // Dropping and recreating Event deletes every stored event. Each central's
        // firstEventAddress is then set to null and saved, visiting centrals in number order.
        TableUtils.dropTable(connectionSource, Event.class, true);
        TableUtils.createTable(connectionSource, Event.class);

        for (Central central: getCentralsDao().getOrderedList()) {
            central.setFirstEventAddress(null);
            getCentralsDao().update(central);
        }
    }

    /**
     * Runs raw SQL on the SQLiteDatabase that onUpgrade received. Existing InputName rows get NULL
     * for the new coefficientUnit column.
     */
    private void upgradeFrom1To2(SQLiteDatabase database) {
        //add coefficientUnit filed in Inputs
        database.execSQL("ALTER TABLE `InputName` ADD `coefficientUnit` TEXT");
    }

    /**
     * Drops the same tables that createDatabase builds, and the true flag ignores errors such as a
     * missing table. createDatabase has to run afterwards before any DAO is used again.
     */
    public void dropDatabase(ConnectionSource connectionSource) throws SQLException{
        TableUtils.dropTable(connectionSource, Central.class, true);
        TableUtils.dropTable(connectionSource, Notification.class, true);
        TableUtils.dropTable(connectionSource, Crc.class, true);
        TableUtils.dropTable(connectionSource, Version.class, true);
        TableUtils.dropTable(connectionSource, TroubleState.class, true);
        TableUtils.dropTable(connectionSource, TroubleName.class, true);
        TableUtils.dropTable(connectionSource, Name.class, true);
        TableUtils.dropTable(connectionSource, InputName.class, true);
        TableUtils.dropTable(connectionSource, OutputName.class, true);
        TableUtils.dropTable(connectionSource, Event.class, true);
        TableUtils.dropTable(connectionSource, EventText.class, true);
        TableUtils.dropTable(connectionSource, SystemNotification.class, true);
    }



    /**
     * Uses plain create statements, so a table that already exists makes this throw SQLException
     * at that table, and the tables after it are not created.
     */
    public void createDatabase(ConnectionSource connectionSource) throws SQLException{
        TableUtils.createTable(connectionSource, Central.class);
        TableUtils.createTable(connectionSource, Notification.class);
        TableUtils.createTable(connectionSource, Crc.class);
        TableUtils.createTable(connectionSource, Version.class);
        TableUtils.createTable(connectionSource, TroubleState.class);
        TableUtils.createTable(connectionSource, TroubleName.class);
        TableUtils.createTable(connectionSource, Name.class);
        TableUtils.createTable(connectionSource, InputName.class);
        TableUtils.createTable(connectionSource, OutputName.class);
        TableUtils.createTable(connectionSource, Event.class);
        TableUtils.createTable(connectionSource, EventText.class);
        TableUtils.createTable(connectionSource, SystemNotification.class);
    }

    /**
     * Each getter relies on getDao returning the DAO class configured for the entity. Assigning it
     * to the typed field only works when that class matches, for example CentralsDao for Central.
     */
    public CentralsDao getCentralsDao() throws SQLException {
        if (centralsDao == null) {
            centralsDao = getDao(Central.class);
        }
        return centralsDao;
    }

    public NotifDao getNotifsDao() throws SQLException {
        if (notifsDao == null) {
            notifsDao = getDao(Notification.class);
        }
        return notifsDao;
    }

    public CrcDao getCrcDao() throws SQLException{
        if (crcDao == null) {
            crcDao = getDao(Crc.class);
        }
        return crcDao;
    }

    public VersionDao getVersionDao() throws SQLException{
        if (versionsDao == null) {
            versionsDao = getDao(Version.class);
        }
        return versionsDao;
    }

    public TroubleStateDao getTroubleSatesDao() throws SQLException{
        if (troublesDao == null) {
            troublesDao = getDao(TroubleState.class);
        }
        return troublesDao;
    }

    public TroubleNameDao getTroubleNamesDao() throws SQLException{
        if (troubleNamesDao == null) {
            troubleNamesDao = getDao(TroubleName.class);
        }
        return troubleNamesDao;
    }

    public NameDao getNamesDao() throws SQLException{
        if (namesDao == null) {
            namesDao = getDao(Name.class);
        }
        return namesDao;
    }

    public InputNameDao getInputNamesDao() throws SQLException{
        if (inputsDao == null) {
            inputsDao = getDao(InputName.class);
        }
        return inputsDao;
    }

    public OutputNameDao getOutputNameDao() throws SQLException{
        if (outputDao == null) {
            outputDao = getDao(OutputName.class);
        }
        return outputDao;
    }

    public EventsDao getEventsDao() throws SQLException{
        if (eventsDao == null) {
            eventsDao = getDao(Event.class);
        }
        return eventsDao;
    }

    public EventTextDao getEventTextDao() throws SQLException{
        if (eventTextDao == null) {
            eventTextDao = getDao(EventText.class);
        }
        return eventTextDao;
    }

    public SystemNotifDao getSystemNotifsDao() throws SQLException {
        if (systemNotifsDao == null) {
            systemNotifsDao = getDao(SystemNotification.class);
        }
        return systemNotifsDao;
    }

}
