/*
 * Exercises copy and paste through TransferProcessor on a fresh HSQL database named "transfer"
 * that also loads this package's TestLinkPlugin. The copied items are objects, types, hierarchy
 * elements, property groups and links. start builds the shared types, parameters and hierarchy
 * elements once. Each test then creates its own objects through object(), whose static counter
 * keeps tech numbers distinct. copy and paste run TransferCopyTask and TransferPasteTask on a
 * separate thread, each with a new CopyPasteProcessProvider, and they share one processor, so each
 * paste reads whatever the last copy left. Results are checked with HQL in fresh sessions through
 * query and single.
 */
package ru.evnozo.cf2.plugin.model.objects.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.evnozo.cf2.plugin.model.objects.ModelPluginRunner.*;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.hibernate.Session;
import org.hibernate.query.Query;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.evnozo.cf2.plugin.model.objects.COClass;
import ru.evnozo.cf2.plugin.model.objects.CObject;
import ru.evnozo.cf2.plugin.model.objects.HierarchyElement;
import ru.evnozo.cf2.plugin.model.objects.IDBObjects;
import ru.evnozo.cf2.plugin.model.objects.ModelPluginRunner;
import ru.evnozo.cf2.plugin.model.objects.Parameter;
import ru.evnozo.cf2.plugin.model.objects.ParameterOrigin;
import ru.evnozo.cf2.plugin.model.objects.ParameterType;
import ru.evnozo.cf2.plugin.model.objects.link.Link;
import ru.evnozo.cf2.plugin.model.objects.link.O2OLink;
import ru.evnozo.cf2.plugin.model.objects.link.O2PLink;
import ru.evnozo.cf2.plugin.model.objects.link.P2PLink;
import ru.evnozo.cf2.plugin.model.objects.prop.ClassParameterPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.ObjectPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.ObjectPropertyGroupDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.ParameterPropertyGroupDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.PropertyUtil;
import ru.evnozo.cf2.plugin.model.objects.prop.predefined.ManualInputPropertyGroupDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.predefined.PTKPropertyGroupDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.predefined.TUParameter;
import ru.evnozo.cf2.plugin.model.objects.transfer.cont.CF2ClassesTreeContainer;
import ru.evnozo.cf2.plugin.model.objects.transfer.cont.CF2TreeContainer;
import ru.evnozo.cf2.plugin.model.objects.transfer.cont.LinkContainer;
import ru.evnozo.cf2.plugin.model.objects.transfer.cont.ParameterContainer;
import ru.evnozo.cf2.plugin.model.objects.transfer.ent.O2OLinkEntry;
import ru.evnozo.cf2.plugin.model.objects.transfer.ent.O2PLinkEntry;
import ru.evnozo.cf2.plugin.model.objects.transfer.ent.ObjectPropertyGroupEntry;
import ru.evnozo.cf2.plugin.model.objects.transfer.ent.P2PLinkEntry;
import ru.evnozo.cf2.plugin.model.objects.transfer.ent.ParameterEntry;

/**
 * Копирование и вставка через буфер обмена: типы Шкаф > Модуль (параметры Вход, Выход) > Канал
 * (параметр Знач, на нём ТУ), элементы иерархии по ним, у каждого теста свои объекты.
 */
class TransferTest {
    /**
     * Built from CF2TreeContainer with its simple name as the human-readable name. It is used only
     * to ask whether a cancelled copy put a tree on the clipboard.
     */
    private static final DataFlavor TREE = new DataFlavor(CF2TreeContainer.class, CF2TreeContainer.class.getSimpleName());
    /**
     * The descriptor class name is compared against groupDescriptorClassH, which the queries below
     * read as a class-name string.
     */
    private static final String PTK = PTKPropertyGroupDescriptor.class.getName();
    private static IDBObjects db;
    /**
     * A single processor is shared by all tests. The paste or clipboard read in a test therefore
     * sees the content of the most recent copy.
     */
    private static final ITransferProcessor processor = new TransferProcessor();
    /**
     * Ids of the types Шкаф, Модуль and Канал and of their hierarchy elements, which form the
     * chain heCab > heMod > heCh.
     */
    private static Long cab, mod, ch, heCab, heMod, heCh;
    private static Parameter in, out, val;

