/*
 * Starts the model plugin with the HSQL plugin on a new empty database and checks the connection,
 * the startup log, the enabled menu items and the group versions saved in the database. A second
 * test saves a PTK object group in a first run, then relaunches with the TU list. That list does
 * not register the PTK descriptor, so startup must show an error naming it and exit with code 0
 * once OK is pressed. Both tests run the program in its own thread through ModelPluginRunner.
 */
package ru.evnozo.cf2.plugin.model.hsql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.evnozo.cf2.plugin.model.objects.ModelPluginRunner.*;

import java.awt.Window;
import java.text.MessageFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

import ru.evnozo.cf2.Application;
import ru.evnozo.cf2.plugin.model.objects.COClass;
import ru.evnozo.cf2.plugin.model.objects.IDBObjects;
import ru.evnozo.cf2.plugin.model.objects.ModelPlugin;
import ru.evnozo.cf2.plugin.model.objects.ModelPluginRunner;
import ru.evnozo.cf2.plugin.model.objects.PropertyGroupVersion;
import ru.evnozo.cf2.plugin.model.objects.prop.ObjectPropertyGroupDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.PropertyGroupDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.PropertyUtil;
import ru.evnozo.cf2.plugin.model.objects.prop.predefined.PTKPropertyGroupDescriptor;
import ru.g4.io3.ui.resources.ResourceBundleHandler;

class HsqlPluginTest {

    /**
     * Runs once with each plugin list, so connecting must work whichever group plugin is loaded.
     */
    @ParameterizedTest
    @ValueSource(strings = {PROJECT_GROUPS, TU})
    void connectsAtStartWithEitherListAndSavesGroupVersions(String groupsPlugin) throws Exception {
        // The handler is called from the program's thread while the test reads the list, so a
        // thread-safe list is used.
        List<String> log = new CopyOnWriteArrayList<>();
        // Collects the messages logged by ModelPlugin so the test can check that the startup
        // checks finished.
        Logger.getLogger(ModelPlugin.class.getName()).addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Stores the raw message, before any parameter formatting, which is why it can be
                // compared with the localized text as it is.
                log.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        String url = newDatabase("connect");
        // Cleared before the start so that the later contains(0) check reflects only this run's
        // exit.
        EXITS.clear();
        Application application = start(url, MODEL, HSQL, groupsPlugin);
        IDBObjects db = dbObjects(application);

        assertTrue(db.isConnected());
        assertEquals(url, db.getConnectionParameters().getUrl());
        assertEquals("sa", db.getUserDescriptor().getUserName());
        assertTrue(log.contains(bundle("ModelPlugin_AllChecksComplete")), log.toString());
        for (String item : List.of("ModelPlugin_MenuItem_MakeReserveCopy", "ModelPlugin_MenuItem_RestoreFromReserveCopy",
                "ModelPlugin_MenuItem_HibernateStatistic")) {
            // The item key is passed as the message, so a failure names the item.
            assertTrue(menuItem(application, bundle(item)).isEnabled(), item);
        }
        assertTrue(!db.getPropertyGroups().isEmpty());
        for (PropertyGroupDescriptor group : db.getPropertyGroups().values()) {
            // Every registered group must have its version stored as a decimal string, under
            // PropertyGroupVersion with the descriptor class name as the key.
            assertEquals(String.valueOf(group.getVersion()),
                    db.getVariableProcessor().getVariable(PropertyGroupVersion.class, group.getClass().getName()));
        }
        exit(application);
        assertTrue(EXITS.contains(0));
    }

    @Test
    void unregisteredGroupDescriptorInTheDatabaseStopsTheConnection() throws Throwable {
        String url = newDatabase("unregistered");
        // The first run uses the project list, where the PTK descriptor is registered, so the
        // group can be added and saved.
        Application first = start(url, MODEL, HSQL, PROJECT_GROUPS);
        IDBObjects db = dbObjects(first);
        COClass type = new COClass();
        type.setId(db.getTypeProcessor().addType("Тип", null, "описание", null, false));
        db.getPropertyProcessor().addPropertyGroup(type,
                (ObjectPropertyGroupDescriptor) PropertyUtil.getDescriptorByClass(PTKPropertyGroupDescriptor.class));
        exit(first);

        // список с одной группой ТУ: описатель ПТК в нём не зарегистрирован
        ModelPluginRunner second = launch(url, MODEL, HSQL, TU);
        // The error text is the localized pattern filled with the class name of the unregistered
        // descriptor.
        String expected = MessageFormat.format(bundle("ModelPlugin_UnregisterPropertyGroupDescriptor"),
                PTKPropertyGroupDescriptor.class.getName());
        Window error = windowWithText(expected);
        // Cleared just before OK, so only the exit triggered by that button counts.
        EXITS.clear();
        press(error, ResourceBundleHandler.getString("Button_OK"));
        await(() -> EXITS.contains(0));
    }
}
