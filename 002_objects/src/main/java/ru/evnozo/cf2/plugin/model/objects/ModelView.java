/*
 * Answers read queries over a device model held in a Hibernate session. It finds which objects and
 * parameters are linked, which property groups an object or parameter keeps once hidden ones are
 * removed, and what value a property really has after per-object overrides. Many public queries
 * first call checkCache, which on its first run bulk-loads the override, hidden-group,
 * hidden-parameter, link and parameter-group tables into maps keyed by object, class or
 * object-parameter ids, each only when its flag is on and disableCache is off. When a table is not
 * bulk-loaded, a lookup that misses falls back to a per-object or per-parameter query and writes
 * the rows into the same map. clearCache marks the tables stale so the next checkCache reloads
 * them, while the property maps filled by checkCacheProperties are kept.
 */
package ru.evnozo.cf2.plugin.model.objects;

import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.query.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.g4.utils.log.LoggingUtils;
import ru.g4.utils.resources.IResourceBundleWrapper;
import ru.evnozo.cf2.ResourcesStorage;
import ru.evnozo.cf2.plugin.model.objects.link.LinkDescriptor;
import ru.evnozo.cf2.plugin.model.objects.link.O2OLink;
import ru.evnozo.cf2.plugin.model.objects.link.O2PLink;
import ru.evnozo.cf2.plugin.model.objects.link.O2PLinkDescriptor;
import ru.evnozo.cf2.plugin.model.objects.link.P2PLink;
import ru.evnozo.cf2.plugin.model.objects.link.P2PLinkDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.CF2BooleanPropertyDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.CF2FloatPropertyDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.CF2IntegerPropertyDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.CF2Property;
import ru.evnozo.cf2.plugin.model.objects.prop.CF2PropertyDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.CF2StringPropertyDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.ClassParameterPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.ClassPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.HiddenPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.ObjectParameterPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.ObjectPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.ParameterPropertyGroupDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.PropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.PropertyOverride;

/**
 * Представления на базе модели устройств
 */
public class ModelView {
    protected Logger log = LoggerFactory.getLogger(this.getClass().getName());
    /**
     * Supplies the localized message patterns that MessageFormat fills in for the errors and
     * warnings thrown or logged below.
     */
    private IResourceBundleWrapper resourceBundle = ResourcesStorage.getBundle(this.getClass());
    /**
     * The single Hibernate session that every HQL query and every doWork call here runs on; it is
     * set once in the constructor and never replaced.
     */
    protected Session session;
    /**
     * Receives the paired start and stop marks made through markMethodStart and markMethodStop;
     * getStat reads its report back.
     */
    private MethodsWorkTimeStatistic statistic = new MethodsWorkTimeStatistic();


    /**
     * Becomes true only at the end of checkCache, so if any loader throws it stays false and the
     * next call repeats every load; clearCache sets it back to false to force a reload.
     */
    private boolean cached = false;
    /**
     * Id of the object whose per-parameter group lists are currently held in
     * parameterPropertyGroups; it starts at 0, and clearParameterPropertyGroups sets it to -1 so
     * the next object is treated as new.
     */
    private Long lastProcessedObjectId = 0L;
    /**
     * Parameter id to the visible group list of that parameter, valid only for the object in
     * lastProcessedObjectId; it stays null until the first allPropertyGroups(object, parameter)
     * call.
     */
    protected Map<Long, List<PropertyGroup>> parameterPropertyGroups;
    /**
     * Object id, then bound parameter id, to the object-specific parameter groups; an object entry
     * holding an empty map means that object was loaded and has none, so it is not queried again.
     */
    private Map<Long, Map<Long, Set<ObjectParameterPropertyGroup>>> objectParameterPropertyGroups = new HashMap<>();
    /**
     * Object id, then CF2Property id, to the override row; a present object entry, even an empty
     * one, tells getActualPropertyValue not to query that object again.
     */
    protected Map<Long, Map<Long, PropertyOverride>> objectPropertyOverride;
    /**
     * Object id to the ids of the properties that have an override, loaded without building
     * override entities; it lets getActualPropertyValue skip a per-object override query when the
     * property is not listed.
     */
    protected Map<Long, Set<Long>> objectPropertyOverridesLight;
    /**
     * Class id, then class-parameter group id, then property id, to the property; each class entry
     * is written once by checkCacheProperties and survives clearCache.
     */
    protected Map<Long, Map<Long, Map<Integer, CF2Property>>> classParameterGroupsProperties = new HashMap<>();
    /**
     * Object id, then object-parameter group id, then property id, to the property; filled once
     * per object by checkCacheProperties and not touched by clearCache.
     */
    protected Map<Long, Map<Long, Map<Integer, CF2Property>>> objectParameterGroupsProperties = new HashMap<>();

    /**
     * Таблица скрытых групп свойств. Сначала ключ - идентификатор объекта, потом - список скрытых групп свойств
     */
    private Map<Long, Set<HiddenPropertyGroup>> hiddenPropertyGroups = new HashMap<>();
    /**
     * Class id to the hidden groups attached to that class; kept apart from the per-object table
     * so both can be merged per object in getHiddenPropertyGroupsForObject.
     */
    private Map<Long, Set<HiddenPropertyGroup>> classHiddenPropertyGroups = new HashMap<>();
    /**
     * Object id to the parameter ids hidden for that object, read straight from the
     * hidden_parameters table by loadHiddenParameters.
     */
    private Map<Long, Set<Long>> objectHiddenParameters;
    /**
     * Class id to the parameter ids hidden for every object of that class; always created, cleared
     * and reloaded together with objectHiddenParameters.
     */
    private Map<Long, Set<Long>> classHiddenParameters;
    /**
     * Source pair of object id and parameter id to the parameter-to-parameter links that leave it.
     */
    private Map<IdPair, Set<P2PLink>> p2pFromLinkMap = new HashMap<>();
    /**
     * Target pair of object id and parameter id to the parameter-to-parameter links that arrive at
     * it; the same link object can sit in both this map and p2pFromLinkMap.
     */
    private Map<IdPair, Set<P2PLink>> p2pToLinkMap = new HashMap<>();

    /**
     * Target pair of object id and parameter id to the object-to-parameter links arriving there;
     * links with no target object are never put here.
     */
    private Map<IdPair, Set<O2PLink>> o2pLinksMap = new HashMap<>();

    //Флаги включения/отключения кеширования
    private boolean cacheHiddenParameters = true;
    private boolean cacheObjectParameterPropertyGroups = true;
    private boolean cacheObjectPropertyOverrides = true;
    private boolean cacheObjectPropertyOverridesLight = true;
    private boolean cacheHiddenPropertyGroups = true;
    private boolean cacheP2PLinks = true;
    private boolean cacheO2PLinks = true;
    private boolean cacheO2PLinksForObject = true;
    private boolean cacheObjectParameterProperties = true;
    /**
     * getLinkedObjectsToParameter reloads o2pLinksForObjectCache unless this value equals the
     * target object's id; null makes that test reload.
     */
    private Long cachedO2PLinksForObject = null;
    /**
     * Parameter id to the object-to-parameter links into one target object, as grouped by
     * loadO2PLinks(CObject); used only when the full O2P table is not cached.
     */
    private Map<Long, Set<O2PLink>> o2pLinksForObjectCache = null;

    /**
     * Object id to a display name stored by addObjNameToCache; it is created lazily and emptied by
     * clearCache.
     */
    private Map<Long,String> objNamesCache = null;

    /**
     * Object id to the CF2Property rows gathered during the bulk load of object parameter groups;
     * checkCacheProperties reads it instead of querying when queryCF2properties is false.
     */
    private Map<Long, List<CF2Property>> cf2properties = new HashMap<>();

    //Полное отключение кеша
    private boolean disableCache = Boolean.parseBoolean(System.getProperty("ru.evnozo.cf2.plugin.modelview.disable_cache", "false"));
    /**
     * Read once per instance from a system property that defaults to true; true makes
     * checkCacheProperties query each object's properties, false makes it use the lists collected
     * in cf2properties.
     */
    private boolean queryCF2properties = Boolean.parseBoolean(System.getProperty("ru.evnozo.cf2.plugin.modelview.query_cf2properties", "true"));

    /**
     * The assert is checked only when the JVM runs with assertions enabled; otherwise a null
     * session fails later, at the first query.
     */
    public ModelView(Session session) {
        assert session != null;
        this.session = session;
    }

    public Session getSession() {
        return session;
    }

    /**
     * Affects the fallback checks made on each lookup but does not reset cached, so tables that
     * are already loaded stay in memory and are still consulted first; set before the first
     * checkCache, a true value leaves every table empty.
     */
    public void setDisableCache(boolean disableCache) {
        log.info("setDisableCache " + disableCache);
        this.disableCache = disableCache;
    }

    /**
     * Resets cached so the next checkCache reruns its loaders, and makes sure each map exists so
     * lookups that run before that still find a map. objectPropertyOverridesLight,
     * parameterPropertyGroups, both property maps, cf2properties and o2pLinksForObjectCache are
     * left as they are.
     */
    public void clearCache() {
        cached = false;
        if (objectParameterPropertyGroups == null)
            objectParameterPropertyGroups = new HashMap<>();
        else
            objectParameterPropertyGroups.clear();
        if (objectPropertyOverride == null)
            objectPropertyOverride = new HashMap<>();
        else
            objectPropertyOverride.clear();
        if (hiddenPropertyGroups == null)
            hiddenPropertyGroups = new HashMap<>();
        else
            hiddenPropertyGroups.clear();
        if (classHiddenPropertyGroups == null)
            classHiddenPropertyGroups = new HashMap<>();
        else
            classHiddenPropertyGroups.clear();
        if (p2pFromLinkMap == null)
            p2pFromLinkMap = new HashMap<>();
        else
            p2pFromLinkMap.clear();
        if (p2pToLinkMap == null)
            p2pToLinkMap = new HashMap<>();
        else
            p2pToLinkMap.clear();
        // Only objectHiddenParameters is null-checked because loadHiddenParameters and checkCache
        // always assign both hidden-parameter maps at the same time.
        if(objectHiddenParameters == null){
            objectHiddenParameters = new HashMap<>();
            classHiddenParameters = new HashMap<>();
        } else {
            objectHiddenParameters.clear();
            classHiddenParameters.clear();
        }
        if (o2pLinksMap == null)
            o2pLinksMap = new HashMap<>();
        else
            o2pLinksMap.clear();
        if (objNamesCache == null){
            objNamesCache = new HashMap<>();
        } else {
            objNamesCache.clear();
        }

    }

    /**
     * Replaces both hidden-group maps with new ones and fills them from a single scroll over every
     * HiddenPropertyGroup row. The timing stop and end log sit in finally so they run even when
     * the query fails.
     */
    protected void loadHiddenPropertyGroups() {
        markMethodStart("loadHiddenPropertyGroups");
        log.info("loadHiddenPropertyGroups");
        try {
            hiddenPropertyGroups = new HashMap<>();
            classHiddenPropertyGroups = new HashMap<>();
            Query query = session.createQuery("FROM HiddenPropertyGroup");
            // The try-with-resources closes the scroll cursor even when a cast or a getter throws
            // partway through the rows.
            try (ScrollableResults sr = query.scroll()) {
                while (sr.next()) {
                    HiddenPropertyGroup cur = (HiddenPropertyGroup)sr.get(0);
                    // A row that has both an object and a type is filed under the object id here
                    // and under the class id below, so it counts at both levels.
                    if (cur.getObject() != null) {//attached to object
                        Set<HiddenPropertyGroup> objectGroups = hiddenPropertyGroups.get(cur.getObject().getId());
                        if (objectGroups == null) {
                            objectGroups = new HashSet<>();
                            hiddenPropertyGroups.put(cur.getObject().getId(), objectGroups);
                        }
                        objectGroups.add(cur);
                    }

                    if (cur.getType() != null){//attached to class
                        Set<HiddenPropertyGroup> typeGroups = classHiddenPropertyGroups.get(cur.getType().getId());
                        if (typeGroups == null) {
                            typeGroups = new HashSet<>();
                            classHiddenPropertyGroups.put(cur.getType().getId(), typeGroups);
                        }
                        typeGroups.add(cur);
                    }
                }
            }
        } finally {
            markMethodStop("loadHiddenPropertyGroups");
            log.info("loadHiddenPropertyGroups end");
        }
    }

