/*
 * Starts one program for all tests, with the model, HSQLDB, project-group and test link plugins,
 * and builds shared fixtures: a type, a root and a child hierarchy element, two integer input
 * parameters, and a property group on the type's class. Each test then creates its own objects and
 * drives the link processor through object-to-object, object-to-parameter and
 * parameter-to-parameter links, error messages, link property values and template links, or reads
 * the same data back through ModelView with its caches switched on, off and cleared. The database
 * is never reset between tests, so every test uses object names of its own, and Fixture takes a
 * suffix for the same reason.
 */
package ru.evnozo.cf2.plugin.model.objects.link;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.evnozo.cf2.plugin.model.objects.ModelPluginRunner.*;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.evnozo.cf2.plugin.model.objects.COClass;
import ru.evnozo.cf2.plugin.model.objects.CObject;
import ru.evnozo.cf2.plugin.model.objects.DBObject;
import ru.evnozo.cf2.plugin.model.objects.DBUtils;
import ru.evnozo.cf2.plugin.model.objects.EDBLogicError;
import ru.evnozo.cf2.plugin.model.objects.IDBObjects;
import ru.evnozo.cf2.plugin.model.objects.ILinkProcessor;
import ru.evnozo.cf2.plugin.model.objects.ModelView;
import ru.evnozo.cf2.plugin.model.objects.ObjectParameterPair;
import ru.evnozo.cf2.plugin.model.objects.Parameter;
import ru.evnozo.cf2.plugin.model.objects.ParameterOrigin;
import ru.evnozo.cf2.plugin.model.objects.ParameterType;
import ru.evnozo.cf2.plugin.model.objects.PropertyProcessorTest.ValuesGroup;
import ru.evnozo.cf2.plugin.model.objects.link.TestLinkPlugin.FromPtk;
import ru.evnozo.cf2.plugin.model.objects.link.TestLinkPlugin.Params;
import ru.evnozo.cf2.plugin.model.objects.link.TestLinkPlugin.ToParameter;
import ru.evnozo.cf2.plugin.model.objects.link.TestLinkPlugin.Unique;
import ru.evnozo.cf2.plugin.model.objects.link.TestLinkPlugin.Unregistered;
import ru.evnozo.cf2.plugin.model.objects.prop.CF2Property;
import ru.evnozo.cf2.plugin.model.objects.prop.ClassPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.ObjectPropertyGroupDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.PropertyUtil;
import ru.evnozo.cf2.plugin.model.objects.prop.predefined.PTKPropertyGroupDescriptor;

/**
 * Связи и ModelView через программу, запущенную с ModelPlugin, базой HSQLDB, группами свойств
 * проекта и тестовым плагином связей.
 */
class LinksAndModelViewTest {
    /**
     * These static fields are filled once by startProgram and shared by every test.
     */
    private static IDBObjects db;
    private static ILinkProcessor links;
    private static Long typeId;
    private static Long elementId;
    private static Long childElementId;
    private static Parameter p1;
    private static Parameter p2;
    /** Целое свойство группы типа; у источника из Fixture оно переопределено значением 5 */
    private static Long overridden;

    @BeforeAll
    static void startProgram() throws Throwable {
        // The nested link kinds used below, such as Unique, Params and FromPtk, are referred to by
        // class, and this start adds TestLinkPlugin alongside the standard plugins.
        db = dbObjects(start(newDatabase("links"), MODEL, HSQL, PROJECT_GROUPS, TestLinkPlugin.class.getName()));
        links = db.getLinkProcessor();
        typeId = db.getTypeProcessor().addType("Тип", null, "T", "", false);
        // A root hierarchy element, then a child element under it; object() picks between them by
        // whether the new object has a parent.
        elementId = db.getHierarchyProcessor().addHierarchyElement(typeId, null);
        childElementId = db.getHierarchyProcessor().addHierarchyElement(typeId, elementId);
        p1 = parameter("П1");
        p2 = parameter("П2");
        Long group = db.getPropertyProcessor().addPropertyGroup(get(db, COClass.class, typeId),
                (ObjectPropertyGroupDescriptor) PropertyUtil.getDescriptorByClass(ValuesGroup.class));
        // The group's property 3 of ValuesGroup is located and its database id is kept; later
        // tests load it as a CF2Property by that id.
        overridden = get(db, ClassPropertyGroup.class, group).getPropertyByPropertyId(3).getId();
    }