    @BeforeAll
    static void start() throws Throwable {
        // Registers TestLinkPlugin by class name next to the model plugins, so its O2O, O2P and
        // P2P link types can be used in the tests.
        db = dbObjects(ModelPluginRunner.start(newDatabase("transfer"), MODEL, HSQL, PROJECT_GROUPS, TestLinkPlugin.class.getName()));
        cab = db.getTypeProcessor().addType("Шкаф", null, "", "CAB", false);
        // The tag prefixes CAB, MOD and CH are set here. CH reappears later as the tag prefix of
        // the pasted copy of Канал.
        mod = db.getTypeProcessor().addType("Модуль", null, "модуль", "MOD", false);
        ch = db.getTypeProcessor().addType("Канал", null, "", "CH", false);
        in = get(db, Parameter.class, db.getParameterProcessor().addParameter(mod, ParameterType.INT, ParameterOrigin.IN, "Вход", "IN", ""));
        out = get(db, Parameter.class, db.getParameterProcessor().addParameter(mod, ParameterType.INT, ParameterOrigin.OUT, "Выход", "OUT", ""));
        val = get(db, Parameter.class, db.getParameterProcessor().addParameter(ch, ParameterType.INT, ParameterOrigin.IN, "Знач", "V", ""));
        // A TU group on val at class level. The property-group test later copies it by looking up
        // the ClassParameterPropertyGroup bound to val.
        db.getPropertyProcessor().addPropertyGroup(val, (ParameterPropertyGroupDescriptor) PropertyUtil.getDescriptorByClass(TUParameter.class));
        db.getPropertyProcessor().addPropertyGroup(get(db, COClass.class, ch), (ObjectPropertyGroupDescriptor) PropertyUtil.getDescriptorByClass(PTKPropertyGroupDescriptor.class));
        // heCab is the root element, heMod sits under it and heCh sits under heMod. object()
        // always pairs an object with one of these elements.
        heCab = db.getHierarchyProcessor().addHierarchyElement(cab, null);
        heMod = db.getHierarchyProcessor().addHierarchyElement(mod, heCab);
        heCh = db.getHierarchyProcessor().addHierarchyElement(ch, heMod);
    }