    /**
     * Loads the hidden groups of one object and of its element class and adds them into the cached
     * sets. Those sets are created even when no rows come back, so later lookups see the object
     * and class as already loaded. The return value is a new union, so a caller changing it does
     * not touch the cache. Example: object rows {A} and class rows {B} leave the object entry as
     * {A} and the class entry as {B}, and return {A, B}.
     */
    protected Set<HiddenPropertyGroup> loadHiddenPropertyGroups(CObject object) {
        markMethodStart("loadHiddenPropertyGroups");
        log.info("loadHiddenPropertyGroups для " + object.getName());
        try {
            Query objectQuery = session.createQuery("FROM HiddenPropertyGroup hpg where hpg.object.id=:objId")
                    .setParameter("objId", object.getId());
            // The object's set is put into the map before the query runs, so an object with no
            // hidden groups still gets an empty entry.
            Set<HiddenPropertyGroup> objectGroups = hiddenPropertyGroups.get(object.getId());
            if (objectGroups == null) {
                objectGroups = new HashSet<>();
                hiddenPropertyGroups.put(object.getId(), objectGroups);
            }
            try (ScrollableResults sr = objectQuery.scroll()) {
                while (sr.next()) {
                    HiddenPropertyGroup cur = (HiddenPropertyGroup) sr.get(0);
                    objectGroups.add(cur);
                }
            }

            // Class-level rows are looked up by the id of the object's element class only, not by
            // the ids of its parent classes.
            Query classQuery = session.createQuery("FROM HiddenPropertyGroup hpg where hpg.type.id=:typeId")
                    .setParameter("typeId", object.getHierarchyElement().getElementClass().getId());
            Set<HiddenPropertyGroup> classGroups = classHiddenPropertyGroups.get(object.getHierarchyElement().getElementClass().getId());
            if (classGroups == null) {
                classGroups = new HashSet<>();
                classHiddenPropertyGroups.put(object.getHierarchyElement().getElementClass().getId(), classGroups);
            }
            try (ScrollableResults sr = classQuery.scroll()) {
                while (sr.next()) {
                    HiddenPropertyGroup cur = (HiddenPropertyGroup) sr.get(0);
                    classGroups.add(cur);
                }
            }
            Set<HiddenPropertyGroup> allHiddenGroups = new HashSet<>();
            allHiddenGroups.addAll(objectGroups);
            allHiddenGroups.addAll(classGroups);
            return allHiddenGroups;
        } finally {
            markMethodStop("loadHiddenPropertyGroups");
            log.info("loadHiddenPropertyGroups для " + object.getName() + " end");
        }
    }

    /**
     * Rebuilds the full override table from scratch. Rows are grouped first by object id, then by
     * CF2Property id; if two rows share an object and property, the one scrolled last replaces the
     * earlier one.
     */
    protected void loadObjectPropertyOverrideTable() {
        markMethodStart("loadObjectPropertyOverrideTable");
        log.info("loadObjectPropertyOverrideTable");
        try {
            objectPropertyOverride = new HashMap<>();
            Query overrideValue = session.createQuery("SELECT po FROM PropertyOverride po");
            try (ScrollableResults sr = overrideValue.scroll()) {
                while (sr.next()) {
                    PropertyOverride cur = (PropertyOverride) sr.get(0);
                    if (!objectPropertyOverride.containsKey(cur.getObject().getId()))
                        objectPropertyOverride.put(cur.getObject().getId(), new HashMap<>());
                    objectPropertyOverride.get(cur.getObject().getId()).put(cur.getProperty().getId(), cur);
                }
            }
        } finally {
            markMethodStop("loadObjectPropertyOverrideTable");
            log.info("loadObjectPropertyOverrideTable end");
        }
    }

    /**
     * Selects only the object id and property id columns, so no PropertyOverride entities are
     * built. Each object ends up with the set of its overridden property ids, and repeated pairs
     * collapse in the set.
     */
    protected void loadObjectPropertyOverridesLightTable() {
        markMethodStart("loadObjectPropertyOverridesLightTable");
        log.info("loadObjectPropertyOverridesLightTable");
        try {
            objectPropertyOverridesLight = new HashMap<>();
            Query overrideValue = session.createQuery("SELECT po.object.id, po.property.id FROM PropertyOverride po");
            try (ScrollableResults sr = overrideValue.scroll()) {
                while (sr.next()) {
                    Long objectId = (Long) sr.get(0);
                    Long propertyId = (Long) sr.get(1);
                    if (!objectPropertyOverridesLight.containsKey(objectId))
                        objectPropertyOverridesLight.put(objectId, new HashSet<>());
                    objectPropertyOverridesLight.get(objectId).add(propertyId);
                }
            }
        } finally {
            markMethodStop("loadObjectPropertyOverridesLightTable");
            log.info("loadObjectPropertyOverridesLightTable end");
        }
    }

    /**
     * Loads the overrides of one object and merges them into that object's cached map, creating
     * the map even when there are no rows, which marks the object as loaded. It returns that live
     * map, so the caller sees exactly what later lookups will see.
     */
    protected Map<Long, PropertyOverride> loadObjectPropertyOverrideTable(CObject object) {
        markMethodStart("loadObjectPropertyOverrideTable");
        log.info("loadObjectPropertyOverrideTable для " + object.getName() + ' ' + object.getId());
        try {
            Query overrideValue = session.createQuery("FROM PropertyOverride po where po.object.id=:objId")
                    .setParameter("objId", object.getId());
            Map<Long, PropertyOverride> map = objectPropertyOverride.get(object.getId());
            if (map == null) {
                map = new HashMap<>();
                objectPropertyOverride.put(object.getId(), map);
            }
			// list() reads the whole result at once instead of scrolling it, which fits a query
			// bounded to a single object.
			List overrides = overrideValue.list();

			log.trace("Выполнен запрос из БД. Размер списка = {}", overrides.size());
			
			for (Object obj : overrides) {
				PropertyOverride cur = (PropertyOverride) obj;
				map.put(cur.getProperty().getId(), cur);
			}
            return map;
        } finally {
            markMethodStop("loadObjectPropertyOverrideTable");
            log.info("loadObjectPropertyOverrideTable для {} {} end", object.getName(),object.getId());
        }
    }

    /**
     * Scrolls every object parameter group and files it under its bound object id and then its
     * bound parameter id. It adds to the existing map without clearing it; checkCache, clearCache
     * and updateObjectParameterPropertyGroupCache reset the map before calling it.
     */
    protected void loadObjectParameterPropertyGroups() {
        markMethodStart("loadObjectParameterPropertyGroups");
        log.info("loadObjectParameterPropertyGroups");
        try {
            Query q = session.createQuery("SELECT oppg FROM ObjectParameterPropertyGroup as oppg");
            try(ScrollableResults sr = q.scroll()) {
                while (sr.next()) {
                    ObjectParameterPropertyGroup grp = (ObjectParameterPropertyGroup) sr.get(0);
                    long objectId = grp.getBoundObject().getId();
                    long parameterId = grp.getBoundParameter().getId();
                    // With queryCF2properties off, each group's properties are appended to its
                    // object's list here, so checkCacheProperties can build that object's property
                    // map without a query; several groups of one object share one list.
                    if (!queryCF2properties) {
                        List<CF2Property> list = cf2properties.get(objectId);
                        if (list == null) {
                            list = new ArrayList<>();
                            cf2properties.put(objectId, list);
                        }
                        list.addAll(grp.getProperties());
                    }
                    Map<Long, Set<ObjectParameterPropertyGroup>> og = objectParameterPropertyGroups.get(objectId);
                    if (og == null) {
                        og = new HashMap<>();
                        objectParameterPropertyGroups.put(objectId, og);
                    }
                    Set<ObjectParameterPropertyGroup> gs = og.get(parameterId);
                    if (gs == null) {
                        gs = new HashSet<>();
                        og.put(parameterId, gs);
                    }
                    gs.add(grp);
                }
            }
        } finally {
            markMethodStop("loadObjectParameterPropertyGroups");
        }
        log.info("loadObjectParameterPropertyGroups  end");
    }

    /**
     * Loads the groups of a single object-parameter pair. Map entries are created only when a row
     * exists, so a pair with no groups leaves nothing behind, and nothing is returned.
     */
    protected void loadObjectParameterPropertyGroups(CObject object, Parameter parameter) {
        markMethodStart("loadObjectParameterPropertyGroups");
        log.info("loadObjectParameterPropertyGroups для " + object.getName() + ' ' + parameter.getName());
        try {
            Query q = session.createQuery("FROM ObjectParameterPropertyGroup as oppg where oppg.boundObject.id=:objId and oppg.boundParameter.id=:parId")
                    .setParameter("objId", object.getId())
                    .setParameter("parId", parameter.getId());
            try (ScrollableResults sr = q.scroll()) {
                while (sr.next()) {
                    ObjectParameterPropertyGroup grp = (ObjectParameterPropertyGroup) sr.get(0);
                    Map<Long, Set<ObjectParameterPropertyGroup>> og = objectParameterPropertyGroups.get(object.getId());
                    if (og == null) {
                        og = new HashMap<>();
                        objectParameterPropertyGroups.put(object.getId(), og);
                    }
                    Set<ObjectParameterPropertyGroup> gs = og.get(parameter.getId());
                    if (gs == null) {
                        gs = new HashSet<>();
                        og.put(parameter.getId(), gs);
                    }
                    gs.add(grp);
                }
            }
        } finally {
            markMethodStop("loadObjectParameterPropertyGroups");
        }
        log.info("loadObjectParameterPropertyGroups для " + object.getName() + ' ' + parameter.getName() + "  end");
    }

    /**
     * Loads every parameter group of one object. The object entry is created before the scroll, so
     * an object without groups still gets an empty map and allPropertyGroups does not query it
     * again; the returned map is that live entry.
     */
    protected Map<Long, Set<ObjectParameterPropertyGroup>> loadObjectParameterPropertyGroups(CObject object) {
        markMethodStart("loadObjectParameterPropertyGroups");
        log.info("loadObjectParameterPropertyGroups для " + object.getName());
        try {
            Query q = session.createQuery("FROM ObjectParameterPropertyGroup as oppg where oppg.boundObject.id=:objId")
                    .setParameter("objId", object.getId());
            Map<Long, Set<ObjectParameterPropertyGroup>> og = objectParameterPropertyGroups.get(object.getId());
            if (og == null) {
                og = new HashMap<>();
                objectParameterPropertyGroups.put(object.getId(), og);
            }
            try (ScrollableResults sr = q.scroll()) {
                while (sr.next()) {
                    ObjectParameterPropertyGroup grp = (ObjectParameterPropertyGroup) sr.get(0);
                    // Rows are grouped by each row's own bound parameter id, because this query is
                    // not restricted to a single parameter.
                    Set<ObjectParameterPropertyGroup> gs = og.get(grp.getBoundParameter().getId());
                    if (gs == null) {
                        gs = new HashSet<>();
                        og.put(grp.getBoundParameter().getId(), gs);
                    }
                    gs.add(grp);
                }
            }
            return og;
        } finally {
            markMethodStop("loadObjectParameterPropertyGroups");
            log.info("loadObjectParameterPropertyGroups для " + object.getName() + "  end");
        }
    }