    /**
     * Adds an INT input parameter to the shared type, using the name as both names, and reloads it
     * as an entity in a short session that is closed before the entity is returned.
     */
    private static Parameter parameter(String name) throws Throwable {
        Long id = db.getParameterProcessor().addParameter(typeId, ParameterType.INT, ParameterOrigin.IN, name, name, "");
        try (Session s = db.getSession()) {
            return s.get(Parameter.class, id);
        }
    }

    private static CObject object(String name, CObject parent) throws Throwable {
        // Objects without a parent go under the root element, and children go under the child
        // element.
        return object(parent == null ? elementId : childElementId, name, parent);
    }

    private static CObject object(Long element, String name, CObject parent) throws Throwable {
        try (Session s = db.getSession()) {
            // A null parent gives a root object. The session closes on return, so callers reload
            // the object with s.get whenever they need its collections.
            return db.getObjectProcessor().addObjectInSessionContext(s, parent == null ? null : parent.getId(),
                    element, name, name, "");
        }
    }

    /** Значения свойств связи: флаг, вещественное, целое, строка. */
    private static List<Object> properties(Long linkId) {
        // Values are read while the session is open. List.of rejects null elements, so every one
        // of the four properties must hold a value.
        try (Session s = db.getSession()) {
            O2OLink link = s.get(O2OLink.class, linkId);
            return List.of(link.getBooleanProperty(TestLinkPlugin.BOOL), link.getFloatProperty(TestLinkPlugin.REAL),
                    link.getIntegerProperty(TestLinkPlugin.INT), link.getStringProperty(TestLinkPlugin.STR));
        }
    }

    private interface InTransaction {
        void run(Session session) throws Throwable;
    }

    /**
     * Opens a session, begins a transaction, runs the work and commits. If the work throws, the
     * commit is skipped and the session is still closed. Used for the *InTransactionContext
     * methods, which take the caller's session.
     */
    private static void inTransaction(InTransaction work) throws Throwable {
        try (Session s = db.getSession()) {
            Transaction tx = s.beginTransaction();
            work.run(s);
            tx.commit();
        }
    }

    @Test
    void objectLinksAreAddedListedUpdatedAndDeleted() throws Throwable {
        CObject a = object("О1", null), b = object("О2", null), c = object("О3", null);
        // The cast form and, on the next line, the uncast form are both exercised.
        Long first = links.addObjectToObjectLink((DBObject) a, b, Unique.class);
        Long second = links.addObjectToObjectLink(a, c, Unique.class);
        try (Session s = db.getSession()) {
            // a is reloaded so its getLinksFrom collection can be read inside an open session.
            assertEquals(Set.of(first, second), ids(s.get(CObject.class, a.getId()).getLinksFrom()));
        }
        // Moves link second from a→c to c→b; the next lines check the new from and to ids in that
        // order.
        inTransaction(s -> links.updateO2OLinkInTransactionContext(s, s.get(O2OLink.class, second), c, b));
        O2OLink updated = get(db, O2OLink.class, second);
        assertEquals(List.of(c.getId(), b.getId()), List.of(updated.getFromObject().getId(), updated.getToObject().getId()));
        // The two links are deleted through the two delete APIs, the standalone one and the
        // session-context one. Both must leave no row behind.
        links.deleteObjectToObjectLink(first);
        try (Session s = db.getSession()) {
            links.deleteO2OLinkInSessionContext(s, second);
        }
        assertNull(get(db, O2OLink.class, first));
        assertNull(get(db, O2OLink.class, second));
    }