    @Test
    void objectWithItsTreeGroupsHiddenParameterAndLinksPastesUnderAnotherParent() throws Throwable {
        // A and B are top-level cabinets, M is a module under A, and K is a channel under M. Only
        // M's subtree is copied.
        CObject a = object(null, heCab, "A"), b = object(null, heCab, "B"), m = object(a, heMod, "M"), k = object(m, heCh, "K");
        db.getPropertyProcessor().addPropertyGroup(m, (ObjectPropertyGroupDescriptor) PropertyUtil.getDescriptorByClass(PTKPropertyGroupDescriptor.class));
        db.getPropertyProcessor().addPropertyGroup(k, val, (ParameterPropertyGroupDescriptor) PropertyUtil.getDescriptorByClass(ManualInputPropertyGroupDescriptor.class));
        // Hides the type's parameter out on the object M, so the test can check that the pasted
        // copy hides it as well.
        db.getObjectProcessor().hideParameter(m.getId(), out.getId());
        // Each link gets a distinct weight (7, 8 and 9), so every link can be identified after the
        // paste. The O2O and O2P links join M to A, which lies outside the copied subtree, while
        // the P2P link runs from M.in to K.val inside it.
        weight(db.getLinkProcessor().addObjectToObjectLink(m, a, TestLinkPlugin.O2O.class), O2OLink.class, 7L);
        weight(db.getLinkProcessor().addObjectToParameterLink(a, m, in, TestLinkPlugin.O2P.class), O2PLink.class, 8L);
        weight(db.getLinkProcessor().addParameterToParameterLink(m, in, k, val, TestLinkPlugin.P2P.class), P2PLink.class, 9L);

        // Reloaded after the group, hidden parameter and links were added above.
        copy(get(db, CObject.class, m.getId()));
        // A null flavor asks the paste task to choose the flavor itself.
        TransferResult result = paste(get(db, CObject.class, b.getId()), null);

        assertEquals("", result.getErrors());
        // single asserts exactly one child, so the paste created one copy of M under B and one
        // copy of K under it.
        CObject m2 = (CObject) single("from CObject c where c.parent.id = ?1", b.getId());
        CObject k2 = (CObject) single("from CObject c where c.parent.id = ?1", m2.getId());
        assertEquals(m2.getId(), result.getResultID());
        assertNotEquals(m.getId(), m2.getId());
        assertNotEquals(k.getId(), k2.getId());
        // Name, tech number and hierarchy element are all kept. The tech number equals the
        // original's, so it is not regenerated on paste.
        assertEquals(List.of("M", m.getTechNumber(), heMod, "K", k.getTechNumber(), heCh),
                List.of(m2.getName(), m2.getTechNumber(), m2.getHierarchyElement().getId(), k2.getName(), k2.getTechNumber(), k2.getHierarchyElement().getId()));
        assertEquals(PTK, ((ObjectPropertyGroup) single("from ObjectPropertyGroup g where g.boundObject.id = ?1", m2.getId())).getGroupDescriptorClassH());
        single("from ObjectParameterPropertyGroup g where g.boundObject.id = ?1 and g.boundParameter.id = ?2", k2.getId(), val.getId());
        // The copy hides the same Parameter out, because parameters belong to the type and not to
        // the object.
        assertEquals(List.of(out), List.copyOf(get(db, CObject.class, m2.getId()).getHiddenParameters()));
        O2OLink o2o = (O2OLink) single("from O2OLink l where l.fromObject.id = ?1", m2.getId());
        O2PLink o2p = (O2PLink) single("from O2PLink l where l.toObject.id = ?1", m2.getId());
        P2PLink p2p = (P2PLink) single("from P2PLink l where l.fromObject.id = ?1", m2.getId());
        // The ends outside the subtree stay on A. The O2P link now ends at M2's in. The P2P link
        // is re-pointed to K2, because K was copied too. The weights 7, 8 and 9 carry over.
        assertEquals(List.of(a.getId(), 7L, a.getId(), in, 8L, in, k2.getId(), val, 9L),
                List.of(o2o.getToObject().getId(), o2o.getIntegerProperty(1), o2p.getFromObject().getId(), o2p.getToParameter(),
                        o2p.getIntegerProperty(1), p2p.getFromParameter(), p2p.getToObject().getId(), p2p.getToParameter(), p2p.getIntegerProperty(1)));
    }

    @Test
    void severalObjectsCopiedAtOncePasteTogether() throws Throwable {
        CObject a = object(null, heCab, "A"), b = object(null, heCab, "B");
        CObject m = object(a, heMod, "M"), n = object(a, heMod, "N");

        // Copies M and N in one task, so a single paste must create both under B.
        run(new TransferCopyForSeveralObjectsTask(List.of(get(db, CObject.class, m.getId()), get(db, CObject.class, n.getId())), processor, provider()));
        TransferResult result = paste(get(db, CObject.class, b.getId()), null);

        assertEquals("", result.getErrors());
        // Ordering by name makes the expected list ["M", "N"] deterministic.
        assertEquals(List.of("M", "N"), query("select c.name from CObject c where c.parent.id = ?1 order by c.name", b.getId()));
    }