    /**
     * Replaces both hidden-parameter maps, then fills them through two plain SQL statements run
     * inside doWork: one over object rows and one over class rows. Any exception is logged as a
     * warning and swallowed, which leaves the maps with whatever rows were read; checkCache then
     * still marks the cache as loaded.
     */
    protected void loadHiddenParameters(){
        markMethodStart("loadHiddenParameters");
        log.info("loadHiddenParameters");
        objectHiddenParameters = new HashMap<>();
        classHiddenParameters = new HashMap<>();
        try {
            //Для объектов
            session.doWork(connection -> {
                try (PreparedStatement preparedStatement = connection.prepareStatement("select object_id, parameter_id from hidden_parameters where object_id is not null")) {
                    try (ResultSet resultSet = preparedStatement.executeQuery()) {
                        while (resultSet.next()) {
                            Long objectId = resultSet.getLong(1);
                            Long parameterId = resultSet.getLong(2);
                            // computeIfAbsent creates the set the first time an object id appears;
                            // later rows for the same id add to it, and repeated parameter ids
                            // collapse.
                            objectHiddenParameters.computeIfAbsent(objectId, k -> new HashSet<>()).add(parameterId);
                        }
                    }
                }
            });
            //Для классов
            session.doWork(connection -> {
                try (PreparedStatement preparedStatement = connection.prepareStatement("select class_id, parameter_id from hidden_parameters where class_id is not null")) {
                    try (ResultSet resultSet = preparedStatement.executeQuery()) {
                        while (resultSet.next()) {
                            Long classId = resultSet.getLong(1);
                            Long parameterId = resultSet.getLong(2);
                            classHiddenParameters.computeIfAbsent(classId, k -> new HashSet<>()).add(parameterId);
                        }
                    }
                }
            });
        } catch (Exception ex){
            log.warn("Не удалось выполнить кеширование скрытых параметров\n{}", LoggingUtils.dumpThrowable(ex));
        }finally {
            markMethodStop("loadHiddenParameters");
            log.info("loadHiddenParameters end");
        }
    }

    /**
     * Collects the parameter ids hidden at object level and at the level of the object's element
     * class, using one connection and merging both into one new set. An SQLException is logged and
     * the set is returned with the rows read so far. The timing stop runs in the lambda's finally.
     */
    protected Set<Long> loadHiddenParameters(CObject object){
        markMethodStart("loadHiddenParameters");
        log.info("loadHiddenParameters для " + object.getName());
        Set<Long> hiddenParameters = new HashSet<>();
        session.doWork(connection -> {
            try {
                // The object-level statement runs first and the class-level one second; both feed
                // the same set, so their order does not change the result.
                try (PreparedStatement objectStatement = connection.prepareStatement("select parameter_id from hidden_parameters where object_id=?")) {
                    objectStatement.setLong(1, object.getId());
                    try (ResultSet resultSet = objectStatement.executeQuery()) {
                        parseHiddenParametersResultSet(hiddenParameters, resultSet);
                    }
                }
                try (PreparedStatement classStatement = connection.prepareStatement("select parameter_id from hidden_parameters where class_id=?")) {
                    COClass objectClass = object.getHierarchyElement().getElementClass();
                    classStatement.setLong(1, objectClass.getId());
                    try (ResultSet resultSet = classStatement.executeQuery()) {
                        parseHiddenParametersResultSet(hiddenParameters, resultSet);
                    }
                }
            } catch (SQLException ex){
                log.error("Ошибка чтения скрытых параметров объекта {}\n{}", object.getName(), LoggingUtils.dumpThrowable(ex));
            } finally {
                markMethodStop("loadHiddenParameters");
                log.info("loadHiddenParameters для {} end", object.getName());
            }
        });
        return hiddenParameters;
    }

    /**
     * Adds the first column of each remaining row; because the target is a set, a parameter hidden
     * at both levels appears once.
     */
    private void parseHiddenParametersResultSet(Set<Long> hiddenParameters, ResultSet resultSet) throws SQLException {
        while (resultSet.next()) {
            Long parameterId = resultSet.getLong(1);
            if (parameterId != null){
                hiddenParameters.add(parameterId);
            }
        }
    }

    /**
     * Drops every cached object parameter group and reloads the table only when its flag is on;
     * with the flag off the map stays empty and allPropertyGroups falls back to per-object loads.
     */
    public void updateObjectParameterPropertyGroupCache(){
        objectParameterPropertyGroups.clear();
        if (cacheObjectParameterPropertyGroups)
            loadObjectParameterPropertyGroups();
    }

    /**
     * Empties both directional maps and reloads the full P2P table; this happens whether or not
     * cacheP2PLinks is set.
     */
    public void updateP2PLinksCache(){
        p2pFromLinkMap.clear();
        p2pToLinkMap.clear();
        loadP2PLinks();
    }

    /**
     * Empties the full O2P map and the per-object map, then reloads the full O2P table whether or
     * not cacheO2PLinks is set.
     */
    public void updateO2PLinksCache(){
        if (o2pLinksMap != null)
            o2pLinksMap.clear();
        if (cacheO2PLinksForObject && o2pLinksForObjectCache != null)
            o2pLinksForObjectCache.clear();
        loadO2PLinks();
    }

    /**
     * Removes only the memoized list for one parameter of the current object, so the next
     * allPropertyGroups(object, parameter) call for it rebuilds the list; a null memo means there
     * is nothing to remove.
     */
    public void updateParameterPropertyGroupCache(Long parameterId){
        if (parameterPropertyGroups != null)
            parameterPropertyGroups.remove(parameterId);
    }

    /**
     * Reads every P2P link with one list query and files each link by both ends. Example: a link
     * from object 1 parameter 10 to object 2 parameter 20 lands in p2pFromLinkMap under (1,10) and
     * in p2pToLinkMap under (2,20). An end whose object is null is skipped.
     */
    protected void loadP2PLinks(){
        markMethodStart("loadP2PLinks");
        log.info("loadP2PLinks");
        try {
            List<P2PLink> list = session.createQuery("FROM P2PLink", P2PLink.class)
                    .getResultList();
            // The maps are not cleared here; callers clear or replace them first, otherwise a
            // reload would add into the old sets.
            for (P2PLink link : list) {
                if (link.getFromObject() != null) {
                    long fromObjectId = link.getFromObject().getId();
                    long fromParameterId = link.getFromParameter().getId();
                    IdPair fromIdPair = new IdPair(fromObjectId, fromParameterId);
                    Set<P2PLink> fromLinks = p2pFromLinkMap.get(fromIdPair);
                    if (fromLinks == null) {
                        fromLinks = new HashSet<>();
                        p2pFromLinkMap.put(fromIdPair, fromLinks);
                    }
                    fromLinks.add(link);
                }
                if (link.getToObject() != null) {
                    long toObjectId = link.getToObject().getId();
                    long toParameterId = link.getToParameter().getId();
                    IdPair toIdPair = new IdPair(toObjectId, toParameterId);
                    Set<P2PLink> toLinks = p2pToLinkMap.get(toIdPair);
                    if (toLinks == null) {
                        toLinks = new HashSet<>();
                        p2pToLinkMap.put(toIdPair, toLinks);
                    }
                    toLinks.add(link);
                }
            }
        } finally {
            markMethodStop("loadP2PLinks");
            log.info("loadP2PLinks end");
        }
    }

    /**
     * Queries the links leaving one object-parameter pair and adds those with a source object into
     * the cached set for that pair. The set is created even when nothing matches, so a later
     * getP2PLinks finds an empty set instead of querying again. It returns that live cached set.
     */
    protected Set<P2PLink> loadP2PLinks(CObject fromObject, Parameter fromParameter) {
        markMethodStart("loadP2PLinks");
        try {
            List<P2PLink> list = session
                    .createQuery("FROM P2PLink p2p where p2p.fromObject.id=:objId and p2p.fromParameter.id=:parId", P2PLink.class)
                    .setParameter("objId", fromObject.getId())
                    .setParameter("parId", fromParameter.getId()).getResultList();
            long objectId = fromObject.getId();
            long parameterId = fromParameter.getId();
            IdPair idPair = new IdPair(objectId, parameterId);
            Set<P2PLink> links = p2pFromLinkMap.get(idPair);
            if (links == null) {
                links = new HashSet<>();
                p2pFromLinkMap.put(idPair, links);
            }
            for (P2PLink link : list) {
                if (link.getFromObject() != null)
                    links.add(link);
            }
            return links;
        } finally {
            markMethodStop("loadP2PLinks");
        }
    }

    /**
     * Mirror of loadP2PLinks(CObject, Parameter) for incoming links: it fills and returns the live
     * set in p2pToLinkMap for the target pair, creating the set even when no links exist.
     */
    protected Set<P2PLink> loadP2PToLinks(CObject toObject, Parameter toParameter) {
        markMethodStart("loadP2PToLinks");
        try {
            List<P2PLink> list = session
                    .createQuery("FROM P2PLink p2p where p2p.toObject.id=:objId and p2p.toParameter.id=:parId", P2PLink.class)
                    .setParameter("objId", toObject.getId())
                    .setParameter("parId", toParameter.getId()).getResultList();
            long objectId = toObject.getId();
            long parameterId = toParameter.getId();
            IdPair idPair = new IdPair(objectId, parameterId);
            Set<P2PLink> links = p2pToLinkMap.get(idPair);
            if (links == null) {
                links = new HashSet<>();
                p2pToLinkMap.put(idPair, links);
            }
            for (P2PLink link : list) {
                if (link.getToObject() != null)
                    links.add(link);
            }
            return links;
        } finally {
            markMethodStop("loadP2PToLinks");
        }
    }

    /**
     * Reads the full O2P table and files each link only by its target object-parameter pair; links
     * without a target object are skipped. The map is not cleared first, so callers empty or
     * replace it.
     */
    protected void loadO2PLinks() {
        markMethodStart("loadO2PLinks");
        log.info("loadO2PLinks");
        try {
            List<O2PLink> list = session.createQuery("FROM O2PLink", O2PLink.class).getResultList();
            for (O2PLink link : list) {
                if (link.getToObject() != null) {
                    long toObjectId = link.getToObject().getId();
                    long toParameterId = link.getToParameter().getId();
                    IdPair toIdPair = new IdPair(toObjectId, toParameterId);
                    Set<O2PLink> toLinks = o2pLinksMap.get(toIdPair);
                    if (toLinks == null) {
                        toLinks = new HashSet<>();
                        o2pLinksMap.put(toIdPair, toLinks);
                    }
                    toLinks.add(link);
                }
            }
        } finally {
            markMethodStop("loadO2PLinks");
            log.info("loadO2PLinks end");
        }
    }

    /**
     * Groups the O2P links into one object by target parameter id, with one query. The map is
     * returned and not stored here; getLinkedObjectsToParameter keeps it in
     * o2pLinksForObjectCache.
     */
    protected Map<Long,Set<O2PLink>> loadO2PLinks(CObject toObject) {
        log.info("loadO2PLinksForObject");
        markMethodStart("loadO2PLinksForObject");
        Map<Long,Set<O2PLink>> result = new HashMap<>();
        try {
			List<O2PLink> list = session.createQuery("from O2PLink lnk where lnk.toObject.id=:objId", O2PLink.class)
					.setParameter("objId", toObject.getId())
					.getResultList();
			for (O2PLink link : list) {
				if (link.getToObject() != null) {
					long toParameterId = link.getToParameter().getId();
					Set<O2PLink> toLinks = result.get(toParameterId);
					if (toLinks == null) {
						toLinks = new HashSet<>();
						result.put(toParameterId, toLinks);
					}
					toLinks.add(link);
				}
			}
        } finally {
            markMethodStop("loadO2PLinksForObject");
        }
        return result;
    }

    /**
     * Returns a new set with the O2P links into one object-parameter pair; nothing is cached, so
     * each call queries again.
     */
    protected Set<O2PLink> loadO2PLinks(CObject toObject, Parameter toParameter) {
        markMethodStart("loadO2PLinksForParameter");
        Set<O2PLink> result = new HashSet<>();
        try {
			List<O2PLink> list = session.createQuery("from O2PLink lnk where lnk.toObject.id=:objId and lnk.toParameter.id=:parId", O2PLink.class)
					.setParameter("objId", toObject.getId())
					.setParameter("parId", toParameter.getId())
					.getResultList();
            result.addAll(list);
        } finally {
            markMethodStop("loadO2PLinksForParameter");
        }
        return result;
    }

    /**
     * These flags are read by checkCache and by the fallback checks in the lookups. Changing one
     * after the cache has loaded affects only the fallbacks until clearCache forces a new
     * checkCache.
     */
    public void setCacheObjectParameterPropertyGroups(boolean cacheObjectParameterPropertyGroups) {
        this.cacheObjectParameterPropertyGroups = cacheObjectParameterPropertyGroups;
    }

