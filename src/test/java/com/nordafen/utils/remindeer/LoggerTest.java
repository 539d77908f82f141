/*
 * Checks that the file logger writes only the entries at or above the level read from settings.
 * Before each test, the static fields of Logger and LoggerContextualInitializer are read by
 * reflection and the two initialized flags are cleared so that initLogger runs afresh; after the
 * test, all three saved values are put back. The test stores level "4", initializes the logger,
 * logs one entry at each of five levels, then reads the log file on external storage.
 */
package com.nordafen.utils.remindeer;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.nordafen.utils.remindeer.helperClasses.Logger;
import com.nordafen.utils.remindeer.helperClasses.LoggerContextualInitializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The file log at the level stored in the settings: entries at or above it are written, below are not. */
@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    // The Logger's state is static and outlives the test: cleared before, put back after.
    private Field[] fields;
    /**
     * Same order as fields: Logger.isInitialized, Logger.logLevel,
     * LoggerContextualInitializer.isLoggerInitialized.
     */
    private final Object[] saved = new Object[3];

    @Before
    public void clearLogger() throws Exception {
        fields = new Field[]{Logger.class.getDeclaredField("isInitialized"), Logger.class.getDeclaredField("logLevel"),
                LoggerContextualInitializer.class.getDeclaredField("isLoggerInitialized")};
        for (int i = 0; i < 3; i++) {
            // setAccessible lets get and set reach these fields; null is passed as the target
            // because they are static.
            fields[i].setAccessible(true);
            saved[i] = fields[i].get(null);
        }
        // logLevel at index 1 is left as it is; the test relies on initLogger setting it from the
        // preference.
        fields[0].set(null, false);
        fields[2].set(null, false);
    }

    @After
    public void restoreLogger() throws Exception {
        for (int i = 0; i < 3; i++)
            fields[i].set(null, saved[i]);
    }

    @Test
    public void writesEntriesAtOrAboveTheChosenLevel() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        // With "4" stored, the assertions below expect info, warning and error to be written and
        // verbose and debug to be dropped.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_key_log_level", "4").commit();
        LoggerContextualInitializer.initLogger(context);

        // Each call formats its message with its argument, so "info %d" with 3 gives "info 3", the
        // text searched for below.
        Logger.verbose("T", "verbose %d", 1);
        Logger.debug("T", "debug %d", 2);
        Logger.info("T", "info %d", 3);
        Logger.warn("T", "warn %d", 4);
        Logger.error("T", "error %d", 5);

        // The log's fixed place under the external storage root.
        File log = new File(Environment.getExternalStorageDirectory(), "Remindeer/Logs/log.txt");
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        // Entries read "| level | tag | message ##", and a warn entry is written with the level
        // name warning.
        assertTrue(text, text.contains("| info | T | info 3 ##"));
        assertTrue(text, text.contains("| warning | T | warn 4 ##"));
        assertTrue(text, text.contains("| error | T | error 5 ##"));
        // Neither of the two lower levels may appear.
        assertFalse(text, text.contains("verbose 1") || text.contains("debug 2"));
    }
}