    @Test
    void typeWithParametersAndGroupsAndHierarchyElementPaste() throws Throwable {
        // Стойка has a null tag prefix and no hierarchy children. It serves as the paste target
        // for the type, and heRack serves as the target for the element.
        Long rack = db.getTypeProcessor().addType("Стойка", null, "", null, false);
        Long heRack = db.getHierarchyProcessor().addHierarchyElement(rack, null);
        Long panel = db.getTypeProcessor().addType("Щит", null, "", null, false);
        // Adds a second branch, Щит > Модуль > Канал, and puts the PTK group on the Модуль element
        // of this branch.
        Long hePanelMod = db.getHierarchyProcessor().addHierarchyElement(mod, db.getHierarchyProcessor().addHierarchyElement(panel, null));
        db.getHierarchyProcessor().addHierarchyElement(ch, hePanelMod);
        db.getPropertyProcessor().addHierarchyElementPropertyGroup(get(db, HierarchyElement.class, hePanelMod),
                (ObjectPropertyGroupDescriptor) PropertyUtil.getDescriptorByClass(PTKPropertyGroupDescriptor.class));

        // The type Канал is pasted under the type Стойка. After that, the hierarchy element Модуль
        // of the Щит branch is pasted under heRack.
        copy(get(db, COClass.class, ch));
        TransferResult type = paste(get(db, COClass.class, rack), null);
        copy(get(db, HierarchyElement.class, hePanelMod));
        TransferResult element = paste(get(db, HierarchyElement.class, heRack), null);

        assertEquals("", type.getErrors() + element.getErrors());
        COClass ch2 = (COClass) single("from COClass c where c.parent.id = ?1", rack);
        // The copy gets the name "Канал 1" but keeps the tag prefix CH. The result id is the new
        // class id.
        assertEquals(List.of("Канал 1", "CH", type.getResultID()), List.of(ch2.getName(), ch2.getTagPrefix(), ch2.getId()));
        Parameter val2 = (Parameter) single("from Parameter p where p.parentClass.id = ?1", ch2.getId());
        assertEquals(List.of("Знач", "V", ParameterOrigin.IN), List.of(val2.getName(), val2.getTagSuffix(), val2.getOrigin()));
        // The parameter Знач is copied with its suffix and origin, and so is its class-level TU
        // group bound to the new parameter.
        single("from ClassParameterPropertyGroup g where g.boundParameter.id = ?1", val2.getId());
        single("from ClassPropertyGroup g where g.boundClass.id = ?1 and g.groupDescriptorClassH = ?2", ch2.getId(), PTK);
        HierarchyElement mod2 = (HierarchyElement) single("from HierarchyElement h where h.parent.id = ?1", heRack);
        // The pasted hierarchy element and its child still refer to the types Модуль and Канал
        // themselves, not to copies of them. Only the element tree and its PTK group are
        // duplicated.
        assertEquals(List.of(mod, element.getResultID(), ch), List.of(mod2.getElementClass().getId(), mod2.getId(),
                ((HierarchyElement) single("from HierarchyElement h where h.parent.id = ?1", mod2.getId())).getElementClass().getId()));
        single("from HierarchyElementPropertyGroup g where g.hierarchyElement.id = ?1 and g.groupDescriptorClassH = ?2", mod2.getId(), PTK);
    }

    @Test
    void propertyGroupsPasteOntoAnotherParameterAndObjectAndAForeignTargetIsRefused() throws Throwable {
        CObject a = object(null, heCab, "A"), m = object(a, heMod, "M"), n = object(a, heMod, "N");
        Long ptk = db.getPropertyProcessor().addPropertyGroup(m, (ObjectPropertyGroupDescriptor) PropertyUtil.getDescriptorByClass(PTKPropertyGroupDescriptor.class));

        // Copies the TU group bound to val and pastes it onto the parameter in of the type Модуль.
        // The target is given as a ParameterEntry with an explicit flavor.
        copy(get(db, ClassParameterPropertyGroup.class, (Long) single("select g.id from ClassParameterPropertyGroup g where g.boundParameter.id = ?1", val.getId())));
        TransferResult parameterGroup = paste(new ParameterEntry(get(db, COClass.class, mod), in), ITransferProcessor.PARAMETER_PROPRTY_GROUP_FLAVOR);
        // ObjectPropertyGroupEntry pairs the object M with its PTK group, and that group is pasted
        // onto N.
        copy(new ObjectPropertyGroupEntry(get(db, CObject.class, m.getId()), get(db, ObjectPropertyGroup.class, ptk)));
        TransferResult objectGroup = paste(get(db, CObject.class, n.getId()), ITransferProcessor.OBJECT_PROPERTY_GROUP_FLAVOR);

        assertEquals("", parameterGroup.getErrors() + objectGroup.getErrors());
        // The result id is the new class-parameter group on in with the TU descriptor.
        assertEquals(parameterGroup.getResultID(), single("select g.id from ClassParameterPropertyGroup g where g.boundParameter.id = ?1 and g.groupDescriptorClassH = ?2",
                in.getId(), TUParameter.class.getName()));
        assertEquals(objectGroup.getResultID(), single("select g.id from ObjectPropertyGroup g where g.boundObject.id = ?1", n.getId()));
        // The clipboard still holds the object group, and the target is a ParameterEntry whose
        // owner is the object n. getFromClipBoardAndUnPack refuses this by throwing, not by
        // returning errors in a TransferResult.
        ETransferException refused = assertThrows(ETransferException.class,
                () -> processor.getFromClipBoardAndUnPack(new ParameterEntry(n, in), provider()));
        assertEquals("Невозможно вставить объект к объекту типа " + ParameterEntry.class.getName(), refused.getMessage());
    }