    public void setCacheObjectPropertyOverrides(boolean cacheObjectPropertyOverrides) {
        this.cacheObjectPropertyOverrides = cacheObjectPropertyOverrides;
    }

    public void setCacheObjectPropertyOverridesLight(boolean cacheObjectPropertyOverridesLight) {
        this.cacheObjectPropertyOverridesLight = cacheObjectPropertyOverridesLight;
    }

    public void setCacheHiddenPropertyGroups(boolean cacheHiddenPropertyGroups) {
        this.cacheHiddenPropertyGroups = cacheHiddenPropertyGroups;
    }

    public void setCacheP2PLinks(boolean cacheP2PLinks) {
        this.cacheP2PLinks = cacheP2PLinks;
    }

    public void setCacheHiddenParameters(boolean cacheHiddenParameters) {
        this.cacheHiddenParameters = cacheHiddenParameters;
    }

    public void setCacheO2PLinks(boolean cacheO2PLinks) {
        this.cacheO2PLinks = cacheO2PLinks;
    }

    /**
     * Chooses, in getLinkedObjectsToParameter, between loading all links of the target object at
     * once and querying links for the single parameter asked for.
     */
    public void setCacheO2PLinksForObject(boolean cacheO2PLinksForObject) {
        this.cacheO2PLinksForObject = cacheO2PLinksForObject;
    }

    /**
     * Switches getPropertiesForGroup and checkCacheProperties between the per-object and per-class
     * property maps and building each group's map straight from the group; checkCache does not
     * read it.
     */
    public void setCacheObjectParameterProperties(boolean cacheObjectParameterProperties) {
        this.cacheObjectParameterProperties = cacheObjectParameterProperties;
    }

    /**
     * On the first call after construction or clearCache, loads each table whose flag is on while
     * disableCache is off. Otherwise it puts an empty map in place, which sends lookups to their
     * per-object fallback. cached is set only after every step, so a loader that throws causes all
     * tables to be reloaded on the next call.
     */
    protected void checkCache() {
        if (!cached) {
            if (cacheObjectParameterPropertyGroups && !disableCache)
                loadObjectParameterPropertyGroups();
            else
                objectParameterPropertyGroups = new HashMap<>();

            if (cacheObjectPropertyOverrides && !disableCache)
                loadObjectPropertyOverrideTable();
            else
                objectPropertyOverride = new HashMap<>();

            if (cacheObjectPropertyOverridesLight && !disableCache)
                loadObjectPropertyOverridesLightTable();
            else
                objectPropertyOverridesLight = new HashMap<>();

            if (cacheHiddenPropertyGroups && !disableCache)
                loadHiddenPropertyGroups();
            else{
                hiddenPropertyGroups = new HashMap<>();
                classHiddenPropertyGroups = new HashMap<>();
            }

            if (cacheP2PLinks && !disableCache)
                loadP2PLinks();
            else {
                p2pFromLinkMap = new HashMap<>();
                p2pToLinkMap = new HashMap<>();
            }
            if (cacheO2PLinks && !disableCache)
                loadO2PLinks();
            else {
                o2pLinksMap = new HashMap<>();
            }
            // Unlike the other loaders, loadHiddenParameters swallows its exceptions, so a failure
            // here does not keep cached from being set.
            if (cacheHiddenParameters && !disableCache){
                loadHiddenParameters();
            }else{
                objectHiddenParameters = new HashMap<>();
                classHiddenParameters = new HashMap<>();
            }

            cached = true;
        }
    }

    /**
     * Clears the per-parameter memo and sets the remembered id to -1, so the next
     * allPropertyGroups(object, parameter) call sees any real object as new, clears the memo and
     * records that object's id.
     */
    public void clearParameterPropertyGroups(){
        if (parameterPropertyGroups != null)
            parameterPropertyGroups.clear();
        lastProcessedObjectId = -1L;
    }

    /**
     * Получение списка корневых объектов
     *
     * @return список корневых объектов
     */
    public List<CObject> getRootObjects() {
        // A single HQL query returns the objects whose parent is null; no cache is consulted.
        markMethodStart("getRootObjects");
        try {
            return session.createQuery("from CObject obj where obj.parent is null", CObject.class).getResultList();
        } finally {
            markMethodStop("getRootObjects");
        }
    }

    /**
     * Функция возвращает все объекты, имеющие связь с данным через указанный класс связи, причем не шаблоны
     *
     * @param fromObject          объект источник
     * @param linkDescriptorClass класс связи
     * @return набор связанных объектов.
     */
    public Set<CObject> allLinkedObjects(CObject fromObject, Class<? extends LinkDescriptor> linkDescriptorClass) {
        // Walks the source object's outgoing O2O links, skips templates, and keeps targets whose
        // descriptor class equals or extends the given class, since isAssignableFrom accepts
        // subclasses. Targets reached by several links collapse in the set.
        markMethodStart("allLinkedObjects");
        try {
            Set<CObject> objectSet = new HashSet<>();
            for (O2OLink link : fromObject.getLinksFrom()) {
                if (!link.isLinkTemplate() && linkDescriptorClass.isAssignableFrom(link.getDescriptorClass()))
                    objectSet.add(link.getToObject());
            }
            return objectSet;
        } finally {
            markMethodStop("allLinkedObjects");
        }
    }

    /**
     * A null target gives an empty set. Each incoming link's descriptor is logged at info level,
     * and so is each match.
     */
    public Set<CObject> allLinkedToObjects(CObject toObject, Class<? extends LinkDescriptor> linkDescriptorClass) {
        log.info("allLinkedToObjects");
        markMethodStart("allLinkedToObjects");
        try {
            Set<CObject> objectSet = new HashSet<>();
            if(toObject!=null) {
                for (O2OLink link : toObject.getLinksTo()) {
                    log.info("link = " + link.getDescriptorClassH());
                    if (!link.isLinkTemplate() && linkDescriptorClass.isAssignableFrom(link.getDescriptorClass())) {
                        objectSet.add(link.getFromObject());
                        log.info("есть");
                    }
                }
            }
            return objectSet;
        } finally {
            markMethodStop("allLinkedToObjects");
        }
    }



    /**
     * Функция возвращает все объекты, имеющие связь с данным через указанный класс связи и объекты,
     * являющиеся их прямыми или рекурсивными потомками, причем не шаблоны
     *
     * @param fromObject          объект источник
     * @param linkDescriptorClass класс связи
     * @return набор связанных объектов.
     */
    public Set<CObject> allLinkedObjectWithChildren(CObject fromObject, Class<? extends LinkDescriptor> linkDescriptorClass) {
        // Each matching, non-template link contributes its target plus every descendant of that
        // target through allObjectChildren. The source object appears only if some link leads back
        // into its own subtree.
        markMethodStart("allLinkedObjectWithChildren");
        try {
            Set<CObject> objectSet = new HashSet<>();
            for (O2OLink link : fromObject.getLinksFrom()) {
                if (!link.isLinkTemplate() && linkDescriptorClass.isAssignableFrom(link.getDescriptorClass())) {
                    CObject curObject = link.getToObject();
                    objectSet.addAll(allObjectChildren(curObject));
                }
            }
            return objectSet;
        } finally {
            markMethodStop("allLinkedObjectWithChildren");
        }
    }

    /**
     * A null class gives null. Objects are matched by comparing the group descriptor class name
     * stored in groupDescriptorClassH with propertyGroupClass.getName(), and the list is ordered
     * by object name, then parent id.
     */
    public List<CObject> allObjectHasPropertyGroup(Class propertyGroupClass) throws Throwable {
        if (propertyGroupClass == null)
            return null;
        Query query = session.createQuery("select distinct obj from CObject obj left join obj.objectPropertyGroups opg left join obj.hierarchyElement.elementClass.classPropertyGroups cpg " +
                "where (opg.groupDescriptorClassH=:className) or  (cpg.groupDescriptorClassH=:className)  and not exists (from HiddenPropertyGroup hpg where hpg.classGroup.id=cpg.id and hpg.object.id=obj.id) order by obj.name, obj.parent.id")
                .setParameter("className", propertyGroupClass.getName());
        return query.list();
    }

    /**
     * Same query as allObjectHasPropertyGroup, over a collection of descriptor class names bound
     * as a parameter list; a null collection gives null.
     */
    public List<CObject> allObjectHasPropertyGroups(Collection<String> propertyGroupClasses) throws Throwable {
        if (propertyGroupClasses == null)
            return null;
        Query query = session.createQuery("select distinct obj from CObject obj left join obj.objectPropertyGroups opg left join obj.hierarchyElement.elementClass.classPropertyGroups cpg " +
                "where (opg.groupDescriptorClassH in (:classNames)) or  (cpg.groupDescriptorClassH in (:classNames)) and not exists (from HiddenPropertyGroup hpg where hpg.classGroup.id=cpg.id and hpg.object.id=obj.id) order by obj.name, obj.parent.id")
                .setParameterList("classNames", propertyGroupClasses);
        return query.list();
    }

    /**
     * Функция возвращает все объекты, обладающие группой свойств указанного класс
     *
     * @param propertyGroupClass класс группы свойств
     * @return набор объектов
     */
    public Set<CObject> allObjectHasPropertyGroupUsingCache(Class propertyGroupClass) {
        // Queries rows of object, object group and class group where either group's descriptor
        // class name matches, then drops rows whose group is hidden for that object. One object
        // can yield several rows, and it is kept if any row survives. Example: an object with a
        // hidden class group G1 and a visible object group G2, both matching, is kept through the
        // G2 row. The result is a HashSet, so the query's ordering is lost.
        markMethodStart("allObjectHasPropertyGroupUsingCache");
        try {
            if (propertyGroupClass == null)
                return null;

            Set<CObject> res = new HashSet<>();
            // checkCache runs before the hidden-group lookups so the hidden maps hold either the
            // bulk-loaded data or empty maps that trigger the per-object fallback.
            checkCache();
            Query query = session.createQuery("select distinct obj, opg, cpg from CObject obj left join obj.objectPropertyGroups opg left join obj.hierarchyElement.elementClass.classPropertyGroups cpg " +
                    "where (opg.groupDescriptorClassH=:className) or  (cpg.groupDescriptorClassH=:className) order by obj.name, obj.parent.id")
                    .setParameter("className", propertyGroupClass.getName());
            List<?> list = query.list();
            for (Object arr : list) {
                Object[] objArr = (Object[]) arr;
                CObject obj = (CObject) objArr[0];
                PropertyGroup opg = (PropertyGroup) objArr[1];
                PropertyGroup cpg = (PropertyGroup) objArr[2];
                Set<HiddenPropertyGroup> hiddenGroups = getHiddenPropertyGroupsForObject(obj);
                if (hiddenGroups != null) {
                    Iterator<HiddenPropertyGroup> hpgIterator = hiddenGroups.iterator();
                    boolean found = false;
                    while (hpgIterator.hasNext() && !found) {
                        HiddenPropertyGroup hpg = hpgIterator.next();
                        // A row counts as hidden when a hidden entry's property group equals
                        // either joined group; a null side of the left join is skipped, and found
                        // ends the scan at the first match.
                        if ((opg != null && hpg.getPropertyGroup().equals(opg)) || (cpg != null && hpg.getPropertyGroup().equals(cpg))) {
                            found = true;
                        }
                    }
                    if (!found) {
                        res.add(obj);
                    }
                } else {
                    res.add(obj);
                }
            }
            return res;
        } finally {
            markMethodStop("allObjectHasPropertyGroupUsingCache");
        }
    }

