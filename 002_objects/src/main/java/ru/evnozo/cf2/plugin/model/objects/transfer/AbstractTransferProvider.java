/*
 * Base provider for copy and paste of model objects through transfer containers. A constructor
 * sets the session and ModelView, then registers default mappings from object class to container
 * class. getContainerFor uses these mappings to build an empty container for a source object.
 * During a transfer, two identity caches record which container a DBObject was packed into and
 * which DBObject a container was unpacked to, and findEqual checks the second cache before asking
 * the container to search. Processor getters delegate to the model plugin, and resetSession swaps
 * the session and ModelView together.
 */
package ru.evnozo.cf2.plugin.model.objects.transfer;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.g4.utils.log.LoggingUtils;
import ru.evnozo.cf2.plugin.model.objects.COClass;
import ru.evnozo.cf2.plugin.model.objects.CObject;
import ru.evnozo.cf2.plugin.model.objects.DBObject;
import ru.evnozo.cf2.plugin.model.objects.HierarchyElement;
import ru.evnozo.cf2.plugin.model.objects.IDBObjects;
import ru.evnozo.cf2.plugin.model.objects.IHierarchyProcessor;
import ru.evnozo.cf2.plugin.model.objects.ILinkProcessor;
import ru.evnozo.cf2.plugin.model.objects.IObjectProcessor;
import ru.evnozo.cf2.plugin.model.objects.IParameterProcessor;
import ru.evnozo.cf2.plugin.model.objects.IPropertyProcessor;
import ru.evnozo.cf2.plugin.model.objects.ITypeProcessor;
import ru.evnozo.cf2.plugin.model.objects.MethodsWorkTimeStatistic;
import ru.evnozo.cf2.plugin.model.objects.ModelView;
import ru.evnozo.cf2.plugin.model.objects.Parameter;
import ru.evnozo.cf2.plugin.model.objects.link.LinkDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.ClassParameterPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.ClassPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.HierarchyElementPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.transfer.cont.CF2TransferContainer;
import ru.evnozo.cf2.plugin.model.objects.transfer.cont.COClassContainer;
import ru.evnozo.cf2.plugin.model.objects.transfer.cont.CObjectContainer;
import ru.evnozo.cf2.plugin.model.objects.transfer.cont.DBObjectContainer;
import ru.evnozo.cf2.plugin.model.objects.transfer.cont.HierarchyElementContainer;
import ru.evnozo.cf2.plugin.model.objects.transfer.cont.O2OLinkContainer;
import ru.evnozo.cf2.plugin.model.objects.transfer.cont.O2PLinkContainer;
import ru.evnozo.cf2.plugin.model.objects.transfer.cont.ObjectPropertyGroupContainer;
import ru.evnozo.cf2.plugin.model.objects.transfer.cont.P2PLinkContainer;
import ru.evnozo.cf2.plugin.model.objects.transfer.cont.ParameterContainer;
import ru.evnozo.cf2.plugin.model.objects.transfer.cont.ParameterPropertyGroupContainer;
import ru.evnozo.cf2.plugin.model.objects.transfer.ent.O2OLinkEntry;
import ru.evnozo.cf2.plugin.model.objects.transfer.ent.O2PLinkEntry;
import ru.evnozo.cf2.plugin.model.objects.transfer.ent.ObjectParameterPropertyGroupEntry;
import ru.evnozo.cf2.plugin.model.objects.transfer.ent.ObjectPropertyGroupEntry;
import ru.evnozo.cf2.plugin.model.objects.transfer.ent.P2PLinkEntry;

/**
 * Базовый класс поставщиков для операций переноса/вставки объектов.
 * <p>Содержит сессию, {@link ModelView}, 
 * соответствия между экземплярами {@link DBObject} и их контейнерами,
 * а также перечень дополнительных свойств.
 */
public abstract class AbstractTransferProvider implements ITransferProcessProvider {
	/**
	 * The logger is named after the runtime class, so subclasses log under their own name.
	 */
	protected Logger log = LoggerFactory.getLogger(this.getClass().getName());
	private IDBObjects modelPlugin;
	/**
	 * Set only by cancel() and read by isCanceled(); nothing in this class clears it again.
	 */
	private boolean cancelProcess = false;
	protected Session session =null;
	protected ModelView modelView = null;
	/**
	 * Free-form named values behind getTransferProperty and setTransferProperty; an unknown name
	 * reads as null.
	 */
	Map<String, Object> properties = new HashMap<String, Object>();
	