    @Test
    void linksOfEachKindPasteOntoAnotherOwnerAndAreFoundByTheirContainer() throws Throwable {
        CObject a = object(null, heCab, "A"), m = object(a, heMod, "M"), n = object(a, heMod, "N"), k = object(m, heCh, "K");
        // Weights 7, 8 and 9 mark the three links. All three links start at M, and the O2P and P2P
        // links end at K.val.
        Long o2o = weight(db.getLinkProcessor().addObjectToObjectLink(m, a, TestLinkPlugin.O2O.class), O2OLink.class, 7L);
        Long o2p = weight(db.getLinkProcessor().addObjectToParameterLink(m, k, val, TestLinkPlugin.O2P.class), O2PLink.class, 8L);
        Long p2p = weight(db.getLinkProcessor().addParameterToParameterLink(m, in, k, val, TestLinkPlugin.P2P.class), P2PLink.class, 9L);
        CObject mm = get(db, CObject.class, m.getId()), nn = get(db, CObject.class, n.getId());

        // copyLink also checks that the clipboard container resolves back to the original link
        // before anything is pasted.
        copyLink(new O2OLinkEntry(mm, get(db, O2OLink.class, o2o)), ITransferProcessor.O2O_LINK_FLAVOR, o2o);
        assertEquals("", paste(nn, ITransferProcessor.O2O_LINK_FLAVOR).getErrors());
        copyLink(new O2PLinkEntry(mm, null, get(db, O2PLink.class, o2p)), ITransferProcessor.O2P_LINK_FLAVOR, o2p);
        // The target entry names only the new start object, N. The P2P target names N and its
        // parameter in, with no link.
        assertEquals("", paste(new O2PLinkEntry(nn), ITransferProcessor.O2P_LINK_FLAVOR).getErrors());
        copyLink(new P2PLinkEntry(mm, in, get(db, P2PLink.class, p2p)), ITransferProcessor.P2P_LINK_FLAVOR, p2p);
        assertEquals("", paste(new P2PLinkEntry(nn, in, null), ITransferProcessor.P2P_LINK_FLAVOR).getErrors());

        O2OLink o2o2 = (O2OLink) single("from O2OLink l where l.fromObject.id = ?1", n.getId());
        O2PLink o2p2 = (O2PLink) single("from O2PLink l where l.fromObject.id = ?1", n.getId());
        P2PLink p2p2 = (P2PLink) single("from P2PLink l where l.fromObject.id = ?1", n.getId());
        // The new links start at N but keep the far ends of the originals (A and K.val) and their
        // weights. The P2P link starts at N's in.
        assertEquals(List.of(a.getId(), 7L, k.getId(), val, 8L, in, k.getId(), val, 9L),
                List.of(o2o2.getToObject().getId(), o2o2.getIntegerProperty(1), o2p2.getToObject().getId(), o2p2.getToParameter(), o2p2.getIntegerProperty(1),
                        p2p2.getFromParameter(), p2p2.getToObject().getId(), p2p2.getToParameter(), p2p2.getIntegerProperty(1)));
    }