    @Test
    void duplicateUnregisteredAndGrouplessLinksEndInTheCodesError() throws Throwable {
        CObject a = object("Д1", null), b = object("Д2", null);
        links.addObjectToObjectLink((DBObject) a, b, Unique.class);
        // Expected text: the duplicate template filled with the link name "Единственная" and the
        // full paths of both objects.
        String duplicate = MessageFormat.format(bundle("LinkProcessor_DuplicateO2OLink"), "Единственная",
                DBUtils.fullObjectPath(a), DBUtils.fullObjectPath(b));
        assertEquals(duplicate, assertThrows(EDBLogicError.class,
                () -> links.addObjectToObjectLink((DBObject) a, b, Unique.class)).getMessage());
        // The uncast call form must fail with the same duplicate message.
        assertEquals(duplicate, assertThrows(EDBLogicError.class,
                () -> links.addObjectToObjectLink(a, b, Unique.class)).getMessage());

        // An unsaved object carrying an id that no object in this database has.
        CObject missing = new CObject();
        missing.setId(999999L);
        // Expected message: the link-create error text, a space, then the not-found text with the
        // id.
        assertEquals(bundle("LinkProcessor_LinkCreateError") + ' ' + MessageFormat.format(bundle("CantFindObjectByIdError"), 999999L),
                assertThrows(EDBLogicError.class, () -> links.addObjectToObjectLink((DBObject) a, missing, Unique.class)).getMessage());

        // For a link class that is not registered, the message is the bare not-found text with the
        // class name and no create-error prefix.
        assertEquals(MessageFormat.format(bundle("Link_DescClassNotFoundError"), Unregistered.class.getName()),
                assertThrows(EDBLogicError.class,
                        () -> links.addParameterToParameterLink((DBObject) a, p1, b, p2, Unregistered.class)).getMessage());

        // FromPtk fails while a lacks the PTK property group. After the group is added below, the
        // same call returns an id.
        assertEquals(bundle("LinkProcessor_LinkCreateError") + ' '
                + MessageFormat.format(bundle("LinkProcessor_InvalidFromObject"), PTKPropertyGroupDescriptor.class.getName()),
                assertThrows(EDBLogicError.class, () -> links.addObjectToObjectLink((DBObject) a, b, FromPtk.class)).getMessage());
        db.getPropertyProcessor().addPropertyGroup(a,
                (ObjectPropertyGroupDescriptor) PropertyUtil.getDescriptorByClass(PTKPropertyGroupDescriptor.class));
        assertTrue(links.addObjectToObjectLink((DBObject) a, b, FromPtk.class) != null);
    }

    @Test
    void objectToParameterLinksAreAddedReadUpdatedAndDeleted() throws Throwable {
        CObject a = object("ОП1", null), b = object("ОП2", null);
        // The link runs from a to b's parameter p1. Reads below look it up by the target object
        // and parameter.
        Long id = links.addObjectToParameterLink((DBObject) a, b, p1, ToParameter.class);
        try (Session s = db.getSession()) {
            // Four read variants: by ids, by entities, and the same two with an explicit session.
            // Each must return exactly this link.
            for (List<O2PLink> read : List.of(links.getO2PLinks(b.getId(), p1.getId()), links.getO2PLinks((DBObject) b, p1),
                    links.getO2PLinks(s, b.getId(), p1.getId()), links.getO2PLinks(s, (DBObject) b, p1))) {
                assertEquals(Set.of(id), ids(read));
            }
        }
        // After the update the link runs from b to a's p2. The old key (b, p1) becomes empty and
        // the new key (a, p2) holds the link.
        inTransaction(s -> links.updateO2PLinkInTransactionContext(s, s.get(O2PLink.class, id), b, a, p2));
        assertEquals(Set.of(), ids(links.getO2PLinks(b.getId(), p1.getId())));
        assertEquals(Set.of(id), ids(links.getO2PLinks(a.getId(), p2.getId())));
        links.deleteObjectToParameterLink(id);
        assertEquals(Set.of(), ids(links.getO2PLinks(a.getId(), p2.getId())));
    }

