/*
 * Run as a plain Java program from the project, it writes OrmLite's table configuration for the
 * listed entity classes into the raw resources file that DatabaseHelper loads as
 * R.raw.ormlite_config.
 */
package pl.bralelix.gxcontrol.database;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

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
 * Generates the ormlite_config.txt file
 */
public class DatabaseConfigUtil extends OrmLiteConfigUtil {
    /**
     * Entity classes whose table configuration goes into the generated file; a new entity needs an
     * entry here before its configuration can appear there.
     */
    private static final Class<?>[] classes = new Class[] { Central.class,
        Notification.class, Crc.class, Event.class,
            InputName.class, OutputName.class, Name.class, TroubleName.class,
            TroubleState.class, Event.class, EventText.class, Version.class,
        SystemNotification.class};

    public static void main(String[] args) throws IOException, SQLException {
        // The path is built from the working directory, so the program has to be started from the
        // module folder that contains src/main/res.
        File configFile = new File(System.getProperty("user.dir") + "/src/main/res/raw/ormlite_config.txt");
        if (configFile.exists()) {
            configFile = new File(System.getProperty("user.dir") + "/src/main/res/raw/ormlite_config.txt");
        }
        writeConfigFile(configFile, classes);
    }
}
