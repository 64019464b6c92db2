/*
 * Opens the Hibernate statistics dialog from the menu after some database work. It checks the
 * dialog's title, and checks that its text contains the session open count and the query execution
 * count. Both counts are read from the statistics of the same session factory the program uses. It
 * also checks that the text does not show the no-connection message.
 */
package ru.evnozo.cf2.plugin.model.objects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.evnozo.cf2.plugin.model.objects.ModelPluginRunner.*;

import java.text.MessageFormat;

import javax.swing.JDialog;
import javax.swing.text.JTextComponent;

import org.hibernate.Session;
import org.hibernate.stat.Statistics;
import org.junit.jupiter.api.Test;

import ru.evnozo.cf2.Application;

class HibernateStatisticTest {

    @Test
    void helpMenuShowsTheStatisticsOfTheCurrentConnection() throws Exception {
        Application application = start(newDatabase("statistic"), MODEL, HSQL, PROJECT_GROUPS);
        IDBObjects db = dbObjects(application);
        // Writing a variable makes the program open sessions, so the counts are not at their
        // starting values.
        db.getVariableProcessor().setVariable(HibernateStatisticTest.class, "x", "1");
        Statistics statistics;
        try (Session session = db.getSession()) {
            // The statistics belong to the factory, not the session, so they stay readable after
            // the session closes.
            statistics = session.getSessionFactory().getStatistics();
        }

        onEdt(menuItem(application, bundle("ModelPlugin_MenuItem_HibernateStatistic"))::doClick);
        JDialog dialog = window(JDialog.class);
        assertEquals(bundle("HibernateStatistic_Title"), dialog.getTitle());
        String text = find(dialog, JTextComponent.class).get(0).getText();

        // Guards against the text check passing only because both sides show zero.
        assertTrue(statistics.getSessionOpenCount() > 0);
        assertTrue(text.contains(MessageFormat.format(bundle("HibernateStatistic_SessionOpenCount"), statistics.getSessionOpenCount())), text);
        assertTrue(text.contains(MessageFormat.format(bundle("HibernateStatistic_QueryExecutionCount"), statistics.getQueryExecutionCount())), text);
        assertFalse(text.contains(bundle("ModelPlugin_NoDBConnection")), text);
    }
}