    @Test
    void parameterLinksAreAddedReadUpdatedAndDeleted() throws Throwable {
        CObject a = object("ПП1", null), b = object("ПП2", null);
        // From-links are keyed by (a, p1) and to-links by (b, p2); each key is read by ids and by
        // entities.
        Long id = links.addParameterToParameterLink((DBObject) a, p1, b, p2, Params.class);
        assertEquals(Set.of(id), ids(links.getP2PFromLinks(a.getId(), p1.getId())));
        assertEquals(Set.of(id), ids(links.getP2PFromLinks((DBObject) a, p1)));
        assertEquals(Set.of(id), ids(links.getP2PToLinks(b.getId(), p2.getId())));
        assertEquals(Set.of(id), ids(links.getP2PToLinks((DBObject) b, p2)));
        // Swaps both ends, so the link now runs from (b, p2) to (a, p1); the next lines check all
        // four ids in order.
        inTransaction(s -> links.updateP2PLinkInTransactionContext(s, s.get(P2PLink.class, id), b, a, p2, p1));
        P2PLink updated = get(db, P2PLink.class, id);
        assertEquals(List.of(b.getId(), p2.getId(), a.getId(), p1.getId()), List.of(updated.getFromObject().getId(),
                updated.getFromParameter().getId(), updated.getToObject().getId(), updated.getToParameter().getId()));
        links.deleteParameterToParameterLink(id);
        // After deletion, the from-key of the updated link is empty.
        assertEquals(Set.of(), ids(links.getP2PFromLinks(b.getId(), p2.getId())));
    }

    @Test
    void linkPropertiesOfEachKindAreSetAndReadBack() throws Throwable {
        CObject a = object("С1", null), b = object("С2", null);
        Long id = links.addObjectToObjectLink((DBObject) a, b, Unique.class);
        // A fresh Unique link already holds the values false, 0.5, 1 and "а" for the flag, real,
        // integer and string properties.
        assertEquals(List.of(false, 0.5, 1L, "а"), properties(id));
        try (Session s = db.getSession()) {
            O2OLink link = s.get(O2OLink.class, id);
            // Each property is set by the database id of the link's property row, one call per
            // value.
            links.setPropertyValue(link.getLinkPropertyById(TestLinkPlugin.BOOL).getId(), Boolean.TRUE);
            links.setPropertyValue(link.getLinkPropertyById(TestLinkPlugin.REAL).getId(), 2.5);
            links.setPropertyValue(link.getLinkPropertyById(TestLinkPlugin.INT).getId(), 7L);
            links.setPropertyValue(link.getLinkPropertyById(TestLinkPlugin.STR).getId(), "б");
        }
        assertEquals(List.of(true, 2.5, 7L, "б"), properties(id));
        // Only INT and STR are in the map, so the flag and real values keep true and 2.5.
        inTransaction(s -> links.setLinkProperties(s.get(O2OLink.class, id),
                Map.of(TestLinkPlugin.INT, 9L, TestLinkPlugin.STR, "в"), s));
        assertEquals(List.of(true, 2.5, 9L, "в"), properties(id));
    }

