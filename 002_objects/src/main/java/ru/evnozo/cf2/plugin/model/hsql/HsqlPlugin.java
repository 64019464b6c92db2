package ru.evnozo.cf2.plugin.model.hsql;

import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.cfg.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.g4.utils.resources.IResourceBundleWrapper;
import ru.evnozo.cf2.IApplicationContext;
import ru.evnozo.cf2.ResourcesStorage;
import ru.evnozo.cf2.pi.IApplicationExitListener;
import ru.evnozo.cf2.pi.ICompose;
import ru.evnozo.cf2.pi.IPlugin;
import ru.evnozo.cf2.pi.PluginVersion;
import ru.evnozo.cf2.plugin.model.objects.COClass;
import ru.evnozo.cf2.plugin.model.objects.CObject;
import ru.evnozo.cf2.plugin.model.objects.ConnectionParameters;
import ru.evnozo.cf2.plugin.model.objects.DBObject;
import ru.evnozo.cf2.plugin.model.objects.HierarchyElement;
import ru.evnozo.cf2.plugin.model.objects.IDBObjects;
import ru.evnozo.cf2.plugin.model.objects.ISpecificDB;
import ru.evnozo.cf2.plugin.model.objects.Parameter;
import ru.evnozo.cf2.plugin.model.objects.UserDescriptor;
import ru.evnozo.cf2.plugin.model.objects.link.LinkProperty;
import ru.evnozo.cf2.plugin.model.objects.link.O2OLink;
import ru.evnozo.cf2.plugin.model.objects.link.O2PLink;
import ru.evnozo.cf2.plugin.model.objects.link.P2PLink;
import ru.evnozo.cf2.plugin.model.objects.prop.CF2Property;
import ru.evnozo.cf2.plugin.model.objects.prop.ClassParameterPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.ClassPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.HiddenPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.HierarchyElementPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.ObjectParameterPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.ObjectPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.PropertyOverride;

/**
 * Плагин базы данных HSQLDB. При сборке приложения подключается к файловой базе
 * (схема создаётся при первом подключении и дальше только дополняется) и передаёт
 * фабрику сессий плагину модели объектов; при выходе из программы закрывает базу.
 * Должен стоять в списке плагинов после плагина модели объектов.
 */
public class HsqlPlugin implements IPlugin, ICompose, ISpecificDB, IApplicationExitListener {
    /**
     * Конфигурация Hibernate: адрес базы, пользователь и отображения сущностей
     */
    public static final String CONFIGURATION_FILE = "ru/evnozo/cf2/plugin/model/hsql/hibernate.cfg.xml";
    /**
     * Системное свойство с адресом базы; если задано, заменяет адрес из конфигурации
     */
    public static final String URL_PROPERTY = AvailableSettings.URL;
    /**
     * Логгер
     */
    private Logger log = LoggerFactory.getLogger(getClass().getName());
    /**
     * Файл локализации плагина
     */
    private IResourceBundleWrapper resourceBundle = ResourcesStorage.getBundle(getClass());
    /**
     * Контекст приложения
     */
    private IApplicationContext context;
    /**
     * Плагин модели объектов, которому передаётся фабрика сессий
     */
    private IDBObjects dbObjects;
    /**
     * Фабрика сессий; null - база не подключена или уже закрыта
     */
    private SessionFactory sessionFactory;
    /**
     * Таблицы сущностей в порядке восстановления из резервной копии: таблица идёт
     * после тех, на которые ссылается. Очищаются таблицы в обратном порядке.
     */
    private final Map<Class<? extends DBObject>, String> tableNames = new LinkedHashMap<>();

    public HsqlPlugin() {
        // Order matters. Restore follows it and clearTables reverses it, so a new entity must go
        // after every table it references.
        tableNames.put(COClass.class, "classes");
        tableNames.put(HierarchyElement.class, "hierarchy_elements");
        tableNames.put(CObject.class, "objects");
        tableNames.put(Parameter.class, "parameters");
        tableNames.put(O2OLink.class, "o2o_links");
        tableNames.put(O2PLink.class, "o2p_links");
        tableNames.put(ClassParameterPropertyGroup.class, "class_parameter_property_groups");
        tableNames.put(ClassPropertyGroup.class, "class_property_groups");
        tableNames.put(ObjectParameterPropertyGroup.class, "object_parameter_property_groups");
        tableNames.put(ObjectPropertyGroup.class, "object_property_groups");
        tableNames.put(HierarchyElementPropertyGroup.class, "hierarchy_property_groups");
        tableNames.put(CF2Property.class, "properties");
        tableNames.put(P2PLink.class, "p2p_links");
        tableNames.put(LinkProperty.class, "link_properties");
        tableNames.put(PropertyOverride.class, "property_overrides");
        tableNames.put(HiddenPropertyGroup.class, "hidden_property_groups");
    }

