/*
 * Holds the Hibernate session factory for the current database and gives out sessions and a set of
 * processors, each built with this plugin and the lock plugin. doCompose has to run first: it
 * registers the plugin as its own connection listener, creates the processors, and gathers
 * property-group and link descriptors from the context's plugins. setSessionFactory then checks a
 * newly connected database against the gathered property-group descriptors, stores their versions,
 * and notifies connection listeners. Those notifications enable or disable the statistics, backup
 * and restore menu actions. A restore runs on a background thread behind a progress form and
 * notifies model-change listeners when it finishes.
 */
package ru.evnozo.cf2.plugin.model.objects;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.stat.Statistics;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.g4.io3.ui.BasicAction;
import ru.g4.io3.ui.swing.components.basic.BasicTextArea;
import ru.g4.io3.ui.swing.forms.ConfirmDialog;
import ru.g4.io3.ui.swing.forms.NonModalMessageDialog;
import ru.g4.io3.ui.swing.forms.ProgressForm;
import ru.g4.io3.ui.swing.forms.options.ConfirmDialogButtonsOptions;
import ru.g4.io3.ui.swing.forms.options.ConfirmDialogOptions;
import ru.g4.io3.ui.swing.forms.options.MessageDialogOptions;
import ru.g4.io3.ui.swing.optional.ILaunchable;
import ru.g4.utils.log.LoggingUtils;
import ru.g4.utils.resources.IResourceBundleWrapper;
import ru.evnozo.cf2.ECF2Error;
import ru.evnozo.cf2.IApplicationContext;
import ru.evnozo.cf2.ResourcesStorage;
import ru.evnozo.cf2.model.menu.MainMenuItem;
import ru.evnozo.cf2.model.menu.MainMenuNode;
import ru.evnozo.cf2.model.menu.MenuBuilder;
import ru.evnozo.cf2.pi.ICompose;
import ru.evnozo.cf2.pi.IMenuStartupModificator;
import ru.evnozo.cf2.pi.IPlugin;
import ru.evnozo.cf2.pi.PluginVersion;
import ru.evnozo.cf2.plugin.model.objects.link.ILinkPlugin;
import ru.evnozo.cf2.plugin.model.objects.link.LinkDescriptor;
import ru.evnozo.cf2.plugin.model.objects.locks.ILockPlugin;
import ru.evnozo.cf2.plugin.model.objects.prop.ClassParameterPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.ClassPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.IPropertyGroupPlugin;
import ru.evnozo.cf2.plugin.model.objects.prop.ObjectParameterPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.ObjectPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.PropertyGroupDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.PropertyUtil;
import ru.evnozo.cf2.swing.CF2Dialog;

/**
 * The plugin is also one of its own connection-state listeners: doCompose adds it, and
 * onConnectionState keeps its menu actions in step with isConnected.
 */