    @Test
    void linkContainersLookForTheLinkBetweenTheEndsFoundAtTheTarget() throws Throwable {
        // Each link from M has a twin from N with the same other ends. findEqual must pick the
        // twin once the start end is mapped to N.
        CObject a = object(null, heCab, "A"), m = object(a, heMod, "M"), n = object(a, heMod, "N"), k = object(m, heCh, "K");
        Long o2o = db.getLinkProcessor().addObjectToObjectLink(m, a, TestLinkPlugin.O2O.class);
        Long o2oOfN = db.getLinkProcessor().addObjectToObjectLink(n, a, TestLinkPlugin.O2O.class);
        Long p2p = db.getLinkProcessor().addParameterToParameterLink(m, in, k, val, TestLinkPlugin.P2P.class);
        Long p2pOfN = db.getLinkProcessor().addParameterToParameterLink(n, in, k, val, TestLinkPlugin.P2P.class);
        Long o2p = db.getLinkProcessor().addObjectToParameterLink(m, k, val, TestLinkPlugin.O2P.class);
        Long o2pOfN = db.getLinkProcessor().addObjectToParameterLink(n, k, val, TestLinkPlugin.O2P.class);
        CObject mm = get(db, CObject.class, m.getId());

        // Nothing is pasted here. Each link is only copied, and its container is read back and
        // resolved against N.
        copy(new O2OLinkEntry(mm, get(db, O2OLink.class, o2o)));
        assertEquals(o2oOfN, findFrom(n, (LinkContainer) processor.getFromClipboard(ITransferProcessor.O2O_LINK_FLAVOR)));
        copy(new P2PLinkEntry(mm, in, get(db, P2PLink.class, p2p)));
        assertEquals(p2pOfN, findFrom(n, (LinkContainer) processor.getFromClipboard(ITransferProcessor.P2P_LINK_FLAVOR)));
        copy(new O2PLinkEntry(mm, null, get(db, O2PLink.class, o2p)));
        assertEquals(o2pOfN, findFrom(n, (LinkContainer) processor.getFromClipboard(ITransferProcessor.O2P_LINK_FLAVOR)));
    }

    @Test
    void classLinksAreFoundByTheClassEndsAndPackingLeavesTheClassLinksAsTheyAre() throws Throwable {
        COClass src = get(db, COClass.class, db.getTypeProcessor().addType("Источник", null, "", "SRC", false));
        COClass blk = get(db, COClass.class, db.getTypeProcessor().addType("Блок", null, "", "BLK", false));
        Parameter bIn = get(db, Parameter.class, db.getParameterProcessor().addParameter(blk.getId(), ParameterType.INT, ParameterOrigin.IN, "Вход", "BIN", ""));
        Parameter bOut = get(db, Parameter.class, db.getParameterProcessor().addParameter(blk.getId(), ParameterType.INT, ParameterOrigin.OUT, "Выход", "BOUT", ""));
        Long o2o = db.getLinkProcessor().addObjectToObjectLink(src, blk, TestLinkPlugin.O2O.class);
        Long o2p = db.getLinkProcessor().addObjectToParameterLink(src, blk, bIn, TestLinkPlugin.O2P.class);
        Long p2p = db.getLinkProcessor().addParameterToParameterLink(blk, bOut, blk, bIn, TestLinkPlugin.P2P.class);

        CopyPasteProcessProvider provider = provider();
        try {
            // For blk, allO2PLinks and allP2PLinks return exactly the class-level O2P and P2P
            // links made above, compared as sets of ids.
            assertEquals(Set.of(o2p), ids(provider.allO2PLinks(blk)));
            assertEquals(Set.of(p2p), ids(provider.allP2PLinks(blk)));
            new CF2ClassesTreeContainer().pack(blk, provider);
            COClass loaded = provider.getSession().load(COClass.class, blk.getId());
            // After packing, blk reloaded in the provider's session has an empty linksFrom, and
            // its linksTo holds only the O2O link from src.
            assertEquals(List.of(Set.of(), Set.of(o2o)), List.of(ids(loaded.getLinksFrom()), ids(loaded.getLinksTo())));
            CObject target = object(null, heCab, "Цель"), from = object(null, heCab, "Начало");
            Long toTarget = db.getLinkProcessor().addObjectToObjectLink(from, target, TestLinkPlugin.O2O.class);
            // The same check for an object: packing target leaves its one incoming O2O link in
            // linksTo, and linksFrom stays empty.
            new CF2TreeContainer().pack(target, provider);
            CObject packed = provider.getSession().load(CObject.class, target.getId());
            assertEquals(List.of(Set.of(), Set.of(toTarget)), List.of(ids(packed.getLinksFrom()), ids(packed.getLinksTo())));
        } finally {
            // Closed in finally so that a failed assertion does not leave the provider's session
            // open.
            provider.closeSession();
        }
    }