    @Test
    void linksByTemplateAreAddedFoundAndDeleted() throws Throwable {
        Long type = db.getTypeProcessor().addType("Шаблонный", null, "S", "", false);
        Long element = db.getHierarchyProcessor().addHierarchyElement(type, null);
        CObject target = object("Цель", null), x1 = object(element, "Ш1", null), x2 = object(element, "Ш2", null);
        // The template is a link from the type's class (COClass) to target. x1 and x2 exist before
        // it and x3 is added after it.
        Long templateId = links.addObjectToObjectLink((DBObject) get(db, COClass.class, type), target, Unique.class);
        CObject x3 = object(element, "Ш3", null);
        // A one-element array carries the quick link's id out of the lambda, which cannot assign a
        // local variable.
        Long[] quick = new Long[1];
        inTransaction(s -> {
            O2OLink template = s.get(O2OLink.class, templateId);
            // The template's search returns a link from each of x1, x2 and x3, including x3, which
            // was created after the template.
            Set<O2OLink> found = links.findAllO2OLinksByTemplate(template, s);
            assertEquals(Set.of(x1.getId(), x2.getId(), x3.getId()),
                    found.stream().map(l -> l.getFromObject().getId()).collect(Collectors.toSet()));
            // For x1 and target, a pair already among the found links, the call returns null.
            assertNull(links.addLinkByTemplateInTransaction(s, x1, target, new Unique(), null));
            quick[0] = links.addLinkByTemplateInTransactionQuickly(s, x1, x2, new Unique(), Map.of(TestLinkPlugin.STR, "ш")).getId();
            // Deleting the found links empties the template search, while the template link itself
            // stays until deleteAllLinks.
            for (O2OLink link : found) {
                links.deleteLinkInTransactionContext(s, link);
            }
        });
        try (Session s = db.getSession()) {
            assertEquals(Set.of(), links.findAllO2OLinksByTemplate(s.get(O2OLink.class, templateId), s));
        }
        assertEquals("ш", properties(quick[0]).get(3));
        // Deleting x1 also removes the quick link that runs from x1.
        db.getObjectProcessor().deleteObject(x1.getId());
        assertNull(get(db, O2OLink.class, quick[0]));
        // deleteAllLinks returns null here and also removes the template link.
        assertNull(links.deleteAllLinks(new Unique()));
        assertNull(get(db, O2OLink.class, templateId));
    }

    @Test
    void modelViewReadsObjectsLinksGroupsAndHiddenParameters() throws Throwable {
        Fixture f = new Fixture("1");
        try (Session s = db.getSession()) {
            ModelView view = new ModelView(s);
            CObject r = s.get(CObject.class, f.r.getId()), m = s.get(CObject.class, f.m.getId());
            Set<Long> roots = ids(view.getRootObjects());
            // Root objects include r and m but not r's child ch. Other tests' roots may also be
            // present, so only containment is checked.
            assertTrue(roots.containsAll(Set.of(r.getId(), m.getId())) && !roots.contains(f.ch.getId()), roots.toString());
            assertEquals(Set.of(m.getId()), ids(view.allLinkedObjects(r, Unique.class)));
            assertEquals(Set.of(r.getId()), ids(view.allLinkedToObjects(m, Unique.class)));
            // With children, m's child mc joins m.
            assertEquals(Set.of(m.getId(), f.mc.getId()), ids(view.allLinkedObjectWithChildren(r, Unique.class)));
            // Fixture also links r to m's p2, which m hides, yet only (m, p1) is returned.
            assertEquals(Set.of(new ObjectParameterPair(m, p1)), view.allLinkedParameters(r, ToParameter.class));
            // The parameter-to-parameter link from (r, p1) yields (m, p2) even though p2 is hidden
            // on m.
            assertEquals(Set.of(new ObjectParameterPair(m, p2)), view.allLinkedParameters(r, p1, Params.class));
            // Pairs compare by value: two new empty objects with the same parameter are equal.
            assertEquals(new ObjectParameterPair(new CObject(), p1), new ObjectParameterPair(new CObject(), p1));
            assertEquals(Set.of(r.getId()), ids(view.getLinkedObjectsToParameter(m, p1, ToParameter.class)));
            Set<Long> holders = ids(view.allObjectHasPropertyGroup(PTKPropertyGroupDescriptor.class));
            // r received the PTK group in Fixture and m did not. The cached lookup on the next
            // line must give the same set.
            assertTrue(holders.contains(r.getId()) && !holders.contains(m.getId()), holders.toString());
            assertEquals(holders, ids(view.allObjectHasPropertyGroupUsingCache(PTKPropertyGroupDescriptor.class)));
            assertEquals(Set.of(p2.getId()), view.getHiddenParameters(m));
        }
    }

