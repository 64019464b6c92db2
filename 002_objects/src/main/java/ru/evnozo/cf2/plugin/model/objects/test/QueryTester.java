/*
 * Runs a one-off HQL check against a file-based HSQLDB database. It builds a Hibernate session
 * factory from a classpath XML config, then selects the ids of O2PLink rows linked to objects 1
 * and 2. It bulk-deletes the LinkProperty rows that refer to those links and prints both counts
 * and the elapsed time. connectMySQL builds a factory the same way for a MySQL server.
 */
package ru.evnozo.cf2.plugin.model.objects.test;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.Session;

public class QueryTester {

    public static void main(String[] args) throws Exception {
        SessionFactory sessionFactory = connectHsql();
        // This is a JVM-wide system property, so any code in this process that reads it afterwards
        // sees the value.
        System.setProperty("ru.evnozo.cf2.plugin.modelview.disable_cache", "true");
        Session session = sessionFactory.openSession();
        System.out.println("Сессия открыта");
        long startTime = System.currentTimeMillis();
        long endTime = 0;
        try {
            Collection<Long> objectIds = new ArrayList<Long>();
            objectIds.add(1l);
            objectIds.add(2l);
            // The named parameter :ids appears twice, and setParameterList expands the collection
            // into the IN list at both places.
            List resList = session.createQuery("select l.id from O2PLink l where l.toObject.id in (:ids) or l.fromObject.id in (:ids)").
                    setParameterList("ids", objectIds).list();
            System.out.println(resList.size());
            // executeUpdate runs the delete directly in the database rather than through loaded
            // entities, and returns the number of rows removed.
            int res = session.createQuery("delete LinkProperty where o2pLink in (select l.id from O2PLink l where l.toObject.id in (:ids) or l.fromObject.id in (:ids))").setParameterList("ids", objectIds).executeUpdate();
            System.out.println(res);
        } finally {
            // Nothing else assigns endTime, so this always fires and the timing covers both
            // queries, including a run that throws.
            if (endTime == 0) {
                endTime = System.currentTimeMillis();
            }
            // Closing in finally releases the connection even when a query fails.
            session.close();
            System.out.println("Время выполнения запроса = " + (endTime - startTime));
        }

    }

    private static SessionFactory connectMySQL() throws Exception {
        Configuration configuration = new Configuration();
        String cfgPath = "ru/evnozo/cf2/plugin/model/mysql/hibernate.cfg.xml";
        // The path is resolved from the classpath root; null means the resource is absent.
        URL cfgURL = ClassLoader.getSystemClassLoader().getResource(cfgPath);
        if (cfgURL == null) {
            throw new Exception("Не найден файл конфигурации xml " + cfgPath);
        }
        configuration.configure(cfgURL);

        String host = "localhost";
        String dbName = "cf2_test";
        String user = "cf2user";
        String password = "<password>";

        String connectionUrl = "jdbc:mysql://" + host + "/" + dbName;

        // Properties set after configure override the same keys from the XML file.
        configuration.setProperty("hibernate.connection.url", connectionUrl);
        configuration.setProperty("hibernate.connection.username", user);
        configuration.setProperty("hibernate.connection.password", password);

        try {
            return configuration.buildSessionFactory();
        } catch (Throwable ex) {
            throw new Exception("Ошибка подключения к базе данных", ex);
        }
    }

    private static SessionFactory connectHsql() throws Exception {
        Configuration configuration = new Configuration();
        String cfgPath = "ru/evnozo/cf2/plugin/model/hsql/hibernate.cfg.xml";
        URL cfgURL = ClassLoader.getSystemClassLoader().getResource(cfgPath);
        if (cfgURL == null) {
            throw new Exception("Не найден файл конфигурации xml " + cfgPath);
        }
        configuration.configure(cfgURL);

        String user = "sa";
        String password = "";

        // On Unix this yields jdbc:hsqldb:file:../db/ko/ko, which is resolved against the working
        // directory.
        String connectionUrl = "jdbc:hsqldb:file:.." + File.separator + "db" + File.separator + "ko" + File.separator
                + "ko";

        configuration.setProperty("hibernate.connection.url", connectionUrl);
        configuration.setProperty("hibernate.connection.username", user);
        configuration.setProperty("hibernate.connection.password", password);
        try {
            return configuration.buildSessionFactory();
        } catch (Throwable ex) {
            throw new Exception("Ошибка подключения к базе данных", ex);
        }
    }
}