    @Test
    void classHidingAnInheritedParameterKeepsItHiddenWhenPasted() throws Throwable {
        Long box = db.getTypeProcessor().addType("Корпус", null, "", "BOX", false);
        Long pwr = db.getParameterProcessor().addParameter(box, ParameterType.INT, ParameterOrigin.IN, "Питание", "PWR", "");
        // Крышка is a subtype of Корпус and hides the parameter Питание, which it inherits.
        Long lid = db.getTypeProcessor().addType("Крышка", box, "", "LID", false);
        db.getTypeProcessor().hideParameter(lid, pwr);
        Long store1 = db.getTypeProcessor().addType("Склад 1", null, "", null, false);
        Long store2 = db.getTypeProcessor().addType("Склад 2", null, "", null, false);

        // The first route copies the type through the clipboard onto Склад 1. The second packs and
        // unpacks a CF2ClassesTreeContainer directly onto Склад 2, with a separate provider
        // session for each step.
        copy(get(db, COClass.class, box));
        assertEquals("", paste(get(db, COClass.class, store1), null).getErrors());
        CF2ClassesTreeContainer classes = new CF2ClassesTreeContainer();
        CopyPasteProcessProvider provider = provider();
        classes.pack(get(db, COClass.class, lid), provider);
        provider.closeSession();
        provider = provider();
        assertEquals("", classes.unPack(get(db, COClass.class, store2), provider).getErrors());
        provider.closeSession();

        for (Long store : List.of(store1, store2)) {
            COClass box2 = (COClass) single("from COClass c where c.parent.id = ?1", store);
            COClass lid2 = (COClass) single("from COClass c where c.parent.id = ?1", box2.getId());
            Parameter pwr2 = (Parameter) single("from Parameter p where p.parentClass.id = ?1", box2.getId());
            // In both stores the copy of Крышка hides pwr2, which is the copied Питание of the new
            // Корпус, not the original parameter.
            assertEquals(List.of(pwr2), List.copyOf(get(db, COClass.class, lid2.getId()).getHiddenParameters()));
        }
    }

    @Test
    void parameterWithoutSuffixIsFoundByItsContainer() throws Throwable {
        Long sensor = db.getTypeProcessor().addType("Датчик", null, "", "SNS", false);
        // The tag suffix is null, so findEqual must match the packed container to this parameter
        // without a suffix.
        Parameter p = get(db, Parameter.class, db.getParameterProcessor().addParameter(sensor, ParameterType.INT, ParameterOrigin.IN, "Без суффикса", null, ""));
        CopyPasteProcessProvider provider = provider();
        try {
            ParameterContainer container = new ParameterContainer();
            container.pack(p, provider);
            assertEquals(p.getId(), provider.findEqual(container).getId());
        } finally {
            provider.closeSession();
        }
    }