    @Override
    public String getDescription() {
        return resourceBundle.getString("HsqlPlugin_PluginDesc");
    }

    @Override
    public void setApplicationContext(IApplicationContext context) {
        this.context = context;
    }

    @Override
    public PluginVersion getVersion() {
        return new PluginVersion(1, 0);
    }

    /**
     * Подключение к базе. Ошибка подключения не перехватывается: приложение
     * показывает её, как любую ошибку запуска.
     */
    @Override
    public void doCompose() {
        dbObjects = (IDBObjects) context.findPlugin(IDBObjects.class);
        Configuration configuration = new Configuration().configure(CONFIGURATION_FILE);
        // Другая папка базы (для проверок и тестов) задаётся системным свойством
        String url = System.getProperty(URL_PROPERTY);
        // Overrides the configuration file only when the property is set.
        if (url != null) {
            configuration.setProperty(URL_PROPERTY, url);
        }
        // Read back so the log and ConnectionParameters show the URL actually used.
        url = configuration.getProperty(URL_PROPERTY);
        String userName = configuration.getProperty(AvailableSettings.USER);
        log.info(MessageFormat.format(resourceBundle.getString("HsqlPlugin_Connecting"), url, userName));
        sessionFactory = configuration.buildSessionFactory();
        // Проверки модели идут внутри setSessionFactory; их ошибка тоже прерывает запуск
        dbObjects.setSessionFactory(this, new ConnectionParameters(url, userName),
                new UserDescriptor(userName, Collections.emptySet()), sessionFactory);
        log.info(resourceBundle.getString("HsqlPlugin_Connected"));
    }

    @Override
    public Map<Class<? extends DBObject>, String> getTableNames() {
        // Returns the map itself, in insertion order, not a copy.
        return tableNames;
    }

    /**
     * Очищает все таблицы модели, переменных и журнала, начиная с ссылающихся.
     * Родительские ссылки внутри дерева снимаются до удаления строк.
     */
    @Override
    public void clearTables(Session session) throws Exception {
        log.info(resourceBundle.getString("HsqlPlugin_ClearTables"));
        // Reversed so referencing tables are cleared first. Example: property_overrides before
        // objects, and objects before classes.
        List<String> tables = new ArrayList<>(tableNames.values());
        Collections.reverse(tables);
        session.doWork(connection -> {
            try (Statement statement = connection.createStatement()) {
                // hidden_parameters is not in tableNames, so it is deleted on its own before the
                // rest.
                statement.executeUpdate("delete from hidden_parameters");
                for (String table : tables) {
                    // For the tree tables, parent_id is cleared first so child rows do not block
                    // deleting their parents in one statement.
                    if (table.equals("objects") || table.equals("hierarchy_elements") || table.equals("classes")) {
                        statement.executeUpdate("update " + table + " set parent_id = null");
                    }
                    statement.executeUpdate("delete from " + table);
                }
                // variables and journal are not in tableNames and are deleted last.
                statement.executeUpdate("delete from variables");
                statement.executeUpdate("delete from journal");
            }
        });
    }

    /**
     * После восстановления ничего делать не нужно: HSQLDB сам переводит счётчик
     * идентификаторов за наибольший вставленный явно id.
     */
    @Override
    public void postRestore(Session session) {
        log.info(resourceBundle.getString("HsqlPlugin_PostRestore"));
    }

    /**
     * Закрывает базу при выходе из программы. Оповещение о выходе может прийти
     * несколько раз, база закрывается один раз.
     */
    @Override
    public void beforeExit() {
        // The field is copied and nulled first, so a repeated call returns at once and is not
        // retried after a failure.
        SessionFactory factory = sessionFactory;
        if (factory == null) {
            return;
        }
        sessionFactory = null;
        // The model plugin drops the factory before the database goes down.
        dbObjects.dropSessionFactory();
        try (Session session = factory.openSession()) {
            session.doWork(connection -> {
                try (Statement statement = connection.createStatement()) {
                    // HSQLDB SHUTDOWN closes the database files.
                    statement.execute("SHUTDOWN");
                }
            });
        } finally {
            // The factory is closed even if SHUTDOWN fails.
            factory.close();
        }
        log.info(resourceBundle.getString("HsqlPlugin_Shutdown"));
    }
}