    /**
     * Функция возвращает все объекты, обладающие группой свойств из списка классов
     *
     * @param propertyGroupClasses список классов групп свойств
     * @return набор объектов
     */
    public Set<CObject> allObjectHasPropertyGroupUsingCache(Collection<String> propertyGroupClasses) {
        // Same filtering as the single-class version over a collection of class names; a null or
        // empty collection gives null before any query runs.
        markMethodStart("allObjectHasPropertyGroupUsingCache");
        try {
            if (propertyGroupClasses == null || propertyGroupClasses.isEmpty())
                return null;

            Set<CObject> res = new HashSet<>();
            checkCache();
            Query query = session.createQuery("select distinct obj, opg, cpg from CObject obj left join obj.objectPropertyGroups opg left join obj.hierarchyElement.elementClass.classPropertyGroups cpg " +
                    "where (opg.groupDescriptorClassH in (:classNames)) or  (cpg.groupDescriptorClassH in (:classNames)) order by obj.name, obj.parent.id")
                    .setParameterList("classNames", propertyGroupClasses);
            List<?> list = query.list();
            for (Object arr : list) {
                Object[] objArr = (Object[]) arr;
                CObject obj = (CObject) objArr[0];
                PropertyGroup opg = (PropertyGroup) objArr[1];
                PropertyGroup cpg = (PropertyGroup) objArr[2];
                Set<HiddenPropertyGroup> hiddenGroups = getHiddenPropertyGroupsForObject(obj);
                if (hiddenGroups != null) {
                    Iterator<HiddenPropertyGroup> hpgIterator = hiddenGroups.iterator();
                    boolean found = false;
                    while (hpgIterator.hasNext() && !found) {
                        HiddenPropertyGroup hpg = hpgIterator.next();
                        if ((opg != null && hpg.getPropertyGroup().equals(opg)) || (cpg != null && hpg.getPropertyGroup().equals(cpg))) {
                            found = true;
                        }
                    }
                    if (!found) {
                        res.add(obj);
                    }
                } else {
                    res.add(obj);
                }
            }
            return res;
        } finally {
            markMethodStop("allObjectHasPropertyGroupUsingCache");
        }
    }
    /**
     * Функция возвращает все параметры объектов, имеющие связь с данным через указанный класс связи, причем не шаблоны
     * и не скрытые
     *
     * @param fromObject          объект источник
     * @param linkDescriptorClass класс связи
     * @return набор пар объект-параметр.
     */
    public Set<ObjectParameterPair> allLinkedParameters(CObject fromObject, Class<? extends LinkDescriptor> linkDescriptorClass) {
        // Walks the source object's outgoing object-to-parameter links, skipping templates and
        // links whose descriptor class does not match. It also skips target parameters hidden for
        // the target object. getHiddenParameters is called per link and queries the database when
        // hidden parameters are not cached.
        markMethodStart("allLinkedParameters");
        try {
            Set<ObjectParameterPair> result = new HashSet<>();
            Set<O2PLink> o2PLinks = fromObject.getLinksToParameters();
            for (O2PLink link : o2PLinks) {
                if (!link.isLinkTemplate() && linkDescriptorClass.isAssignableFrom(link.getDescriptorClass())) {
                    Set<Long> hiddenParameters = getHiddenParameters(link.getToObject());
                    if (!hiddenParameters.contains(link.getToParameter().getId()))
                        result.add(new ObjectParameterPair(link.getToObject(), link.getToParameter()));
                }
            }
            return result;
        } finally {
            markMethodStop("allLinkedParameters");
        }
    }

    /**
     * Finds the objects that link into one object-parameter pair. The links come from the cached
     * O2P map, and a fallback load happens only when the entry is missing and that table is not
     * cached. With caching on and no entry, the result is empty. Only links with a source object
     * and a descriptor class assignable to linkClass count.
     */
    public Set<CObject> getLinkedObjectsToParameter(CObject toObject, Parameter toParameter, Class<? extends O2PLinkDescriptor> linkClass) {
        log.info("getLinkedObjectsToParameter");
        markMethodStart("getLinkedObjectsToParameter");
        try {
            checkCache();
			Set<O2PLink> set = o2pLinksMap.get(new IdPair(toObject.getId(), toParameter.getId()));

			if (set == null && (disableCache || !cacheO2PLinks)) {

				log.trace("set == null");

				if (cacheO2PLinksForObject) {

					// The per-object map is reloaded unless the remembered id equals the target
					// object's id; a parameter with no links yields a null set and so an empty
					// result.
					if (cachedO2PLinksForObject == null || !cachedO2PLinksForObject.equals(toObject.getId()))
						o2pLinksForObjectCache = loadO2PLinks(toObject);
					set = o2pLinksForObjectCache.get(toParameter.getId());
				} else {
					set = loadO2PLinks(toObject, toParameter);
					log.trace("LoadO2PLinks = {}", set.size());
				}
			}

            Set<CObject> linkedObjects = new HashSet<>();
            if (set != null) {
                for (O2PLink link : set) {
                    if (link.getFromObject() != null && linkClass.isAssignableFrom(link.getDescriptorClass())){
                        log.trace("связь подходит по классу");
                        linkedObjects.add(link.getFromObject());
                    }
                }
            }
            return linkedObjects;
        } finally {
            markMethodStop("getLinkedObjectsToParameter");
        }
    }

    /**
     * Функция возвращает все параметры объектов, имеющие связь с данным через указанный класс связи, причем не шаблоны
     *
     * @param fromObject          объект источник
     * @param fromParameter       параметр источник
     * @param linkDescriptorClass класс связи
     * @return набор пар объект-параметр.
     */
    public Set<ObjectParameterPair> allLinkedParameters(CObject fromObject, Parameter fromParameter, Class<? extends P2PLinkDescriptor> linkDescriptorClass) {
        markMethodStart("allLinkedParameters");
        try {
            Set<ObjectParameterPair> result = new HashSet<>();
            // getP2PLinks can return null when the table is cached and the pair has no links,
            // hence the null check below.
            Set<P2PLink> p2PLinks = getP2PLinks(fromObject, fromParameter);
            if (p2PLinks != null) {
                for (P2PLink link : p2PLinks) {
                    if (!link.isLinkTemplate() && linkDescriptorClass.isAssignableFrom(link.getDescriptorClass()))
                        result.add(new ObjectParameterPair(link.getToObject(), link.getToParameter()));
                }
            }
            return result;
        } finally {
            markMethodStop("allLinkedParameters");
        }
    }

    /**
     * Returns a new set holding the parameter ids hidden for the object, at object level and at
     * the level of its element class. When hidden parameters are not cached, the set starts from a
     * per-object query; the two cached maps are merged in either way. The result is never null.
     */
    public Set<Long> getHiddenParameters(CObject object){
        checkCache();
        Set<Long> hiddenParameters = new HashSet<>();
        if (disableCache || !cacheHiddenParameters) {
            hiddenParameters = loadHiddenParameters(object);
        }
        if(objectHiddenParameters != null){
            Set<Long> set = objectHiddenParameters.get(object.getId());
            if (set != null){
                hiddenParameters.addAll(set);
            }
        }
        if(classHiddenParameters != null){
            // Only the object's direct element class is consulted, so parameters hidden on a
            // parent class are not included here.
            COClass elementClass = object.getHierarchyElement().getElementClass();
            Set<Long> set = classHiddenParameters.get(elementClass.getId());
            if (set != null){
                hiddenParameters.addAll(set);
            }
        }
        return hiddenParameters;
    }

    /**
     * Возвращает множество объекта, включая сам объект, и всех его детей
     * @param rootObject корневой объект
     * @return Множество объекта, включая сам объект, и всех его детей
     */
    public Set<CObject> allObjectChildren(CObject rootObject){
        // The result includes the root itself along with all its descendants.
        markMethodStart("allObjectChildren");
        try {
            Set<CObject> result = new HashSet<>();
            addAllObjectChildren(result, rootObject);
            return result;
        } finally {
            markMethodStop("allObjectChildren");
        }
    }

    /**
     * Adds the object before recursing into its children, so the recursion depth equals the depth
     * of the hierarchy; an object reached twice is stored once.
     */
    private void addAllObjectChildren(Set<CObject> set, CObject object) {
        set.add(object);
        for (CObject child : object.getChilds()) {
            addAllObjectChildren(set, child);
        }
    }

    /**
     * Collects the parameters of the object's element class and all its ancestors, leaving out
     * hidden ones. Classes are pushed from the element class upward and popped from the root down,
     * so ancestor parameters come first. Example: Leaf, whose parent is Mid, whose parent is Root,
     * gives Root's parameters, then Mid's, then Leaf's.
     */
    public List<Parameter> allObjectActualParameters(CObject obj) {
        markMethodStart("allObjectActualParameters");
        try {
            checkCache();
            Set<Long> hiddenParameters = getHiddenParameters(obj);
            
			COClass objectClass = obj.getHierarchyElement().getElementClass();
			List<Parameter> parameters = new ArrayList<>();
            Stack<COClass> classStack = new Stack<>();
            while (objectClass != null) {
                classStack.push(objectClass);
                objectClass = objectClass.getParent();
            }
            while (!classStack.empty()) {
                objectClass = classStack.pop();
                for (Parameter par : objectClass.getParameters()) {
                    if (!hiddenParameters.contains(par.getId()))
                        parameters.add(par);
                }
            }
            return parameters;
        } finally {
            markMethodStop("allObjectActualParameters");
        }
    }

    /**
     * Unlike allObjectActualParameters, hidden parameters are kept and the order runs from the
     * element class up: for Leaf, Mid, Root the list is Leaf's, then Mid's, then Root's
     * parameters. It records its timing under the same name as allObjectActualParameters.
     */
    public List<Parameter> allObjectParameters(CObject obj) {
        markMethodStart("allObjectActualParameters");
        try {
            checkCache();
			COClass objectClass = obj.getHierarchyElement().getElementClass();
			List<Parameter> parameters = new ArrayList<>();
            while (objectClass != null) {
                parameters.addAll(objectClass.getParameters());
                objectClass = objectClass.getParent();
            }
            return parameters;
        } finally {
            markMethodStop("allObjectActualParameters");
        }
    }

    /**
     * Keeps each visible parameter for which hasPropertyGroup finds a group of groupClass. Those
     * checks go through the allPropertyGroups memo, so every parameter of one object reuses the
     * memo for that object.
     */
    public List<Parameter> allObjectActualParametersByPropertyGroup(CObject object, Class<?> groupClass) {
        List<Parameter> result = new ArrayList<>();
        List<Parameter> allParameters = allObjectActualParameters(object);
        for (Parameter parameter : allParameters) {
            if (hasPropertyGroup(object, parameter, groupClass))
                result.add(parameter);
        }
        return result;
    }

    /**
     * Функция возвращает список всех групп объекта
     *
     * @param object объект
     * @return список всех групп
     */
    public List<PropertyGroup> allPropertyGroups(CObject object) {
        // Builds a new list of the object's own groups followed by its element class's groups,
        // then removes every group whose id equals the class-group id of a hidden entry. Hidden
        // entries without a class group do not affect this list.
        markMethodStart("allPropertyGroups(object)");
        try {
            checkCache();
            List<PropertyGroup> groups = new ArrayList<>();
            groups.addAll(object.getObjectPropertyGroups());
            groups.addAll(object.getHierarchyElement().getElementClass().getClassPropertyGroups());

            Set<HiddenPropertyGroup> hiddenGroups = getHiddenPropertyGroupsForObject(object);
            if (hiddenGroups != null) {
                Set<Long> hiddenIds = new HashSet<>();
                for (HiddenPropertyGroup hpg : hiddenGroups) {
                    if (hpg.getClassGroup() != null)
                        hiddenIds.add(hpg.getClassGroup().getId());
                }

                //Имеются скрытые, удаление используется подобным способом потому что одновременное
                //использование удаления по индексу и foreach приводит к генерации исключения ConcurentModificationException
                List<PropertyGroup> newGroups = new ArrayList<>();
                for (PropertyGroup grp : groups) {
                    if (!hiddenIds.contains(grp.getId()))
                        newGroups.add(grp);
                }
                groups = newGroups;
            }
            return groups;
        } finally {
            markMethodStop("allPropertyGroups(object)");
        }
    }