	/** Хранит отображения <ТИП ДАННЫХ КОНТЕЙНЕРА, ТИП КОНТЕЙНЕРА>
	 *  
	 */
	protected Map<Class<?>, Class<? extends CF2TransferContainer>> containers = new HashMap<Class<?>, Class<? extends CF2TransferContainer>>();
	
	
	
	/** Ассоциирует контейнер с результатом его распаковки */
	private Map<DBObjectContainer, DBObject> unpacked = new HashMap<DBObjectContainer, DBObject>();
	
	/** Ассоциирует DBObject с его контейнером */
	private Map<DBObject, DBObjectContainer> packed = new HashMap<DBObject, DBObjectContainer>();

	
	/**
	 * One statistic instance per provider, handed out by getWorkStatistic.
	 */
	private MethodsWorkTimeStatistic statistic = new MethodsWorkTimeStatistic();

	/**
	 * Opens its own session and ModelView, so a HibernateException from getSession or from
	 * building the ModelView fails construction.
	 */
	public AbstractTransferProvider(IDBObjects modelPluging) throws HibernateException {
		this.modelPlugin =modelPluging;
		this.session = modelPluging.getSession();
		
		// The ModelView is created only after the session field is set, because it is built over
		// that session.
		this.modelView = new ModelView(this.session);
		// This overridable call runs inside the constructor, before any subclass field
		// initializers, so an override must not depend on subclass fields.
		putPackegers();
	}

	/** Конструктор для общего использования сессии и model view. */
	public AbstractTransferProvider(IDBObjects modelPlugin, Session session, ModelView modelView) {
		this.modelPlugin = modelPlugin;
		this.session = session;
		this.modelView = modelView;
		putPackegers();
	}

	/**
	 * Registering the same source class again replaces its earlier container class.
	 */
	protected void addContainer(Class<?> src, Class<? extends CF2TransferContainer> cont) {
		containers.put(src, cont);	
	};
	
	
	/**
	 * Several source classes share one container class. For example,
	 * HierarchyElementPropertyGroup, ClassPropertyGroup and ObjectPropertyGroupEntry all map to
	 * ObjectPropertyGroupContainer, so they pack into the same container type.
	 */
	protected void putPackegers() {
		/* 
		 * Зарегистрируем пэкеры, которые будем использовать по умолчанию, 
		 * отвечающие соответствиям между объектами и контейнерами.*/
		
		
		{ // Классы HierarchyElement
			addContainer(HierarchyElement.class, HierarchyElementContainer.class);
			addContainer(HierarchyElementPropertyGroup.class, ObjectPropertyGroupContainer.class);			
		}
		{ // Классы COClass
			addContainer(COClass.class, COClassContainer.class);
			addContainer(ClassPropertyGroup.class, ObjectPropertyGroupContainer.class);
		}
		{ // Классов CObject и Parameter 
			addContainer(CObject.class, CObjectContainer.class);
			addContainer(Parameter.class, ParameterContainer.class);
			addContainer(ClassParameterPropertyGroup.class, ParameterPropertyGroupContainer.class);	
			
			// The entry classes reuse the same two property-group containers as the model property
			// groups above.
			addContainer(ObjectPropertyGroupEntry.class, 		ObjectPropertyGroupContainer.class);
			addContainer(ObjectParameterPropertyGroupEntry.class, ParameterPropertyGroupContainer.class);
		}	
		{ // Связи
			addContainer(O2OLinkEntry.class, 		O2OLinkContainer.class);
			addContainer(O2PLinkEntry.class, 	O2PLinkContainer.class);
			addContainer(P2PLinkEntry.class, 	P2PLinkContainer.class);
		}
	}
	
	public boolean isCanceled() {
		return cancelProcess;
	}

	public void cancel() {
		this.cancelProcess = true;
	}

	@Override
	public ModelView getModelView() {
		return modelView;
	}

	@Override
	public IDBObjects getModelPlugin() {
		return modelPlugin;
	}

	/**
	 * Each processor getter asks modelPlugin again on every call, and this class caches none of
	 * them.
	 */
	@Override
	public IHierarchyProcessor getHierarchyProcessor() {
		return modelPlugin.getHierarchyProcessor();
	}

	@Override
	public IPropertyProcessor getPropertyProcessor() {
		return modelPlugin.getPropertyProcessor();
	}

	@Override
	public ITypeProcessor getTypeProcessor() {
		return modelPlugin.getTypeProcessor();
	}

	@Override
	public IParameterProcessor getParameterProcessor() {
		return modelPlugin.getParameterProcessor();
	}

	@Override
	public ILinkProcessor getLinkProcessor() {
		return modelPlugin.getLinkProcessor();
	}