public class ModelPlugin implements IPlugin, ICompose, IDBObjects,
        IMenuStartupModificator, Serializable, IConnectionStateListener {
    private static final long serialVersionUID = -4845540860081248328L;
    /**
     * Логгер
     */
    private Logger log = LoggerFactory.getLogger(getClass().getName());
    /**
     * Контекст приложения
     */
    private IApplicationContext context;
    /**
     * Фабрика сессий Hibernate, задаётся при подключении к базе,
     * обнуляется при отключении
     */
    private SessionFactory sessionFactory;
    /**
     * Набор процессоров
     */
    private ITypeProcessor typeProcessor;
    /**
     * Like typeProcessor, these processor fields stay null until doCompose creates them, so their
     * getters return null if called before composition.
     */
    private IHierarchyProcessor hierarchyProcessor;
    private IObjectProcessor objectProcessor;
    private IParameterProcessor parameterProcessor;
    private IPropertyProcessor propertyProcessor;
    private ILinkProcessor linkProcessor;
    /**
     * Unlike the other processors, this one is created with the plugin object itself. It is
     * therefore already available when setSessionFactory reads and writes group versions through
     * it.
     */
    private IVariableProcessor variableProcessor = new VariableProcessor(this);
    /**
     * Набор слушателей уведомления изменения состояния соединения
     */
    private Set<IConnectionStateListener> connectionListeners = new HashSet<>();
    /**
     * Набор слушателей уведомления изменения модели
     */
    private Set<IModelChangedListener> modelChangeListeners = new CopyOnWriteArraySet<>();
    /**
     * Набор деклараций дополнительных свойств
     */
    private Map<Class, PropertyGroupDescriptor> propertyGroups = new HashMap<>();
    /**
     * Набор деклараций связей между объектами
     */
    private Map<Class, LinkDescriptor> links = new HashMap<>();
    /**
     * Оболочка базы данных с методами, специфичными для этой базы
     */
    private ISpecificDB specificDB;
    /**
     * Параметры соединения с базой
     */
    private ConnectionParameters connectionParameters;
    /**
     * Описатель пользователя, если был произведён вход в систему
     */
    private UserDescriptor userDescriptor;
    /**
     * Файл локализации плагина
     */
    private IResourceBundleWrapper resourceBundle = ResourcesStorage
            .getBundle(this.getClass());
    // Элементы меню
    private Action hibernateStatAction;
    /**
     * The three menu actions are created only in getMenuItems. Until then they are null, which is
     * why onConnectionState checks each one before using it.
     */
    private Action makeReserveCopyAction;
    private Action makeRestoreAction;

    /**
     * Holds the database wrapper passed to the last successful setSessionFactory. It is null while
     * disconnected or after a rejected connection.
     */
    @Override
    public ISpecificDB getSpecificDB() {
        return specificDB;
    }

    /**
     * Delegates to specificDB. While disconnected specificDB is null, so this call throws
     * NullPointerException.
     */
    public Map<Class<? extends DBObject>, String> getTableNames() {
        return specificDB.getTableNames();
    }

    /**
     * Returns the live registry filled by collectLinkDescriptors. Changes a caller makes to the
     * map affect every later lookup in the plugin.
     */
    @Override
    public Map<Class, LinkDescriptor> getLinks() {
        return links;
    }

    /**
     * Returns the live map filled by collectGroupDescriptors. checkGroupTypesForTable and both
     * version methods read this same map.
     */
    @Override
    public Map<Class, PropertyGroupDescriptor> getPropertyGroups() {
        return propertyGroups;
    }

    @Override
    public String getDescription() {
        return resourceBundle.getString("ModelPlugin_PluginDesc");
    }

    @Override
    public void setApplicationContext(IApplicationContext context) {
        this.context = context;
    }

    /**
     * The reported plugin version is fixed at 4.0.
     */
    @Override
    public PluginVersion getVersion() {
        return new PluginVersion(4, 0);
    }

    /**
     * Connection state depends only on the session factory field. A rejected database leaves it
     * null, so it reads as disconnected.
     */
    @Override
    public boolean isConnected() {
        return this.sessionFactory != null;
    }

    /**
     * A null sessionFactory disconnects: the fields are set, every check is skipped, and listeners
     * are told the new state. A non-null factory must pass all checks before listeners hear about
     * it.
     */
    @Override
    public void setSessionFactory(ISpecificDB db,
                                  ConnectionParameters connectionParameters,
                                  UserDescriptor userDescriptor, SessionFactory sessionFactory) {
        // The fields are assigned before the checks because checkPropertyGroupTypes opens its
        // session through the sessionFactory field and the processors work through this plugin.
        this.connectionParameters = connectionParameters;
        this.userDescriptor = userDescriptor;
        this.sessionFactory = sessionFactory;
        this.specificDB = db;
        if (this.sessionFactory != null) {
            try {
                // Statistics are switched on and cleared on each connection, so StatDialog shows
                // counts gathered since the current database was attached.
                this.sessionFactory.getStatistics().setStatisticsEnabled(true);
                this.sessionFactory.getStatistics().clear();
                // Проверим классы дополнительных свойств, которые используются в
                // базе: для каждого должен быть зарегистрирован класс описателя
                checkPropertyGroupTypes();
                // Проверим, соответствует ли версия объявлений в пи версии,
                // которая хранится в базе данных
                checkPropertyGroupVersions();
                // Any check throws an Error or an EDBLogicError, which skips savePropertyGroupVersions
                // and fireConnectionStateChanged.
                checkLinkTypes();
                // This is reached only when every check has returned normally.
                log.info(resourceBundle.getString("ModelPlugin_AllChecksComplete"));
                // Все проверки пройдены, записываем версии в базу
                savePropertyGroupVersions();
            } catch (RuntimeException | Error ex) {
                // Отвергнутая база не остаётся подключённой
                this.connectionParameters = null;
                // The rejected connection's state is cleared. This also covers a failure inside
                // savePropertyGroupVersions, so isConnected reports false again.
                this.userDescriptor = null;
                this.sessionFactory = null;
                this.specificDB = null;
                // The original exception is rethrown unchanged. fireConnectionStateChanged below
                // is never reached on this path.
                throw ex;
            }
        }
        // Listeners are notified after the checks, so a failed check leaves them unnotified and
        // the plugin disconnected.
        fireConnectionStateChanged();
    }

    /**
     * Returns null while disconnected. Otherwise it hands out the result of makeCopy rather than
     * the stored parameters object.
     */
    @Override
    public ConnectionParameters getConnectionParameters() {
        if (connectionParameters == null)
            return null;
        return connectionParameters.makeCopy();
    }

    /**
     * Holds the user given with the last accepted connection, or null after a disconnect or a
     * rejected connection.
     */
    @Override
    public UserDescriptor getUserDescriptor() {
        return userDescriptor;
    }

    /**
     * Disconnecting goes through setSessionFactory with all nulls. Listeners are therefore
     * notified with false, just as for any other state change.
     */
    @Override
    public void dropSessionFactory() {
        setSessionFactory(null, null, null, null);
    }

    /**
     * Opens a new session on every call, and the caller must close it; the code here uses
     * try-with-resources for that. While disconnected the factory is null and this throws
     * NullPointerException.
     */
    @Override
    public Session getSession() {
        return this.sessionFactory.openSession();
    }

    @Override
    public ITypeProcessor getTypeProcessor() {
        return typeProcessor;
    }

    @Override
    public IHierarchyProcessor getHierarchyProcessor() {
        return hierarchyProcessor;
    }

    @Override
    public IObjectProcessor getObjectProcessor() {
        return objectProcessor;
    }

    @Override
    public IParameterProcessor getParameterProcessor() {
        return parameterProcessor;
    }

    @Override
    public ILinkProcessor getLinkProcessor() {
        return linkProcessor;
    }

    @Override
    public IPropertyProcessor getPropertyProcessor() {
        return propertyProcessor;
    }

    @Override
    public IVariableProcessor getVariableProcessor() {
        return variableProcessor;
    }

    /**
     * The set keeps one entry per listener, so registering the same listener twice still gives a
     * single notification per change.
     */
    @Override
    public void addConnectionStateListener(IConnectionStateListener listener) {
        connectionListeners.add(listener);
    }

    @Override
    public void removeConnectionStateListener(IConnectionStateListener listener) {
        connectionListeners.remove(listener);
    }

    /**
     * Null listeners are dropped here. The copy-on-write set lets fireModelChanged iterate on the
     * restore thread while other threads add or remove listeners.
     */
    @Override
    public void addModelChangeListener(IModelChangedListener listener) {
        if (listener != null)
            modelChangeListeners.add(listener);
    }

    @Override
    public void removeModelChangeListener(IModelChangedListener listener) {
        modelChangeListeners.remove(listener);
    }

    /**
     * Composition order: the lock plugin is found first and passed to all six processors.
     * Descriptors are collected afterwards, property groups before links. An unloadable or
     * duplicate descriptor aborts composition with ECF2Error or Error.
     */
    @Override
    public void doCompose() {
        // Registering itself makes fireConnectionStateChanged call this plugin's onConnectionState
        // as well, which toggles the menu actions.
        addConnectionStateListener(this);
        ILockPlugin lockPlugin = (ILockPlugin) context
                .findPlugin(ILockPlugin.class);
        typeProcessor = new TypeProcessor(this, lockPlugin);
        hierarchyProcessor = new HierarchyProcessor(this, lockPlugin);
        objectProcessor = new ObjectProcessor(this, lockPlugin);
        parameterProcessor = new ParameterProcessor(this, lockPlugin);
        propertyProcessor = new PropertyProcessor(this, lockPlugin);
        linkProcessor = new LinkProcessor(this, lockPlugin);
        collectGroupDescriptors();
        collectLinkDescriptors();
    }

    /**
     * Creates fresh action objects on each call and stores them in the fields that
     * onConnectionState toggles. Each action starts enabled only if a database is already
     * connected.
     */
    @Override
    public List<MainMenuNode> getMenuItems() {
        List<MainMenuNode> result = new ArrayList<>();
        MainMenuNode helpNode = new MainMenuNode(MenuBuilder.MENU_HELP, MenuBuilder.MENU_HELP_WEIGHT);
        MainMenuItem statItem = new MainMenuItem();
        hibernateStatAction = new HibernateStatAction();
        hibernateStatAction.setEnabled(this.isConnected());
        statItem.action = hibernateStatAction;
        // The statistics item goes into the help node with weight 1000.
        statItem.weight = 1000;
        helpNode.subElements.add(statItem);
        result.add(helpNode);

        MainMenuNode controlNode = new MainMenuNode(
                MenuBuilder.MENU_CONTROL, MenuBuilder.MENU_CONTROL_WEIGHT);
        MainMenuItem backupItem = new MainMenuItem();
        makeReserveCopyAction = new ModelPlugin.MakeBackupAction();
        makeReserveCopyAction.setEnabled(isConnected());
        backupItem.action = makeReserveCopyAction;
        // Backup and restore share the control node. The restore item's weight, 100001, is one
        // above backup's 100000.
        backupItem.weight = 100000;
        controlNode.subElements.add(backupItem);

        MainMenuItem restoreItem = new MainMenuItem();
        makeRestoreAction = new MakeRestoreAction();
        makeRestoreAction.setEnabled(isConnected());
        restoreItem.action = makeRestoreAction;
        restoreItem.weight = 100001;
        controlNode.subElements.add(restoreItem);
        result.add(controlNode);
        return result;
    }

    /**
     * The argument is ignored and isConnected is read again. That gives the same value, because
     * fireConnectionStateChanged passes isConnected() to each listener.
     */
    @Override
    public void onConnectionState(boolean connected) {
        if (hibernateStatAction != null)
            hibernateStatAction.setEnabled(isConnected());
        if (makeReserveCopyAction != null)
            this.makeReserveCopyAction.setEnabled(isConnected());
        if (makeRestoreAction != null)
            makeRestoreAction.setEnabled(isConnected());
    }

    /**
     * Сбор описателей для связей
     */
    private void collectLinkDescriptors() {
        // Asks every plugin that implements ILinkPlugin for its descriptor classes and creates one
        // descriptor per class. The result is a map keyed by descriptor class.
        log.info(resourceBundle.getString("ModelPlugin_CollectLinkDescriptors"));
        for (IPlugin plugin : context.getPlugins()) {
            if (plugin instanceof ILinkPlugin) {
                log.info(
                        "\t {}",
                        MessageFormat.format(
                                resourceBundle
                                        .getString("ModelPlugin_FromPlugin"),
                                plugin.getClass().getName()));
                for (Class linkClass : ((ILinkPlugin) plugin)
                        .getLinkDescriptorClasses()) {
                    LinkDescriptor linkDesc;
                    try {
                        // Each descriptor class needs a public no-argument constructor. Any
                        // failure here is logged and wrapped in ECF2Error, which stops doCompose.
                        linkDesc = (LinkDescriptor) linkClass.newInstance();
                    } catch (Throwable e) {
                        log.error(LoggingUtils.dumpThrowable(e));
                        throw new ECF2Error(e);
                    }
                    // Проверка дублирования
                    if (links.containsKey(linkDesc.getClass())) {
                        // The same descriptor class declared twice, by one plugin or by two, fails
                        // on the second declaration with an Error naming the descriptor and the
                        // second plugin. Entries registered before the failure stay in the map.
                        throw new Error(MessageFormat.format(
                                resourceBundle
                                        .getString("ModelPlugin_DuplicateLinkDescription"),
                                linkDesc.getName(), plugin.getClass().getName()));
                    }
                    log.info("\t  +{}", linkDesc.getName());
                    // newInstance returns an object of exactly linkClass, so the key equals the
                    // declared class.
                    links.put(linkDesc.getClass(), linkDesc);
                }
            }
        }
    }

    /**
     * Сбор описателей для свойств
     */
    private void collectGroupDescriptors() {
        // Property-group descriptors come from PropertyUtil.getDescriptorByClass for each class
        // that an IPropertyGroupPlugin lists. Each is keyed by the runtime class of the returned
        // descriptor.
        log.info(resourceBundle
                .getString("ModelPlugin_CollectGroupDescriptors"));
        for (IPlugin plugin : context.getPlugins()) {
            if (plugin instanceof IPropertyGroupPlugin) {
                log.info(
                        "\t {}",
                        MessageFormat.format(
                                resourceBundle
                                        .getString("ModelPlugin_FromPlugin"),
                                plugin.getClass().getName()));
                for (Class groupClass : ((IPropertyGroupPlugin) plugin)
                        .getPropertyGroups()) {
                    PropertyGroupDescriptor group;
                    try {
                        // The map key is the returned descriptor's class. checkGroupTypesForTable
                        // later loads classes by the names stored in the database, so those names
                        // must be the descriptor classes themselves.
                        group = PropertyUtil.getDescriptorByClass(groupClass);
                    } catch (Throwable e) {
                        // Logs the offending class together with the exception, then aborts
                        // composition through ECF2Error.
                        log.error("{}\n{}", groupClass, e);
                        throw new ECF2Error(e);
                    }
                    // Проверка дублирования
                    if (propertyGroups.containsKey(group.getClass())) {
                        // A second registration of a descriptor class throws an Error naming the
                        // group and the plugin that tried to register it again.
                        throw new Error(MessageFormat.format(resourceBundle
                                        .getString("ModelPlugin_DuplicateGroupDescription"),
                                group.getName(), plugin.getClass().getName()));
                    }
                    log.info("\t  +{}", group.getName());
                    propertyGroups.put(group.getClass(), group);
                }
            }
        }
    }

    /**
     * Проверим версии дополнительных свойств.
     * <p>
     * Соответствует ли версия ПИ тому, что мы имеем в базе
     */
    private void checkPropertyGroupVersions() {
        // For each registered group, compares the descriptor's version with the one stored as a
        // variable under PropertyGroupVersion and the group class name. There are three outcomes:
        // equal passes, newer in code may upgrade, and newer in the database rejects.
        final IVariableProcessor vp = getVariableProcessor();
        for (Class pgc : propertyGroups.keySet()) {
            final PropertyGroupDescriptor pgd = propertyGroups.get(pgc);
            String vs = vp.getVariable(PropertyGroupVersion.class,
                    pgc.getName());
            // A group with no stored version is skipped here. savePropertyGroupVersions writes its
            // version once all checks have passed.
            if (vs == null) {
                // Версия группы в базе не записана - сверять нечего
                log.info(MessageFormat
                        .format(resourceBundle
                                        .getString("ModelPlugin_PropertyGroupVersionNotFound"),
                                pgd.getName()));
                continue;
            }
            int dbVersion;
            // Версия может храниться в виде "версия|...", берётся первая часть
            int endIndex = vs.indexOf("|");
            // Only the part before the first '|' is parsed: "3|abc" gives endIndex 1, so
            // substring(0, 1) is "3" and the version is 3, while "5" parses whole as 5. A
            // non-numeric value throws NumberFormatException, which makes setSessionFactory reject
            // the database.
            if (endIndex == -1) {
                // Версия задана без разделителя
                dbVersion = Integer.parseInt(vs);
            } else {
                dbVersion = Integer.parseInt(vs.substring(0, endIndex));
            }
            log.info(MessageFormat.format(resourceBundle
                            .getString("ModelPlugin_PropertyGroupDBVersion"),
                    pgd.getName(), dbVersion));
            // Example: a descriptor version of 3 and a stored 3 match, so nothing happens for this
            // group.
            if (pgd.getVersion() == dbVersion) {
                // Здесь всё ОК
                continue;
            } else if (pgd.getVersion() > dbVersion) {
                // Example: a descriptor version of 5 against a stored 3 reaches this branch. The
                // dialog's default is NO, and any answer other than NO_OPTION goes on to the
                // upgrade.
                log.info(resourceBundle.getString("ModelPlugin_PGVersionMoreThanDBVersion"));
                // Версия в коде новее версии в базе - спрашиваем пользователя
                ConfirmDialogOptions answer = ConfirmDialog.showDialog(context.getMainForm(),
                        resourceBundle.getString("ModelPlugin_PropertyGroupModification"), MessageFormat.format(
                                resourceBundle
                                        .getString("ModelPlugin_TryToModifyPropertyGroup"), pgd.getName()),
                        ConfirmDialogButtonsOptions.YES_NO_BUTTONS,
                        ConfirmDialogOptions.NO_OPTION);
                if (answer == ConfirmDialogOptions.NO_OPTION) {
                    // Refusing the upgrade rejects the whole connection through
                    // setSessionFactory's catch, so no group versions are saved.
                    throw new Error(resourceBundle
                            .getString("ModelPlugin_IncompatiblePropertyGroupVersions"));
                }
                // Пытаемся обновить структуру данных группы и записать новую версию
                try {
                    // The upgrade runs first and the new version is stored right after it. Because
                    // it is written at once, this group's version is already recorded even if a
                    // later group fails.
                    propertyProcessor.tryToUpgradeGroup(pgd);
                    vp.setVariable(PropertyGroupVersion.class, pgc.getName(),
                            String.valueOf(pgd.getVersion()));
                } catch (Error ex) {
                    // Errors pass through unchanged. Any other throwable is wrapped in an Error,
                    // so callers see only Error from this branch.
                    throw ex;
                } catch (Throwable ex) {
                    throw new Error(ex);
                }
            } else {
                // При такой версии, автоматическое обновление версии невозможно
                String message = resourceBundle
                        .getString("ModelPlugin_IncompatiblePropertyGroupVersions")
                        + "\n"
                        + MessageFormat
                        .format(resourceBundle
                                        .getString("ModelPlugin_PGVersionLessThanDBVersion"),
                                pgd.getName(), dbVersion, pgd.getVersion());
                log.error(message);
                throw new Error(message);
            }
        }
    }

    /**
     * Запись версий PropertyGroup в БД
     */
    private void savePropertyGroupVersions() {
        // Writes the descriptor's version for every registered group, including groups that
        // already matched or were just upgraded. The value is written as a bare number with no '|'
        // part. It runs only after every check has passed.
        final IVariableProcessor vp = getVariableProcessor();
        for (Class pgc : propertyGroups.keySet()) {
            final PropertyGroupDescriptor pgd = propertyGroups.get(pgc);
            vp.setVariable(PropertyGroupVersion.class, pgc.getName(),
                    String.valueOf(pgd.getVersion()));
        }
    }

    private void checkLinkTypes() {
    }

    /**
     * Проверим, все ли используемые в базе propertyGroup'ы зарегистрированы
     */
    private void checkPropertyGroupTypes() {
        // Uses its own session, closed by try-with-resources, and checks the four property-group
        // tables in order. Any failure, including an EDBLogicError from the per-table check, is
        // wrapped in a new EDBLogicError.
        log.info(resourceBundle.getString("ModelPlugin_CheckPropertyGroupTypes"));
        try (Session ses = sessionFactory.openSession()) {
            checkGroupTypesForTable(ses, ClassPropertyGroup.class);
            checkGroupTypesForTable(ses, ClassParameterPropertyGroup.class);
            checkGroupTypesForTable(ses, ObjectParameterPropertyGroup.class);
            checkGroupTypesForTable(ses, ObjectPropertyGroup.class);
        } catch (Throwable ex) {
            throw new EDBLogicError(ex);
        }
    }

    @SuppressWarnings("unchecked")
    private void checkGroupTypesForTable(Session ses, Class classDefinition) {
        // The simple class name is used as the HQL entity name, so each checked class has to be
        // mapped under that name.
        String checkedClassName = classDefinition.getSimpleName();
        // Reads each distinct descriptor class name stored in the table. An empty table gives an
        // empty list and nothing is checked.
        List result = ses.createQuery(
                "select distinct c.groupDescriptorClassH from "
                        + checkedClassName + " as c").list();
        for (Object clsObj : result) {
            final String className = (String) clsObj;
            Class pgClass;
            try {
                // A stored name that cannot be loaded as a class rejects the database, and the
                // error message includes the name.
                pgClass = Class.forName(className);
            } catch (Throwable ex) {
                throw new EDBLogicError(MessageFormat.format(
                        resourceBundle.getString("PG_DescClassNotFoundError"),
                        className));
            }
            // A class that loads but was never registered by a property-group plugin also rejects
            // the database. Example: rows naming a.b.C fail here when the map has no a.b.C key.
            if (propertyGroups.get(pgClass) == null) {
                throw new EDBLogicError(
                        MessageFormat
                                .format(resourceBundle
                                                .getString("ModelPlugin_UnregisterPropertyGroupDescriptor"),
                                        className));
            }
        }
    }

    /**
     * Сообщить подписчикам, что модель изменилась
     */
    private void fireModelChanged() {
        // Each listener is called separately. A failing listener is logged at info level and the
        // rest are still notified. RestoreRunnable calls this from the executor thread, so
        // listeners run outside the Swing event thread.
        for (IModelChangedListener lst : modelChangeListeners) {
            try {
                lst.modelChanged();
            } catch (Throwable ex) {
                log.info("{} {}", resourceBundle.getString("ModelPlugin_FireModelChangedError"), LoggingUtils.dumpThrowable(ex));
            }
        }
    }

    /**
     * Сообщить всем подписчикам, что модель перешла в состояние connected или
     * disconnected
     */
    private void fireConnectionStateChanged() {
        // Each listener gets isConnected() as it is at the moment of its own call. HashSet
        // iteration order is unspecified, and a failing listener is logged at warn level without
        // stopping the others.
        for (IConnectionStateListener lst : connectionListeners) {
            try {
                log.info("onConnectionState " + lst.getClass().getSimpleName());
                lst.onConnectionState(this.isConnected());
            } catch (Throwable ex) {
                log.warn("{} {}", resourceBundle.getString("ModelPlugin_FireConnectionStateChangedError"), LoggingUtils.dumpThrowable(ex));
            }
        }
    }

    /**
     * Восстановление записи с версией БД в таблице variables
     */
    private void restoreDBVersionField() {
        // Called after a failed restore. It inserts the 'db version' row into variables when the
        // select finds no such row, and leaves an existing row untouched.
        try (Session session = getSession()) {
            List list = session.createNativeQuery("SELECT value FROM variables WHERE name='db version'").list();
            if (list == null || list.isEmpty()) {
                // The insert is committed explicitly. On failure it is rolled back and rethrown to
                // the outer catch.
                final Transaction transaction = session.beginTransaction();
                session.doWork(connection -> connection.setAutoCommit(false));
                try {
                    session.createNativeQuery("INSERT INTO variables (name, value) VALUES ('db version', '9')").executeUpdate();
                    transaction.commit();
                } catch (Throwable ex) {
                    transaction.rollback();
                    throw ex;
                }
            }
        } catch (Throwable ex) {
            // Every failure here is only logged, so the caller still goes on to show its error
            // dialog.
            log.info("Ошибка во время восстановления версии БД {}", LoggingUtils.dumpThrowable(ex));
        }
    }

    /**
     * Each activation opens a new non-modal statistics dialog over the main form.
     */
    private class HibernateStatAction extends BasicAction {
        private static final long serialVersionUID = 8702324050985348083L;

        public HibernateStatAction() {
            setActionName(resourceBundle.getString("ModelPlugin_MenuItem_HibernateStatistic"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            StatDialog dlg = new StatDialog(context.getMainForm(), false);
            dlg.setVisible(true);
        }

    }

    /**
     * Opens the backup options dialog with this plugin as its connector. It does nothing while
     * disconnected, even if the action is still enabled.
     */
    private class MakeBackupAction extends BasicAction {
        private static final long serialVersionUID = -7957023840935711523L;

        public MakeBackupAction() {
            setActionName(resourceBundle.getString("ModelPlugin_MenuItem_MakeReserveCopy"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (ModelPlugin.this.sessionFactory != null) {
                BackupOptionsDialog backupOptionsDialog = new BackupOptionsDialog(context.getMainForm(), ModelPlugin.this);
                backupOptionsDialog.showForm();
            }
        }

    }

    /**
     * Picks a backup file, runs the restore in the background with a progress form, and then
     * reports the outcome in a non-modal dialog.
     */
    private class MakeRestoreAction extends BasicAction {
        private static final long serialVersionUID = 6129868876206626093L;

        public MakeRestoreAction() {
            setActionName(resourceBundle.getString("ModelPlugin_MenuItem_RestoreFromReserveCopy"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (ModelPlugin.this.sessionFactory != null) {
                // dbIsEmpty is true only if the COClass query succeeds and returns no rows. A
                // failed query is logged and counts as non-empty.
                boolean dbIsEmpty = false;
                try (Session session = getSession()) {
                    List list = session.createQuery("from COClass").list();
                    dbIsEmpty = list.isEmpty();
                } catch (Throwable ex) {
                    log.warn(LoggingUtils.dumpThrowable(ex));
                }
                RestoreOptionsDialog restoreDialog = new RestoreOptionsDialog(context.getMainForm(), dbIsEmpty);
                // A null result means no file was chosen, and nothing more happens.
                File backupFile = restoreDialog.showForm();
                if (backupFile != null) {
                    RestoreRunnable task = new RestoreRunnable(ModelPlugin.this, backupFile);
                    // A new single-thread executor is created for each restore; its thread ends
                    // once the task is done.
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    // Each restore gets its own single-thread executor. shutdown lets the already
                    // submitted task finish and then ends the thread.
                    Future<Void> future = executor.submit(task);
                    executor.shutdown();
                    // The progress form receives the task for status text, a start time and the
                    // future.
                    ProgressForm progressForm = new ProgressForm(context.getMainForm(), task, new Date(), future);
                    progressForm.showForm();
                    try {
                        // get blocks the calling thread until the restore ends. The success dialog
                        // appears only when the task returns normally.
                        future.get();
                        NonModalMessageDialog.showForm(context.getMainForm(), MessageDialogOptions.INFO_MESSAGE, resourceBundle.getString("BackupMaker_DBRestore"),
                                null, resourceBundle.getString("BackupMaker_RestoredSuccessfully"));
                    } catch (InterruptedException interrupted) {
                        // After an interrupt the flag is set again and no dialog is shown.
                        Thread.currentThread().interrupt();
                    } catch (Throwable failure) {
                        // A failed restore, reported through the future, is logged. The version
                        // row is then repaired before the error dialog shows the full dump.
                        log.warn("{}\n{}", resourceBundle.getString("BackupMaker_DBRestoreError"), LoggingUtils.dumpThrowable(failure));
                        restoreDBVersionField();
                        NonModalMessageDialog.showForm(context.getMainForm(), MessageDialogOptions.ERROR_MESSAGE, resourceBundle.getString("BackupMaker_DBRestore"),
                                LoggingUtils.dumpThrowable(failure), resourceBundle.getString("BackupMaker_DBRestoreError"));
                    }
                }
            }
        }
    }

    /**
     * Диалог, отображающий статистику Hibernate
     */
    private class StatDialog extends CF2Dialog {
        private static final long serialVersionUID = 3085201185184028298L;

        /**
         * Both constructors build the same content and differ only in whether the owner is a frame
         * or a dialog.
         */
        public StatDialog(JFrame frame, boolean modal) {
            super(frame, modal);
            initDlg();
        }

        public StatDialog(JDialog dialog, boolean modal) {
            super(dialog, modal);
            initDlg();
        }

        /**
         * Builds a 450x470 centred dialog with a read-only text area. The text is computed once,
         * so the dialog does not refresh while it stays open.
         */
        private void initDlg() {
            setDialogAtCenter(450, 470);
            JPanel pane = new JPanel(new BorderLayout());
            setContentPane(pane);
            BasicTextArea bta = new BasicTextArea();
            bta.setEditable(false);
            JScrollPane sc = new JScrollPane(bta);
            pane.add("Center", sc);
            setTitle(resourceBundle.getString("HibernateStatistic_Title"));
            if (isConnected()) {
                bta.setText(decodeStatistics(sessionFactory.getStatistics()));
                // logSummary also writes the same statistics to Hibernate's log.
                sessionFactory.getStatistics().logSummary();
            } else {
                // Without a connection, a localised notice is shown in place of the statistics.
                bta.setText(resourceBundle
                        .getString("ModelPlugin_NoDBConnection"));
            }
        }

        /**
         * Every line fills one localised pattern with a single counter. Dash lines separate the
         * groups: collections, connections, entities, query cache, second-level cache and
         * sessions.
         */
        private String decodeStatistics(Statistics stat) {
            StringBuffer sb = new StringBuffer();
            sb.append(
                    MessageFormat.format(resourceBundle
                                    .getString("HibernateStatistic_StartTime"),
                            new Date(stat.getStartTime()).toString()))
                    .append(System.lineSeparator());
            sb.append(MessageFormat.format(resourceBundle
                            .getString("HibernateStatistic_QueryExecutionMaxTime"),
                    stat.getQueryExecutionMaxTime()))
                    .append(System.lineSeparator());
            sb.append("---------------------------------\n");
            sb.append(
                    MessageFormat.format(resourceBundle
                                    .getString("HibernateStatistic_CollectionFetchCount"),
                            stat.getCollectionFetchCount()))
                    .append(System.lineSeparator());
            sb.append(
                    MessageFormat.format(resourceBundle
                                    .getString("HibernateStatistic_CollectionLoadCount"),
                            stat.getCollectionLoadCount()))
                    .append(System.lineSeparator());
            sb.append(MessageFormat.format(resourceBundle
                            .getString("HibernateStatistic_CollectionRecreateCount"),
                    stat.getCollectionRecreateCount()))
                    .append(System.lineSeparator());
            sb.append(MessageFormat.format(resourceBundle
                            .getString("HibernateStatistic_CollectionRemoveCount"),
                    stat.getCollectionRemoveCount()))
                    .append(System.lineSeparator());
            sb.append(MessageFormat.format(resourceBundle
                            .getString("HibernateStatistic_CollectionUpdateCount"),
                    stat.getCollectionUpdateCount()))
                    .append(System.lineSeparator());
            sb.append("---------------------------------")
                    .append(System.lineSeparator());
            sb.append(
                    MessageFormat.format(resourceBundle
                                    .getString("HibernateStatistic_ConnectCount"),
                            stat.getConnectCount()))
                    .append(System.lineSeparator());
            sb.append("---------------------------------")
                    .append(System.lineSeparator());
            sb.append(
                    MessageFormat.format(resourceBundle
                                    .getString("HibernateStatistic_EntityDeleteCount"),
                            stat.getEntityDeleteCount()))
                    .append(System.lineSeparator());
            sb.append(
                    MessageFormat.format(resourceBundle
                                    .getString("HibernateStatistic_EntityFetchCount"),
                            stat.getEntityFetchCount()))
                    .append(System.lineSeparator());
            sb.append(
                    MessageFormat.format(resourceBundle
                                    .getString("HibernateStatistic_EntityInsertCount"),
                            stat.getEntityInsertCount())).append("\n");
            sb.append(
                    MessageFormat.format(resourceBundle
                                    .getString("HibernateStatistic_EntityLoadCount"),
                            stat.getEntityLoadCount()))
                    .append(System.lineSeparator());
            sb.append(
                    MessageFormat.format(resourceBundle
                                    .getString("HibernateStatistic_EntityUpdateCount"),
                            stat.getEntityUpdateCount())).append("\n");
            sb.append(
                    MessageFormat.format(resourceBundle
                                    .getString("HibernateStatistic_FlushCount"),
                            stat.getFlushCount()))
                    .append(System.lineSeparator());
            sb.append("---------------------------------")
                    .append(System.lineSeparator());
            sb.append(MessageFormat.format(resourceBundle
                            .getString("HibernateStatistic_QueryCacheHitCount"),
                    stat.getQueryCacheHitCount()))
                    .append(System.lineSeparator());
            sb.append(MessageFormat
                    .format(resourceBundle
                                    .getString("HibernateStatistic_QueryCacheMissCount"),
                            stat.getQueryCacheMissCount()))
                    .append(System.lineSeparator());
            sb.append(MessageFormat.format(resourceBundle
                            .getString("HibernateStatistic_QueryCachePutCount"),
                    stat.getQueryCachePutCount()))
                    .append(System.lineSeparator());
            sb.append(MessageFormat.format(resourceBundle
                            .getString("HibernateStatistic_QueryExecutionCount"),
                    stat.getQueryExecutionCount()))
                    .append(System.lineSeparator());
            sb.append("---------------------------------")
                    .append(System.lineSeparator());
            sb.append(
                    MessageFormat.format(resourceBundle
                                    .getString("HibernateStatistic_SecondLevelCacheHitCount"),
                            stat.getSecondLevelCacheHitCount()))
                    .append(System.lineSeparator());
            sb.append(
                    MessageFormat.format(resourceBundle
                                    .getString("HibernateStatistic_SecondLevelCacheMissCount"),
                            stat.getSecondLevelCacheMissCount()))
                    .append(System.lineSeparator());
            sb.append(
                    MessageFormat.format(resourceBundle
                                    .getString("HibernateStatistic_SecondLevelCachePutCount"),
                            stat.getSecondLevelCachePutCount()))
                    .append(System.lineSeparator());
            sb.append("---------------------------------")
                    .append(System.lineSeparator());
            sb.append(
                    MessageFormat.format(resourceBundle
                                    .getString("HibernateStatistic_SessionOpenCount"),
                            stat.getSessionOpenCount()))
                    .append(System.lineSeparator());
            sb.append(
                    MessageFormat.format(resourceBundle
                                    .getString("HibernateStatistic_SessionCloseCount"),
                            stat.getSessionCloseCount()))
                    .append(System.lineSeparator());
            sb.append("---------------------------------")
                    .append(System.lineSeparator());
            return sb.toString();
        }

    }

    /**
     * Adapts a restore to ILaunchable so that ProgressForm can display it. It reports no
     * measurable progress and cannot be cancelled, so only the status text changes.
     */
    private class RestoreRunnable implements ILaunchable<Void> {
        private final Logger log;
        private IDBObjects dbConnector;
        private File backupFile;
        private BackupMaker backupMaker;

        public RestoreRunnable(IDBObjects dbConnector, File backupFile) {
            // Uses its own logger, named after this inner class.
            log = LoggerFactory.getLogger(getClass().getName());
            this.dbConnector = dbConnector;
            this.backupFile = backupFile;
        }

        @Override
        public Void call() throws Exception {
            // While disconnected the call returns null straight away, so the future completes
            // normally.
            if (dbConnector.isConnected()) {
                Session session = dbConnector.getSession();
                // BackupMaker gets a new session, the backup file's absolute path and the current
                // database wrapper.
                this.backupMaker = new BackupMaker(session, backupFile.getAbsolutePath(), dbConnector.getSpecificDB());
                try {
                    backupMaker.restore();
                } catch (Throwable ex) {
                    // Any failure is logged and wrapped in Exception. future.get then throws it as
                    // an ExecutionException, which actionPerformed handles.
                    log.error(LoggingUtils.dumpThrowable(ex));
                    throw new Exception(ex);
                } finally {
                    // The finally block runs on success and on failure, so model listeners are
                    // notified even when the restore did not finish.
                    backupMaker.close();
                    fireModelChanged();
                }
            }
            return null;
        }

        @Override
        public String getProcessName() {
            return resourceBundle.getString("BackupMaker_DBRestore");
        }

        @Override
        public long getTotalObjectsCount() {
            // A total of -1 together with a progress of 0 leaves the progress form without a known
            // amount of work.
            return -1;
        }

        @Override
        public long getProgress() {
            return 0;
        }

        @Override
        public boolean canCancel() {
            // Cancelling is not offered, so cancel below does nothing.
            return false;
        }

        @Override
        public void cancel() {
        }

        @Override
        public String getStatus() {
            // Returns null until call creates the BackupMaker, and after that returns its current
            // process status.
            return backupMaker == null ? null : backupMaker.getProcessStatus();
        }

    }
}