    /**
     * Returns a per-object query result when the object has no cached entry and hidden groups are
     * not cached. Otherwise it merges the object and class sets. Both non-empty gives a new union,
     * only the class set non-empty gives that cached class set itself, and anything else gives the
     * object set, which may be null or empty. Returned cached sets are live, so callers only read
     * them.
     */
    private Set<HiddenPropertyGroup> getHiddenPropertyGroupsForObject(CObject object){
        Set<HiddenPropertyGroup> hiddenGroups = hiddenPropertyGroups.get(object.getId());
        if (hiddenGroups == null && (disableCache || !cacheHiddenPropertyGroups)) {
            // This path returns without merging the cached class set, because
            // loadHiddenPropertyGroups already includes the class-level rows in its union.
            return loadHiddenPropertyGroups(object);
        }
        Set<HiddenPropertyGroup> classHiddenGroups = classHiddenPropertyGroups.get(object.getHierarchyElement().getElementClass().getId());
        if (classHiddenGroups != null && !classHiddenGroups.isEmpty()){
            if (hiddenGroups != null && !hiddenGroups.isEmpty()){
                Set<HiddenPropertyGroup> allHiddenGroups = new HashSet<>();
                allHiddenGroups.addAll(hiddenGroups);
                allHiddenGroups.addAll(classHiddenGroups);
                return allHiddenGroups;
            } else {
                return classHiddenGroups;
            }
        }
        return hiddenGroups;
    }

    /**
     * Функция возвращает список всех групп свойств параметр конкретного объекта
     *
     * @param object    объект
     * @param parameter параметр
     * @return список групп
     */
    public List<PropertyGroup> allPropertyGroups(CObject object, Parameter parameter) {
        // Builds the visible groups of one parameter on one object. It copies the parameter's
        // class groups, removes those hidden at object or class level, appends the object-specific
        // groups bound to the parameter, and memoizes the list for the current object. The
        // memoized list itself is returned, so a caller that changes it changes later results.
        markMethodStart("allPropertyGroups(object,parameter)");
        try {
            checkCache();
            List<PropertyGroup> groups = null;
            // The first call only creates the memo and leaves the remembered id at 0. Long.equals
            // compares values. Example: object 5 with parameter 10 and then parameter 11 memoizes
            // both lists, and a later call for object 6 clears the memo and records 6.
            if (parameterPropertyGroups == null) {
                parameterPropertyGroups = new HashMap<>();
            } else {
                if (lastProcessedObjectId.equals(object.getId())) {
                    groups = parameterPropertyGroups.get(parameter.getId());
                } else {
                    parameterPropertyGroups.clear();
                    lastProcessedObjectId = object.getId();
                }
            }
            if (groups != null)
                return groups;

            // Copying into a new list keeps the removals below from changing the parameter's own
            // collection.
            groups = new ArrayList<>(parameter.getClassPropertyGroups());

            Set<HiddenPropertyGroup> hiddenGroups = getHiddenPropertyGroupsForObject(object);

            if (hiddenGroups != null) {
                for (HiddenPropertyGroup hiddenGroup : hiddenGroups) {
                    if (hiddenGroup.getParameterGroup() != null) {
                        Long hiddenGroupId = hiddenGroup.getParameterGroup().getId();
                        PropertyGroup pg;
                        // Iterating backward means remove(i) shifts only elements that have
                        // already been visited, and every group carrying the hidden id is removed,
                        // not just the first.
                        for (int i = groups.size() - 1; i >= 0; i--) {
                            pg = groups.get(i);
                            if (pg.getId().equals(hiddenGroupId)) {
                                groups.remove(i);
                            }
                        }
                    }
                }
            }

            // The class-level hidden set is read straight from the cache, so class-hidden
            // parameter groups are removed even when the object-level lookup above came from a
            // query.
            Set<HiddenPropertyGroup> classHiddenGroups = classHiddenPropertyGroups.get(object.getHierarchyElement().getElementClass().getId());
            if (classHiddenGroups != null) {
                for (HiddenPropertyGroup hiddenGroup : classHiddenGroups) {
                    if (hiddenGroup.getParameterGroup() != null) {
                        Long hiddenGroupId = hiddenGroup.getParameterGroup().getId();
                        PropertyGroup pg;
                        for (int i = groups.size() - 1; i >= 0; i--) {
                            pg = groups.get(i);
                            if (pg.getId().equals(hiddenGroupId)) {
                                groups.remove(i);
                            }
                        }
                    }
                }
            }

            // With object parameter groups not cached, a missing entry triggers a per-object load
            // that stores the map, empty or not, so later parameters of the same object reuse it.
            Map<Long, Set<ObjectParameterPropertyGroup>> grpMap = objectParameterPropertyGroups.get(object.getId());
            if (grpMap == null && (disableCache || !cacheObjectParameterPropertyGroups)) {
                grpMap = loadObjectParameterPropertyGroups(object);
            }
            Set<ObjectParameterPropertyGroup> gs = null;
            if (grpMap != null) {
                gs = grpMap.get(parameter.getId());
            }
            if (gs != null) {
                groups.addAll(gs);
            }
            // Stores the finished list under the parameter id; updateParameterPropertyGroupCache
            // or clearParameterPropertyGroups drop it, and so does a call for another object.
            parameterPropertyGroups.put(parameter.getId(), groups);
            return groups;
        } finally {
            markMethodStop("allPropertyGroups(object,parameter)");
        }
    }

    /**
     * Makes sure the tables are loaded, then resolves every property of the group with null values
     * allowed; the inner marks time checkCache and the value step separately.
     */
    public Map<Integer, Object> getActualCF2PropertyMap(CObject object, PropertyGroup group) throws Error {
        markMethodStart("getActualCF2PropertyMap");
        try {
            markMethodStart("getActualCF2PropertyMap.checkCache");
            checkCache();
            markMethodStop("getActualCF2PropertyMap.checkCache");
            markMethodStart("getActualCF2PropertyMap.getActual");
            Map<Integer, Object> values = getActualCF2PropertyValues(object, group, true);
            markMethodStop("getActualCF2PropertyMap.getActual");
            return values;
        } finally {
            markMethodStop("getActualCF2PropertyMap");
        }
    }
    
    
    /**
     * Функция заполняет бин фактическими значениями свойств
     * @param object Объект
     * @param group  Группа
     * @param bean   Заполняемый бин
     */
    public void mapPropertyGroup(CObject object, PropertyGroup group, Object bean) {
        // getFields lists only public fields, inherited ones included. Each field annotated with
        // MappedProperty receives the value stored under the annotation's id, or null when the
        // group has no such property. Any failure is rethrown as a RuntimeException whose message
        // names the field and the bean class.
        Map<Integer, Object> values = getActualCF2PropertyMap(object, group);
       
		for (Field field : bean.getClass().getFields()) {
			try {
				MappedProperty mp = field.getAnnotation(MappedProperty.class);
				if (mp != null) {
					field.setAccessible(true);
					
					field.set(bean, values.get(mp.value()));
				}
			} catch (Throwable ex) {
				throw new RuntimeException(
						MessageFormat.format(resourceBundle.getString("ModelView_MapPropertyError"), 
								field.getName(), bean.getClass().getName()), ex);
			}
        }
    }

    /**
     * Функция возвращает словарь фактических значений свойств; если значение какого-либо свойства не задано,
     * бросается Error
     *
     * @param object Объект
     * @param group  Группа
     * @return Словарь значений свойств по идентификатору свойства
     */
    public Map<Integer, Object> getActualCF2PropertyNotNullMap(CObject object, PropertyGroup group) throws Error {
        // Same values as getActualCF2PropertyMap, except that the first property with no value
        // throws an Error instead of being stored as null.
        markMethodStart("getActualCF2PropertyNotNullMap");
        try {
            checkCache();
            return getActualCF2PropertyValues(object, group, false);
        } finally {
            markMethodStop("getActualCF2PropertyNotNullMap");
        }
    }
    
    
    /**
     * Функция возвращает словарь фактических значений свойств группы. Если значение свойства не задано
     * и allowNull=false, бросается Error.
     *
     * @param object    Объект
     * @param group     Группа
     * @param allowNull Может ли быть null
     * @return Словарь значений свойств по идентификатору свойства
     */
    protected Map<Integer, Object> getActualCF2PropertyValues(CObject object, PropertyGroup group, boolean allowNull) throws Error {
        // Fills the property maps for the object, takes the group's properties keyed by id, and
        // resolves each through the override-aware getActualPropertyValue. The result is keyed by
        // the descriptor's property id. Example: a property whose descriptor id is 3 and whose
        // override holds 5.0 gives an entry from 3 to 5.0.
        markMethodStart("getActualCF2PropertyValues");
       
	    checkCacheProperties(object);
		markMethodStart("getActualCF2PropertyValues.1");
		Map<Integer, CF2Property> properties = getPropertiesForGroup(object, group);
		markMethodStop("getActualCF2PropertyValues.1");
		markMethodStart("getActualCF2PropertyValues.getValue");
		Map<Integer, Object> values = new HashMap<>();
		for (CF2Property property : properties.values()) {
			Integer innerPropertyId = property.getPropertyDescriptor().getPropertyId();
			Object value = getActualPropertyValue(object, property);
			// With allowNull false, the Error is thrown at the first null value, naming the
			// property, the group descriptor and the object, so no partial map is returned.
			if (value == null && !allowNull) {
				throw new Error(MessageFormat.format(resourceBundle.getString("ModelView_PropertyValueUndefinedError"),
						property.getPropertyDescriptor().getName(), group.getDescriptor().getName(), object.getName()));
			} else {
				values.put(innerPropertyId, value);
			}
		}
		markMethodStop("getActualCF2PropertyValues.getValue");
		markMethodStop("getActualCF2PropertyValues");
        return values;
    }

    /**
     * Функция возвращает фактическое значение указанного свойства для конкретного объекта с учетом
     * переопределенных значений
     *
     * @param object          объект
     * @param propertyGroup   группа, обладающая свойством
     * @param propertyId   идентификатор свойства в группе
     * @return фактическое значение свойства или null, если свойство в группе не найдено
     */
    public Object getActualPropertyValue(CObject object, PropertyGroup propertyGroup, int propertyId) {
        // Looks the property id up in the group's property map and resolves the value with
        // overrides applied; an id the group does not have is logged as a warning with the id and
        // the group's descriptor class name, and gives null.
        markMethodStart("getActualPropertyValue(CObject, PropertyGroup, int)");
       
		try {
		   markMethodStart("getActualPropertyValue(CObject, PropertyGroup, int).1");
		   checkCacheProperties(object);
		   markMethodStop("getActualPropertyValue(CObject, PropertyGroup, int).1");
			markMethodStart("getActualPropertyValue(CObject, PropertyGroup, int).2");
			Map<Integer, CF2Property> properties = getPropertiesForGroup(object, propertyGroup);
			markMethodStop("getActualPropertyValue(CObject, PropertyGroup, int).2");
			markMethodStart("getActualPropertyValue(CObject, PropertyGroup, int).3");

			// The inner finally closes the third timing section both when a value is returned and
			// when the lookup falls through to the warning.
			try {
				CF2Property cf2Property = properties.get(propertyId);
				if (cf2Property != null)
					return getActualPropertyValue(object, cf2Property);
			} finally {
				markMethodStop("getActualPropertyValue(CObject, PropertyGroup, int).3");
			}

			log.warn(MessageFormat.format(resourceBundle.getString("PG_PropertyIdNotFound"),
					propertyId,
					propertyGroup.getGroupDescriptorClassH()));
			return null;

        } finally {
            markMethodStop("getActualPropertyValue(CObject, PropertyGroup, int)");
        }
    }