    @Test
    void modelViewCacheSwitchesAndClearsGiveTheUncachedAnswers() throws Throwable {
        Fixture f = new Fixture("2");
        try (Session s = db.getSession()) {
            ModelView view = new ModelView(s);
            CObject r = s.get(CObject.class, f.r.getId()), m = s.get(CObject.class, f.m.getId());
            // Seven answers are collected in a fixed order. Index 6 is r's value of the overridden
            // property.
            Supplier<List<Object>> answers = () -> List.of(view.getHiddenParameters(m),
                    ids(view.getP2PLinks(r, p1)), ids(view.getP2PToLinks(m, p2)),
                    ids(view.getLinkedObjectsToParameter(m, p1, ToParameter.class)),
                    view.allLinkedParameters(r, ToParameter.class),
                    ids(view.allObjectHasPropertyGroupUsingCache(PTKPropertyGroupDescriptor.class)),
                    view.getActualPropertyValue(r, s.get(CF2Property.class, overridden)));
            // With the cache disabled, these answers are the reference. Index 6 must be the 5 that
            // Fixture set.
            view.setDisableCache(true);
            List<Object> uncached = answers.get();
            assertEquals(5L, uncached.get(6));
            view.setDisableCache(false);
            // With the cache on and cleared, the answers must match the reference, both on the
            // first fill and again after another clear.
            view.clearCache();
            assertEquals(uncached, answers.get());
            view.clearCache();
            assertEquals(uncached, answers.get());
            // Five cache kinds are switched off, then object-level O2P caching as well. After each
            // clear the answers must still match the reference.
            view.setCacheHiddenParameters(false);
            view.setCacheP2PLinks(false);
            view.setCacheO2PLinks(false);
            view.setCacheHiddenPropertyGroups(false);
            view.setCacheObjectPropertyOverrides(false);
            view.clearCache();
            assertEquals(uncached, answers.get());
            view.setCacheO2PLinksForObject(false);
            view.clearCache();
            assertEquals(uncached, answers.get());
        }
    }

    /** Объекты для ModelView: r и m в корне, ch и mc - их дети; связи от r к m; у r группа ПТК и переопределённое свойство; у m скрыт П2. */
    private static class Fixture {
        final CObject r, ch, m, mc;

        /**
         * The suffix keeps object names distinct between the two ModelView tests, which share one
         * database.
         */
        Fixture(String suffix) throws Throwable {
            r = object("Источник" + suffix, null);
            ch = object("Ребёнок источника" + suffix, r);
            m = object("Приёмник" + suffix, null);
            mc = object("Ребёнок приёмника" + suffix, m);
            // p2 is hidden on m before any links are added.
            db.getObjectProcessor().hideParameter(m.getId(), p2.getId());
            links.addObjectToObjectLink((DBObject) r, m, Unique.class);
            links.addObjectToParameterLink((DBObject) r, m, p1, ToParameter.class);
            links.addObjectToParameterLink((DBObject) r, m, p2, ToParameter.class);
            links.addParameterToParameterLink((DBObject) r, p1, m, p2, Params.class);
            db.getPropertyProcessor().addPropertyGroup(r,
                    (ObjectPropertyGroupDescriptor) PropertyUtil.getDescriptorByClass(PTKPropertyGroupDescriptor.class));
            // On r the property value is overridden with 5, so r's actual value differs from the
            // group's own value.
            db.getPropertyProcessor().overridePropertyValue(get(db, CF2Property.class, overridden), r, 5L);
        }
    }
}