    @Test
    void cancelledCopyLeavesTheClipboardAndCancelledPasteAddsNothing() throws Throwable {
        CObject a = object(null, heCab, "A"), b = object(null, heCab, "B"), m = object(a, heMod, "M");
        // A plain string is put on the clipboard first, so the test can show that a cancelled copy
        // leaves it in place.
        processor.copyToClipboard(new StringSelection("прежнее"));
        TransferCopyTask copy = new TransferCopyTask(get(db, CObject.class, m.getId()), processor, provider());
        // Cancelled before it runs, so the copy task must place nothing on the clipboard.
        copy.cancel();
        run(copy);
        assertFalse(processor.isDataFlavorAvailable(TREE));
        assertEquals("прежнее", processor.getFromClipboard(DataFlavor.stringFlavor));

        copy(get(db, CObject.class, m.getId()));
        TransferPasteTask paste = new TransferPasteTask(get(db, CObject.class, b.getId()), null, processor, provider());
        // A paste cancelled before it runs reports "Действие отменено." as its error and creates
        // no child under B.
        paste.cancel();
        assertEquals("Действие отменено.", run(paste).getErrors());
        assertTrue(query("from CObject c where c.parent.id = ?1", b.getId()).isEmpty());
    }

    /**
     * Incremented before use, so the first object gets the tech number "<name>-1". Tech numbers
     * stay distinct across all tests in the shared database.
     */
    private static int counter;

    private static CObject object(CObject parent, Long he, String name) throws Throwable {
        // A null parent makes a top-level object. The tech number is the name plus the counter,
        // for example "A-1".
        return get(db, CObject.class, db.getObjectProcessor().addObject(parent == null ? null : parent.getId(), he, name, name + "-" + ++counter, ""));
    }

    /** Ставит свойству 1 связи значение; возвращает id связи. */
    private static Long weight(Long linkId, Class<? extends Link> type, Long value) throws Throwable {
        // Looks up the link's property with plugin id 1 and passes that property's own id to
        // setPropertyValue.
        db.getLinkProcessor().setPropertyValue(get(db, type, linkId).getLinkPropertyById(1).getId(), value);
        return linkId;
    }

    /** Копирует связь; её контейнер из буфера находит в базе её же. */
    private static void copyLink(Object entry, DataFlavor flavor, Long id) throws Exception {
        copy(entry);
        CopyPasteProcessProvider provider = provider();
        // The container read from the clipboard must resolve, through findEqual, back to the same
        // link id that was copied.
        assertEquals(id, provider.findEqual((LinkContainer) processor.getFromClipboard(flavor)).getId());
        provider.closeSession();
    }

    /** Ищет в базе связь из буфера, когда её начало вставлено как объект from. */
    private static Long findFrom(CObject from, LinkContainer link) {
        CopyPasteProcessProvider provider = provider();
        try {
            // Maps the container's start object to from, as if that start had been pasted as from.
            // findEqual then resolves the link between from and the container's other ends.
            provider.updateUnPackedMap(link.getFromObject(), from);
            return provider.findEqual(link).getId();
        } finally {
            provider.closeSession();
        }
    }

    /**
     * Each call opens a new provider on the shared db. Code that uses one directly closes its
     * session with closeSession.
     */
    private static CopyPasteProcessProvider provider() {
        return new CopyPasteProcessProvider(db);
    }

    private static void copy(Object object) throws Exception {
        run(new TransferCopyTask(object, processor, provider()));
    }

    private static TransferResult paste(Object parent, DataFlavor flavor) throws Exception {
        return run(new TransferPasteTask(parent, flavor, processor, provider()));
    }

    /** Задача идёт в своём потоке, как у программы. */
    private static <T> T run(Callable<T> task) throws Exception {
        // A single-thread executor runs the task off the test thread. get waits for the result and
        // rethrows a task failure wrapped in ExecutionException.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            return executor.submit(task).get();
        } finally {
            // shutdown runs even when get throws, so no executor thread is left behind.
            executor.shutdown();
        }
    }

    private static List<?> query(String hql, Object... values) {
        try (Session session = db.getSession()) {
            Query<?> query = session.createQuery(hql);
            // Binds the values to the positional parameters ?1 to ?n in order. For example, values
            // (b, name) bind ?1 = b and ?2 = name.
            for (int i = 0; i < values.length; i++) {
                query.setParameter(i + 1, values[i]);
            }
            return query.list();
        }
    }

    private static Object single(String hql, Object... values) {
        List<?> list = query(hql, values);
        // Asserts exactly one row. On failure the message shows the HQL and the rows that were
        // found.
        assertEquals(1, list.size(), hql + " " + list);
        return list.get(0);
    }
}