    /**
     * Class-parameter groups are looked up under their bound parameter's parent class id, then the
     * group id. Object-parameter groups are looked up under the object id, then the group id.
     * Other groups, and every group when property caching is off, get a fresh map built from
     * group.getProperties, where a repeated property id replaces the earlier entry. A missing
     * cache entry gives an empty map, so the result is never null.
     */
    private Map<Integer, CF2Property> getPropertiesForGroup(CObject object, PropertyGroup group) {
        markMethodStart("getPropertiesForGroup");
        Map<Integer, CF2Property> properties = null;
        if (cacheObjectParameterProperties) {
            if (group instanceof ClassParameterPropertyGroup) {
                markMethodStart("getPropertiesForGroup.1");
                checkCacheProperties(object);
                // The bound parameter's parent class must be in the object's class chain or have
                // been loaded earlier; otherwise no class entry exists and the group yields an
                // empty map.
                Map<Long, Map<Integer, CF2Property>> mapForClass = classParameterGroupsProperties.get(((ClassParameterPropertyGroup) group).getBoundParameter().getParentClass().getId());
                if (mapForClass != null)
                    properties = mapForClass.get(group.getId());

                markMethodStop("getPropertiesForGroup.1");
            } else if (group instanceof ObjectParameterPropertyGroup) {
                markMethodStart("getPropertiesForGroup.2");
                checkCacheProperties(object);
                Map<Long, Map<Integer, CF2Property>> mapForObject = objectParameterGroupsProperties.get(object.getId());
                if (mapForObject != null)
                    properties = mapForObject.get(group.getId());

                markMethodStop("getPropertiesForGroup.2");

            } else {
				log.trace("getPropertiesForGroup.3 {}", group);
				markMethodStart("getPropertiesForGroup.3");
                properties = new HashMap<>();
                Set<CF2Property> set = group.getProperties();
                for (CF2Property property : set) {
                    properties.put(property.getPropertyId(), property);
                }
                markMethodStop("getPropertiesForGroup.3");
            }
            if (properties == null) {
                properties = new HashMap<>();
            }
        } else {
			log.trace("getPropertiesForGroup.4 {}", group);
			markMethodStart("getPropertiesForGroup.4");
            properties = new HashMap<>();
            Set<CF2Property> set = group.getProperties();
            for (CF2Property property : set) {
                properties.put(property.getPropertyId(), property);
            }
            markMethodStop("getPropertiesForGroup.4");
        }
        markMethodStop("getPropertiesForGroup");
        return properties;
    }

    /**
     * Once per object, loads the properties of the object's parameter groups, by query or from
     * cf2properties, into a map from group id to property id to property. The key is stored even
     * for an empty list, so the object is never loaded twice. It then walks up the class chain,
     * loading each class not yet cached and stopping at the first class that is.
     */
    private void checkCacheProperties(CObject object) {
        markMethodStart("checkCacheProperties");
        if (cacheObjectParameterProperties) {
            if (objectParameterGroupsProperties.get(object.getId()) == null) {
                markMethodStart("checkCacheProperties.object");
                markMethodStart("checkCacheProperties.1.object.query");
                List<CF2Property> list;
                if (queryCF2properties) {
                    list = session.createQuery("from CF2Property p where p.objectParameterGroup.boundObject.id=:objectId",
                            CF2Property.class).setParameter("objectId", object.getId()).getResultList();
                } else {
                    // cf2properties is filled only by the bulk loadObjectParameterPropertyGroups
                    // while queryCF2properties is false, so when that load did not run the object
                    // gets an empty list here.
                    list = cf2properties.get(object.getId());
                    if (list == null) {
                        list = new ArrayList<>();
                    }
                }
                markMethodStop("checkCacheProperties.1.object.query");
                Map<Long, Map<Integer, CF2Property>> mapForObject = new HashMap<>();
                // The object's entry is stored before it is filled, so a property whose group
                // lookup throws still leaves the object marked as loaded.
                objectParameterGroupsProperties.put(object.getId(), mapForObject);
                markMethodStart("checkCacheProperties.2.object.for");
                for (CF2Property property : list) {
                    Map<Integer, CF2Property> properties = mapForObject.get(property.getObjectParameterGroup().getId());
                    if (properties == null) {
                        properties = new HashMap<>();
                        mapForObject.put(property.getObjectParameterGroup().getId(), properties);
                    }
                    properties.put(property.getPropertyId(), property);
                }
                markMethodStop("checkCacheProperties.2.object.for");
                markMethodStop("checkCacheProperties.object");
            }

            // Загрузка свойств классов вверх по иерархии до первого уже закешированного класса
            COClass curClass = object.getHierarchyElement().getElementClass();
            while (curClass != null && classParameterGroupsProperties.get(curClass.getId()) == null) {
                markMethodStart("checkCacheProperties.class");
                markMethodStart("checkCacheProperties.1.class.query");
                List<CF2Property> list = session.createQuery("from CF2Property p where p.classParameterGroup.boundParameter.parentClass.id=:classId",
                        CF2Property.class).setParameter("classId", curClass.getId()).getResultList();
                markMethodStop("checkCacheProperties.1.class.query");
                Map<Long, Map<Integer, CF2Property>> mapForClass = new HashMap<>();
                classParameterGroupsProperties.put(curClass.getId(), mapForClass);

                markMethodStart("checkCacheProperties.2.class.for");
                for (CF2Property property : list) {
                    Map<Integer, CF2Property> properties = mapForClass.get(property.getClassParameterGroup().getId());
                    if (properties == null) {
                        properties = new HashMap<>();
                        mapForClass.put(property.getClassParameterGroup().getId(), properties);
                    }
                    properties.put(property.getPropertyId(), property);
                }
                markMethodStop("checkCacheProperties.2.class.for");

                markMethodStop("checkCacheProperties.class");

                curClass = curClass.getParent();
            }
        }
        markMethodStop("checkCacheProperties");
    }

    /**
     * Функция возвращает фактическое значение указанного свойства для конкретного объекта: переопределенное
     * значение, если оно задано, иначе значение самого свойства
     *
     * @param object   объект
     * @param property свойство
     * @return фактическое значение свойства
     */
    public Object getActualPropertyValue(CObject object, CF2Property property) {
        // Returns the object's override for the property when one is present, otherwise the
        // property's own value, each read through the column that matches the descriptor type.
        markMethodStart("getActualPropertyValue");
        try {
            markMethodStart("getActualPropertyValue.checkCache");
            checkCache();
            markMethodStop("getActualPropertyValue.checkCache");
            boolean overrided = false;
            Object value = null;

            markMethodStart("getActualPropertyValue.1");
            Map<Long, PropertyOverride> ovr = objectPropertyOverride.get(object.getId());
            // When the object's overrides are not cached and override caching is off, the light id
            // table decides whether to query, provided it is loaded; without it, the query always
            // runs. Example: with light data {7: {100}}, property 101 of object 7 returns its
            // plain value with no query, while property 100 loads and caches object 7's overrides.
            if (ovr == null && (disableCache || !cacheObjectPropertyOverrides)) {
                //Проверка на наличие в кеш таблице, при отключенном кеше
                boolean existsOverride = true;
                if (cacheObjectPropertyOverridesLight && !disableCache) {
                    Set<Long> set = objectPropertyOverridesLight.get(object.getId());
                    existsOverride = set != null && set.contains(property.getId());
                }
                if (existsOverride) {
                    // The loaded map is stored in objectPropertyOverride, so later properties of
                    // the same object find it directly and skip the light check.
                    ovr = loadObjectPropertyOverrideTable(object);
                }
            }
            markMethodStop("getActualPropertyValue.1");

            markMethodStart("getActualPropertyValue.2");
            // containsKey decides, so an override whose typed value is null still wins over the
            // property's own value.
            if (ovr != null && ovr.containsKey(property.getId())) {
                value = getOverridedValue(ovr.get(property.getId()));
                overrided = true;
            }
            markMethodStop("getActualPropertyValue.2");

			markMethodStart("getActualPropertyValue.3");
			if (!overrided) {
                value = getCF2PropertyValue(property);
            }

            markMethodStop("getActualPropertyValue.3");

            return value;
        } finally {
            markMethodStop("getActualPropertyValue");
        }
    }

    /**
     * Picks the override's typed column from the class of the property's descriptor; a descriptor
     * of any other type throws an Error naming its class.
     */
    protected Object getOverridedValue(PropertyOverride ovr) throws Error {
        Object propertyValue;
        CF2Property property = ovr.getProperty();
        CF2PropertyDescriptor desc = property.getPropertyDescriptor();
        if (desc instanceof CF2BooleanPropertyDescriptor) {
            propertyValue = ovr.getBooleanValue();
        } else if (desc instanceof CF2FloatPropertyDescriptor) {
            propertyValue = ovr.getFloatValue();
        } else if (desc instanceof CF2IntegerPropertyDescriptor) {
            propertyValue = ovr.getIntegerValue();
        } else if (desc instanceof CF2StringPropertyDescriptor) {
            propertyValue = ovr.getStringValue();
        } else {
            throw new Error(MessageFormat.format(resourceBundle.getString("Property_UnknownPropertyDescriptorType"),
                    desc.getClass().getName()));
        }
        return propertyValue;
    }

    /**
     * Возвращает значение указанного свойства группы свойств
     *
     * @param property свойство
     * @return значение
     */
    public Object getCF2PropertyValue(CF2Property property) throws Error {
        // Same dispatch as getOverridedValue on the property's own typed columns, so both give the
        // same type for a given descriptor; checkCache runs on every call.
        markMethodStart("getCF2PropertyValue");
        try {
            checkCache();
            Object propertyValue;
            CF2PropertyDescriptor desc = property.getPropertyDescriptor();
            if (desc instanceof CF2BooleanPropertyDescriptor) {
                propertyValue = property.getBooleanValue();
            } else if (desc instanceof CF2FloatPropertyDescriptor) {
                propertyValue = property.getFloatValue();
            } else if (desc instanceof CF2IntegerPropertyDescriptor) {
                propertyValue = property.getIntegerValue();
            } else if (desc instanceof CF2StringPropertyDescriptor) {
                propertyValue = property.getStringValue();
            } else {
                throw new Error(MessageFormat.format(resourceBundle.getString("Property_UnknownPropertyDescriptorType"),
                        desc.getClass().getName()));
            }
            return propertyValue;
        } finally {
            markMethodStop("getCF2PropertyValue");
        }
    }

    /**
     * Возвращает группу свойств указанного класса, доступную для заданного объекта
     *
     * @param object     объект
     * @param groupClass класс группы свойств
     * @return группа свойств указанного класса или null, если такой группы создано не было, или для указанного объекта такие группы запрещено
     * показывать
     */
    public PropertyGroup getPropertyGroupByClass(CObject object, Class<? extends Object> groupClass) {
        // Checks the element class's groups first, skipping any that equals the class group of a
        // hidden entry, then the object's own groups with no hidden check. It returns the first
        // match in set iteration order; isAssignableFrom lets descriptor subclasses match.
        markMethodStart("getPropertyGroupByClass(object)");
        try {
            checkCache();

			markMethodStart("getPropertyGroupByClass(object).1");
			Set<HiddenPropertyGroup> hiddenGroups = getHiddenPropertyGroupsForObject(object);
            Set<PropertyGroup> hiddenClassGroups = null;
            if (hiddenGroups != null && !hiddenGroups.isEmpty()) {
                hiddenClassGroups = new HashSet<>();
                for (HiddenPropertyGroup hiddenPG : hiddenGroups) {
                    // Hidden entries that hide only parameter groups add null here, which matches
                    // no class group in the contains check below.
                    hiddenClassGroups.add(hiddenPG.getClassGroup());
                }
            }

			markMethodStop("getPropertyGroupByClass(object).1");
			markMethodStart("getPropertyGroupByClass(object).2");

			try {
				Set<ClassPropertyGroup> classPropertyGroups = object.getHierarchyElement().getElementClass().getClassPropertyGroups();
				for (PropertyGroup grp : classPropertyGroups) {
					if (groupClass.isAssignableFrom(grp.getGroupDescriptorClass())) {
						if (hiddenClassGroups == null || !hiddenClassGroups.contains(grp))
							return grp;
					}
				}
			} finally {
				markMethodStop("getPropertyGroupByClass(object).2");
			}

			markMethodStart("getPropertyGroupByClass(object).3");

			try {
				Set<ObjectPropertyGroup> objectPropertyGroups = object.getObjectPropertyGroups();
				for (PropertyGroup grp : objectPropertyGroups) {
					if (groupClass.isAssignableFrom(grp.getGroupDescriptorClass()))
						return grp;
				}
			} finally {
				markMethodStop("getPropertyGroupByClass(object).3");
			}
            return null;
        } finally {
            markMethodStop("getPropertyGroupByClass(object)");
        }
    }

    /**
     * Возвращает список всех групп свойств указанного класса, доступных для заданного объекта
     *
     * @param object     объект
     * @param groupClass класс группы свойств
     * @return список групп свойств указанного класса
     */

