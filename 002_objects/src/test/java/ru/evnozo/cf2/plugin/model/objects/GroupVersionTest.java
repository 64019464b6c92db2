/*
 * Checks what startup does when the stored TU group version differs from the program's version 1.
 * prepare builds the database in a first run, optionally attaches a property that the TU
 * descriptor lacks, writes the stored version and exits. Each test then relaunches without waiting
 * for the main form and answers the modal windows. A stored 0 asks a question: Yes upgrades the
 * group and drops the stray property, while No shows an incompatibility error and exits with code
 * 0 unconnected. A stored 2 shows an error with only an OK button.
 */
package ru.evnozo.cf2.plugin.model.objects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.evnozo.cf2.plugin.model.objects.ModelPluginRunner.*;

import java.awt.Window;
import java.text.MessageFormat;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.jupiter.api.Test;

import ru.evnozo.cf2.Application;
import ru.evnozo.cf2.plugin.model.objects.prop.CF2Property;
import ru.evnozo.cf2.plugin.model.objects.prop.ClassParameterPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.ParameterPropertyGroupDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.PropertyUtil;
import ru.evnozo.cf2.plugin.model.objects.prop.predefined.TUParameter;
import ru.g4.io3.ui.resources.ResourceBundleHandler;

/**
 * Версия группы свойств ТУ (в программе - 1), записанная в базе: старшая спрашивает обновление,
 * младшая всегда отвергается.
 */
class GroupVersionTest {
    /**
     * Versions are stored under the descriptor's class name, so this is the variable key.
     */
    private static final String TU_NAME = TUParameter.class.getName();

    /** База с заданной версией группы ТУ; id лишнего свойства группы ТУ, если нужно. */
    private Long prepare(String url, String storedVersion, boolean strayProperty) throws Throwable {
        Application application = start(url, MODEL, HSQL, PROJECT_GROUPS);
        IDBObjects db = dbObjects(application);
        // Stays null when no stray property is requested.
        Long strayId = null;
        if (strayProperty) {
            // A type with an INT parameter carrying a TU group provides a group row to attach the
            // stray property to.
            Long typeId = db.getTypeProcessor().addType("Тип", null, "описание", null, false);
            Parameter parameter = new Parameter();
            parameter.setId(db.getParameterProcessor().addParameter(typeId, ParameterType.INT, ParameterOrigin.IN, "Параметр", "P", ""));
            Long groupId = db.getPropertyProcessor().addPropertyGroup(parameter,
                    (ParameterPropertyGroupDescriptor) PropertyUtil.getDescriptorByClass(TUParameter.class));
            // свойство с id, которого нет в описателе ТУ: обновление группы его удаляет
            try (Session session = db.getSession()) {
                // The property is saved in its own committed transaction so it is in the database
                // before the program exits.
                Transaction transaction = session.beginTransaction();
                CF2Property property = new CF2Property();
                property.setPropertyId(77);
                property.setIntegerValue(5L);
                property.setClassParameterGroup(session.get(ClassParameterPropertyGroup.class, groupId));
                session.save(property);
                transaction.commit();
                // The id is assigned on save and read after the commit.
                strayId = property.getId();
            }
        }
        // Written after the data, it replaces the version saved when this run connected, so the
        // next launch sees the requested value.
        db.getVariableProcessor().setVariable(PropertyGroupVersion.class, TU_NAME, storedVersion);
        exit(application);
        return strayId;
    }

    @Test
    void olderVersionUpgradedOnYes() throws Throwable {
        String url = newDatabase("older-yes");
        Long strayId = prepare(url, "0", true);

        // launch rather than start, because startup blocks on the question, and the main form is
        // awaited only after Yes.
        ModelPluginRunner runner = launch(url, MODEL, HSQL, PROJECT_GROUPS);
        Window question = windowWithText(MessageFormat.format(bundle("ModelPlugin_TryToModifyPropertyGroup"),
                PropertyUtil.getDescriptorByClass(TUParameter.class).getName()));
        press(question, ResourceBundleHandler.getString("Button_Yes"));
        IDBObjects db = dbObjects(runner.awaitMainForm());

        assertTrue(db.isConnected());
        // After the upgrade the stored version equals the program's 1.
        assertEquals("1", db.getVariableProcessor().getVariable(PropertyGroupVersion.class, TU_NAME));
        try (Session session = db.getSession()) {
            // The upgrade deleted the property whose id the descriptor does not know.
            assertEquals(null, session.get(CF2Property.class, strayId));
        }
    }

    @Test
    void olderVersionRefusedOnNo() throws Throwable {
        String url = newDatabase("older-no");
        prepare(url, "0", false);

        ModelPluginRunner runner = launch(url, MODEL, HSQL, PROJECT_GROUPS);
        Window question = windowWithText(MessageFormat.format(bundle("ModelPlugin_TryToModifyPropertyGroup"),
                PropertyUtil.getDescriptorByClass(TUParameter.class).getName()));
        // Cleared before No, so only the exit that follows the refusal is counted.
        EXITS.clear();
        press(question, ResourceBundleHandler.getString("Button_No"));
        Window error = windowWithText(bundle("ModelPlugin_IncompatiblePropertyGroupVersions"));
        press(error, ResourceBundleHandler.getString("Button_OK"));
        await(() -> EXITS.contains(0));
        // The application field is reachable because the test is in the runner's package.
        assertFalse(dbObjects(runner.application).isConnected());
    }

    @Test
    void newerVersionAlwaysRefused() throws Throwable {
        String url = newDatabase("newer");
        prepare(url, "2", false);

        launch(url, MODEL, HSQL, PROJECT_GROUPS);
        String expected = MessageFormat.format(bundle("ModelPlugin_PGVersionLessThanDBVersion"),
                PropertyUtil.getDescriptorByClass(TUParameter.class).getName(), 2, 1);
        Window error = windowWithText(expected);
        // A newer stored version is not offered an upgrade, so no Yes button may appear.
        assertFalse(texts(error).contains(ResourceBundleHandler.getString("Button_Yes")));
        EXITS.clear();
        press(error, ResourceBundleHandler.getString("Button_OK"));
        await(() -> EXITS.contains(0));
    }
}
