/*
 * Checks that the variable processor stores string values under a class and a name, that a second
 * set replaces the first value, and that values written in one program run are read back in a
 * second run started on the same database URL.
 */
package ru.evnozo.cf2.plugin.model.objects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.evnozo.cf2.plugin.model.objects.ModelPluginRunner.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import ru.evnozo.cf2.Application;

class VariableProcessorTest {

    @Test
    void valuesAreSetOverwrittenAndSurviveARestart() throws Exception {
        String url = newDatabase("variables");
        Application first = start(url, MODEL, HSQL, PROJECT_GROUPS);
        IVariableProcessor variables = dbObjects(first).getVariableProcessor();
        variables.setVariable(VariableProcessorTest.class, "kept", "1");
        assertEquals("1", variables.getVariable(VariableProcessorTest.class, "kept"));
        variables.setVariable(VariableProcessorTest.class, "kept", "значение 2");
        assertEquals("значение 2", variables.getVariable(VariableProcessorTest.class, "kept"));
        assertFalse(variables.isVariableExists(VariableProcessorTest.class, "absent"));
        // The first program is closed before the second one starts on the same URL, so everything
        // checked afterwards must have been stored in the database rather than held in memory.
        exit(first);

        Application second = start(url, MODEL, HSQL, PROJECT_GROUPS);
        variables = dbObjects(second).getVariableProcessor();
        assertEquals("значение 2", variables.getVariable(VariableProcessorTest.class, "kept"));
        assertNull(variables.getVariable(VariableProcessorTest.class, "absent"));
        // Names come back qualified as the class name, a colon and the variable name; only "kept"
        // was ever set, so the list has one entry.
        assertEquals(List.of(VariableProcessorTest.class.getName() + ":kept"), variables.names(VariableProcessorTest.class));
        assertTrue(variables.isVariableExists(VariableProcessorTest.class, "kept"));
    }
}
