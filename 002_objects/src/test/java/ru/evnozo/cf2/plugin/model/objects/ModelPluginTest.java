/*
 * Starts the program with two plugin lists and checks the model plugin from outside. Without a
 * database it still hands out its processors and the three predefined group descriptors, and its
 * reserve-copy, restore and statistics menu items stay disabled. A list that also contains TU
 * stops at an error window about a duplicate group, and closing that window must lead to a
 * recorded exit with 0.
 */
package ru.evnozo.cf2.plugin.model.objects;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.evnozo.cf2.plugin.model.objects.ModelPluginRunner.*;

import java.awt.Window;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.evnozo.cf2.Application;
import ru.evnozo.cf2.plugin.model.objects.prop.predefined.ManualInputPropertyGroupDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.predefined.PTKPropertyGroupDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.predefined.TUParameter;

class ModelPluginTest {

    @Test
    void composesAndKeepsItsMenuDisabledWithoutADatabase() throws Exception {
        // null stands where the other tests pass newDatabase(...), which is why isConnected must
        // be false here.
        Application application = start(null, MODEL, PROJECT_GROUPS);
        IDBObjects db = dbObjects(application);

        assertFalse(db.isConnected());
        assertNotNull(db.getTypeProcessor());
        assertNotNull(db.getLinkProcessor());
        assertTrue(db.getPropertyGroups().keySet().containsAll(List.of(TUParameter.class,
                ManualInputPropertyGroupDescriptor.class, PTKPropertyGroupDescriptor.class)));
        for (String item : List.of("ModelPlugin_MenuItem_MakeReserveCopy", "ModelPlugin_MenuItem_RestoreFromReserveCopy",
                "ModelPlugin_MenuItem_HibernateStatistic")) {
            assertFalse(menuItem(application, bundle(item)).isEnabled(), item);
        }
    }

    @Test
    void aListWithBothTuPluginsEndsInTheDuplicateGroupError() throws Exception {
        // Cleared first so that an exit recorded by an earlier run cannot satisfy the await at the
        // end.
        EXITS.clear();
        launch(null, MODEL, PROJECT_GROUPS, TU);
        Window error = windowWithText(TU);
        String duplicate = bundle("ModelPlugin_DuplicateGroupDescription");
        // Only the text before the first '«' of the bundle string has to appear in the window; a
        // bundle text without '«' would make substring(0, -1) throw.
        assertTrue(texts(error).contains(duplicate.substring(0, duplicate.indexOf('«'))), texts(error));
        onEdt(error::dispose);
        await(() -> EXITS.contains(0));
    }
}