	@Override
	public IObjectProcessor getObjectProcessor() {
		return modelPlugin.getObjectProcessor();
	}

	@Override
	public Session getSession() {
		return session;
	}

	@Override
	public Session resetSession() throws HibernateException {
		// The new session is obtained before the old one is closed, so if getSession throws, the
		// current session stays open and in place.
		Session newSession = modelPlugin.getSession();
		closeSession();
		this.session = newSession;
		// The old ModelView is bound to the closed session, so it is rebuilt here. Its cache is
		// disabled here, which the constructors do not do.
		modelView = new ModelView(newSession);
		modelView.setDisableCache(true);
		return newSession;
	}

	@Override
	public void closeSession() {
		// The field still points at the closed session afterwards; only resetSession replaces it.
		if(session != null){
			try {
				session.close();
			} catch (Throwable e) {
				log.warn("Не удалось закрыть сессию \n{}", LoggingUtils.dumpThrowable(e));
			}
		}		
	}

	
	@Override
	public LinkDescriptor findLinkDescriptor(Class desrcriptorClass){
		return getModelPlugin().getLinks().get(desrcriptorClass);
	}
	@Override
	public LinkDescriptor findLinkDescriptor(String linkClassName){
		try {
			// Class.forName needs the fully qualified name. An unknown name is logged at info
			// level and yields null rather than an exception.
			Class descrClass = Class.forName(linkClassName);
			return findLinkDescriptor(descrClass);									
		} catch (ClassNotFoundException e) {
			log.info("В системе не найден дескриптор связи {}", linkClassName);
			return null;
		}				
	}
	
	
	@Override
	public boolean containsContainerFor(Object src) {
		// Matches only the exact runtime class, unlike getContainerClassFor, which also accepts
		// supertypes. A subclass of CObject gives false here but still gets a CObjectContainer
		// from getContainerFor. A null src throws NullPointerException.
		return containers.containsKey(src.getClass());
	}
	
	
	@Override
	public Class<? extends CF2TransferContainer> getContainerClassFor(Class src) {
		// An exact class match is tried first.
		Class<? extends CF2TransferContainer> res =  containers.get(src);
		
		if(res != null){
			return res;
		};
		/*Попытаемся теперь поискать подсемейство */
		for(Class<?> c : containers.keySet()){
			if(c.isAssignableFrom(src)){
				return containers.get(c);
			}
		}			
		return null;
	}
	
	
	
	@Override
	public CF2TransferContainer getContainerFor(Object src) {
		// Thrown explicitly, as the interface contract states.
		if (src == null)
			throw new NullPointerException();
		Class<? extends CF2TransferContainer> contClass = getContainerClassFor(src.getClass());
		
		if(contClass == null){
			return null;
		};
		
		
		try {
			// Needs a public no-argument constructor. Any failure is logged and returns null, the
			// same result as an unregistered class, so callers cannot tell the two cases apart.
			return contClass.newInstance();		
		} catch (Throwable e) {
			log.warn("Ошибка при создании экземпляра контейнера:\n{}", LoggingUtils.dumpThrowable(e));
			return null;
		}
	
		
	}
	
	@Override
	public Object getTransferProperty(String name) {
		
		return properties.get(name);
	}

	@Override
	public void setTransferProperty(String name, Object value) {
		properties.put(name, value);
	}

	@Override
	public DBObjectContainer packedMap(DBObject src) {
		// The packed and unpacked maps are independent: updating one never fills the other.
		return packed.get(src);
	}

	@Override
	public DBObject unPackedMap(DBObjectContainer srcContainer) {
		return unpacked.get(srcContainer);
	}


	@Override
	public void updatePackedMap(DBObject src, DBObjectContainer result) {
		// A later put for the same object replaces its earlier container.
		packed.put(src, result);				
	}

	
	@Override
	public void updateUnPackedMap(DBObjectContainer src, DBObject result) {
		unpacked.put(src, result);		
	}


	/**
	 * Lookup order is a null check, then the unpacked cache, then the container's own search with
	 * this provider, taking the first match. A match found by search is not stored in the cache,
	 * so a repeat call searches again.
	 */
	@Override
	public DBObject findEqual(DBObjectContainer equalObj) {
		if(equalObj == null)
			return null;
		DBObject ready	= unPackedMap(equalObj);
		if(ready != null){
			return ready;
		}
		DBObject []findes = equalObj.findEqual(this);
		if(findes != null && findes.length > 0){
			return findes[0];
		}
		return null;
	};

	@Override
	public MethodsWorkTimeStatistic getWorkStatistic() {
		return statistic;
	}

}