    public List<PropertyGroup> getPropertyGroupsListByClass(CObject object, Class<?> groupClass) {
        // Filters allPropertyGroups(object), which removes groups by the class-group id of hidden
        // entries, keeping every group whose descriptor class equals or extends groupClass, in
        // list order.
        markMethodStart("getPropertyGroupsByClass(object)");
        try {
            List<PropertyGroup> result = new ArrayList<>();
            checkCache();
            List<PropertyGroup> groups = allPropertyGroups(object);
            for (PropertyGroup grp : groups) {
                if (groupClass.isAssignableFrom(grp.getGroupDescriptorClass()))
                    result.add(grp);
            }
            return result;
        } finally {
            markMethodStop("getPropertyGroupsByClass(object)");
        }
    }

    /**
     * Возвращает группу свойств указанного класса, доступную для заданного параметра данного объекта
     *
     * @param object     объект
     * @param parameter  параметр
     * @param groupClass класс группы свойств
     * @return группа свойств указанного класса или null, если такой группы создано не было, или для указанного объекта такие группы запрещено
     * показывать
     */
    public PropertyGroup getPropertyGroupByClass(CObject object, Parameter parameter, Class<?> groupClass) {
        // Returns the first group, in allPropertyGroups(object, parameter) order, whose descriptor
        // class is groupClass or a subclass. The parameter's class groups come before its
        // object-specific ones, and the memo for the current object is reused.
        markMethodStart("getPropertyGroupByClass(object,parameter)");
        try {
            checkCache();
            List<PropertyGroup> groups = allPropertyGroups(object, parameter);
            for (PropertyGroup grp : groups) {
                if (groupClass.isAssignableFrom(grp.getGroupDescriptorClass()))
                    return grp;
            }
            return null;
        } finally {
            markMethodStop("getPropertyGroupByClass(object,parameter)");
        }
    }

    /**
     * Возвращает список всех групп свойств указанного класса, доступных для заданного параметра данного объекта
     *
     * @param object     объект
     * @param parameter  параметр
     * @param groupClass класс группы свойств
     * @return список групп свойств указанного класса
     */
    public List<PropertyGroup> getPropertyGroupsListByClass(CObject object, Parameter parameter, Class<? extends ParameterPropertyGroupDescriptor> groupClass) {
        // List form of getPropertyGroupByClass(object, parameter, class), restricted to parameter
        // group descriptor types; it records its timing under the same name.
        markMethodStart("getPropertyGroupByClass(object,parameter)");
        try {
            checkCache();
            List<PropertyGroup> result = new ArrayList<>();
            List<PropertyGroup> groups = allPropertyGroups(object, parameter);
            for (PropertyGroup grp : groups) {
                if (groupClass.isAssignableFrom(grp.getGroupDescriptorClass()))
                    result.add(grp);
            }
            return result;
        } finally {
            markMethodStop("getPropertyGroupByClass(object,parameter)");
        }
    }

    /**
     * Функция проверки наличия у объекта указанной группы
     *
     * @param object     объект
     * @param groupClass класс группы
     * @return true, в случае наличия группы, в ином - false
     */
    public boolean hasPropertyGroup(CObject object, Class<? extends Object> groupClass) {
        // True exactly when getPropertyGroupByClass(object, class) finds a visible class group or
        // any object group of that descriptor type.
        markMethodStart("hasPropertyGroup(object)");
        try {
            checkCache();
            return getPropertyGroupByClass(object, groupClass) != null;
        } finally {
            markMethodStop("hasPropertyGroup(object)");
        }
    }

    /**
     * Функция проверки наличия у объекта указанной группы
     *
     * @param object     объект
     * @param parameter  параметр
     * @param groupClass класс группы
     * @return true, в случае наличия группы, в ином - false
     */
    public boolean hasPropertyGroup(CObject object, Parameter parameter, Class<?> groupClass) {
        // True when the parameter's visible groups on this object include one whose descriptor
        // class is groupClass or a subclass.
        markMethodStart("hasPropertyGroup(object,parameter)");
        try {
            checkCache();
            return getPropertyGroupByClass(object, parameter, groupClass) != null;
        } finally {
            markMethodStop("hasPropertyGroup(object,parameter)");
        }
    }

    /**
     * Возвращает группу свойств указанного класса в указанном объекте
     *   @param object     объект
     * @param groupClass класс группы
     * @return группа свойств или null, если она не найдена
     */
    public PropertyGroup getPropertyGroupByClassDirect(CObject object, Class groupClass){
        // Matches only groups whose descriptor class equals groupClass exactly. A descriptor
        // subclass that getPropertyGroupByClass would accept is ignored here.
        markMethodStart("getPropertyGroupByClassDirect(object)");
        try {
            checkCache();
            List<PropertyGroup> groups = allPropertyGroups(object);
            for (PropertyGroup grp : groups) {
                if (groupClass.equals(grp.getGroupDescriptorClass()))
                    return grp;
            }
            return null;
        } finally {
            markMethodStop("getPropertyGroupByClassDirect(object)");
        }
    }

    /**
     * Возвращает список всех групп свойств указанного класса в указанном объекте
     *   @param object     объект
     * @param groupClass класс группы
     * @return список групп свойств
     */
    public List<PropertyGroup> getPropertyGroupsListByClassDirect(CObject object, Class groupClass){
        // List form of getPropertyGroupByClassDirect(object, class); it keeps allPropertyGroups
        // order and records its timing under the same name.
        markMethodStart("getPropertyGroupByClassDirect(object)");
        try {
            checkCache();
            List<PropertyGroup> result = new ArrayList<>();
            List<PropertyGroup> groups = allPropertyGroups(object);
            for (PropertyGroup grp : groups) {
                if (groupClass.equals(grp.getGroupDescriptorClass()))
                    result.add(grp);
            }
            return result;
        } finally {
            markMethodStop("getPropertyGroupByClassDirect(object)");
        }
    }

    /**
     * Возвращает группу свойств у параметра объекта, указанного класса
     *   @param object     объект
     * @param parameter  параметр
     * @param groupClass класс группы
     * @return группа свойств или null, если она не найдена
     */
    public PropertyGroup getPropertyGroupByClassDirect(CObject object, Parameter parameter, Class groupClass){
        // Exact-class counterpart of getPropertyGroupByClass(object, parameter, class), working on
        // the same memoized per-parameter list.
        markMethodStart("getPropertyGroupByClassDirect(object,parameter)");
        try {
            checkCache();
            List<PropertyGroup> groups = allPropertyGroups(object, parameter);
            for (PropertyGroup grp : groups) {
                if (groupClass.equals(grp.getGroupDescriptorClass()))
                    return grp;
            }
            return null;
        } finally {
            markMethodStop("getPropertyGroupByClassDirect(object,parameter)");
        }
    }

    /**
     * Возвращает список всех групп свойств параметра объекта, указанного класса
     *   @param object     объект
     * @param parameter  параметр
     * @param groupClass класс группы
     * @return список групп свойств
     */
    public List<PropertyGroup> getPropertyGroupsListByClassDirect(CObject object, Parameter parameter, Class groupClass){
        // Collects every group of the parameter whose descriptor class equals groupClass exactly,
        // in memoized list order.
        markMethodStart("getPropertyGroupByClassDirect(object,parameter)");
        try {
            checkCache();
            List<PropertyGroup> result = new ArrayList<>();
            List<PropertyGroup> groups = allPropertyGroups(object, parameter);
            for (PropertyGroup grp : groups) {
                if (groupClass.equals(grp.getGroupDescriptorClass()))
                    result.add(grp);
            }
            return result;
        } finally {
            markMethodStop("getPropertyGroupByClassDirect(object,parameter)");
        }
    }

    /**
     * True when allPropertyGroups(object) contains a group whose descriptor class is exactly
     * groupClass.
     */
    public boolean hasPropertyGroupDirect(CObject object, Class groupClass) {
        markMethodStart("hasPropertyGroupDirect(object)");
        try {
            checkCache();
            return getPropertyGroupByClassDirect(object, groupClass) != null;
        } finally {
            markMethodStop("hasPropertyGroupDirect(object)");
        }
    }

    /**
     * True when the parameter's visible groups on this object contain one whose descriptor class
     * is exactly groupClass.
     */
    public boolean hasPropertyGroupDirect(CObject object, Parameter parameter, Class groupClass) {
        markMethodStart("hasPropertyGroupDirect(object,parameter)");
        try {
            checkCache();
            return getPropertyGroupByClassDirect(object, parameter, groupClass) != null;
        } finally {
            markMethodStop("hasPropertyGroupDirect(object,parameter)");
        }
    }

    /**
     * Returns the cached set for the source pair and falls back to a query only when the entry is
     * missing and P2P links are not cached. With caching on and no links it returns null, and a
     * set it returns is the live cached one.
     */
    public Set<P2PLink> getP2PLinks(CObject fromObject, Parameter fromParameter){
        checkCache();
        Set<P2PLink> set = p2pFromLinkMap.get(new IdPair(fromObject.getId(),fromParameter.getId()));
        if (set == null && (disableCache || !cacheP2PLinks)){
            set = loadP2PLinks(fromObject, fromParameter);
        }
        return set;
    }

    /**
     * Mirror of getP2PLinks(CObject, Parameter) for incoming links, with the same null result when
     * the table is cached and nothing points at the pair.
     */
    public Set<P2PLink> getP2PToLinks(CObject toObject, Parameter toParameter){
        checkCache();
        Set<P2PLink> set = p2pToLinkMap.get(new IdPair(toObject.getId(),toParameter.getId()));
        if (set == null && (disableCache || !cacheP2PLinks)){
            set = loadP2PToLinks(toObject, toParameter);
        }
        return set;
    }

    /**
     * Возвращает все параметры, связанные с данным через указанный класс связи
     *
     * @param fromObject объект
     * @param fromParameter параметр
     * @param linkClass класс связи
     * @return список связей
     */
    public List<P2PLink> getP2PLinks(CObject fromObject, Parameter fromParameter, Class<? extends P2PLinkDescriptor> linkClass){
        // Filters only by descriptor class, so template links are included; a null set from
        // getP2PLinks gives an empty list, so the result is never null.
        checkCache();
        List<P2PLink> result = new ArrayList<>();
        Set<P2PLink> allLinks = getP2PLinks(fromObject, fromParameter);
        if (allLinks != null){
            for (P2PLink link : allLinks) {
                if (linkClass.isAssignableFrom(link.getDescriptorClass()))
                    result.add(link);
            }
        }
        return result;
    }

    /**
     * Incoming counterpart of the filtered getP2PLinks; it also never returns null and does not
     * exclude templates.
     */
    public List<P2PLink> getP2PToLinks(CObject toObject, Parameter toParameter, Class<? extends P2PLinkDescriptor> linkClass){
        checkCache();
        List<P2PLink> result = new ArrayList<>();
        Set<P2PLink> allLinks = getP2PToLinks(toObject, toParameter);
        if (allLinks != null){
            for (P2PLink link : allLinks) {
                if (linkClass.isAssignableFrom(link.getDescriptorClass()))
                    result.add(link);
            }
        }
        return result;
    }

    /**
     * Creates the map on first use; a later name for the same object id replaces the earlier one,
     * and clearCache empties the map.
     */
    public void addObjNameToCache(CObject object,String name){
        if (objNamesCache == null)
            objNamesCache = new HashMap<>();
        objNamesCache.put(object.getId(),name);
    }

    /**
     * Gives null both when no name was stored for the object and when the map was never created.
     */
    public String getObjNameFromCache(CObject object){
        if (objNamesCache != null) {
            String name = objNamesCache.get(object.getId());
            if (name != null)
                return name;
        }
        return null;
    }

    // Сбор статистики времени работы методов
    private void markMethodStart(String methodName){
        statistic.markMethodStart(methodName);
    }

    /**
     * Takes the same name as the matching markMethodStart; most callers stop in a finally block so
     * the section is closed even when the timed code throws.
     */
    private void markMethodStop(String methodName){
        statistic.markMethodStop(methodName);
    }

    /**
     * Returns the report built by the statistic object from every start and stop mark recorded so
     * far.
     */
    public String getStat(){
        return statistic.getStat();
    }
}
