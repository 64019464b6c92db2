package ru.evnozo.cf2.plugin.model.objects.transfer;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;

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
import ru.evnozo.cf2.plugin.model.objects.link.Link;
import ru.evnozo.cf2.plugin.model.objects.link.LinkDescriptor;
import ru.evnozo.cf2.plugin.model.objects.link.O2PLink;
import ru.evnozo.cf2.plugin.model.objects.link.P2PLink;
import ru.evnozo.cf2.plugin.model.objects.prop.HiddenPropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.prop.PropertyGroup;
import ru.evnozo.cf2.plugin.model.objects.transfer.cont.CF2TransferContainer;
import ru.evnozo.cf2.plugin.model.objects.transfer.cont.COClassContainer;
import ru.evnozo.cf2.plugin.model.objects.transfer.cont.CObjectContainer;
import ru.evnozo.cf2.plugin.model.objects.transfer.cont.DBObjectContainer;
import ru.evnozo.cf2.plugin.model.objects.transfer.cont.HierarchyElementContainer;
import ru.evnozo.cf2.plugin.model.objects.transfer.cont.LinkContainer;
import ru.evnozo.cf2.plugin.model.objects.transfer.cont.O2OLinkContainer;
import ru.evnozo.cf2.plugin.model.objects.transfer.cont.O2PLinkContainer;
import ru.evnozo.cf2.plugin.model.objects.transfer.cont.ObjectPropertyGroupContainer;
import ru.evnozo.cf2.plugin.model.objects.transfer.cont.P2PLinkContainer;
import ru.evnozo.cf2.plugin.model.objects.transfer.cont.ParameterContainer;
import ru.evnozo.cf2.plugin.model.objects.transfer.cont.ParameterPropertyGroupContainer;
import ru.evnozo.cf2.plugin.model.objects.transfer.cont.PropertyGroupContainer;

/**
 * Поставщик данных и услуг для объекта, производящего перенос объектов,
 * групп свойств и т.п. на уровне контейнеров и экземпляров. Предоставляет
 * доступ к сессии, процессорам модели и кэшам соответствий между 
 * объектами и их контейнерами.
 *
 */
public interface ITransferProcessProvider {

	ModelView getModelView();

	IDBObjects getModelPlugin();


	IHierarchyProcessor getHierarchyProcessor();

	IPropertyProcessor getPropertyProcessor();

	ITypeProcessor getTypeProcessor();

	IParameterProcessor getParameterProcessor();

	ILinkProcessor getLinkProcessor();

	IObjectProcessor getObjectProcessor();

	Session getSession();

	/** Заменяет текущую сессию новой и создаёт для неё новый {@link ModelView}. */
	Session resetSession();

	/**
	 * Закрывает сессию, если она есть.
	 */
	void closeSession();

	/**
	 * Возвращает true, если процесс переноса отменён.
	 */
	boolean isCanceled();

	/**
	 * Отменяет процесс переноса.
	 */
	void cancel();

	/**
	 * Создаёт контейнер для указанного объекта или возвращает null, 
	 * если контейнер для его класса не зарегистрирован.
	 * 
	 * @param src
	 * @return
	 * @throws NullPointerException - если в методе задан нулевой source объект
	 */
	CF2TransferContainer getContainerFor(Object src);

	/**
	 * Ищет класс контейнера, зарегистрированный для указанного класса 
	 * или для одного из его предков.
	 * @param src
	 * @return
	 */
	Class<? extends CF2TransferContainer> getContainerClassFor(Class src);

	/**
	 * Doesn't create containers.
	 * 
	 * @param src
	 * @return
	 */
	boolean containsContainerFor(Object src);
	
	/**
	 * 
	 * Простой get метод для свойства поставщика
	 */
	Object getTransferProperty(String name);
	
	/**
	 * 
	 * Простой set метод для свойств поставщика
	 */
	void setTransferProperty(String name, Object value);
	
	/**
	 * Возвращает контейнер, ассоциированный с указанным {@link DBObject}.
	 * 
	 * @param src {@link DBObject}, в том числе 
	 *        приведённый к соответствующему частному типу
	 */
	DBObjectContainer packedMap(DBObject src);
	
	/**
	 * Возвращает {@link DBObject}, ассоциированный с указанным контейнером.
	 * 
	 * @param srcContainer контейнер
	 */
	DBObject unPackedMap(DBObjectContainer srcContainer);
	
	/**
	 * Сохраняет соответствие между объектом и его контейнером.<br><br> 
	 * Кэш на уровне {@link ITransferProcessProvider} требует
	 * осторожности при долгих сессиях, т.к. хранит объекты, которые 
	 * могут устареть.
	 * 
	 * @param src ссылка на ключ кэша
	 * @param disReference сохранённое отображение.
	 */
	void updatePackedMap(DBObject src, DBObjectContainer disReference);
	/**
	 * Stores the result of unpacking a container; findEqual consults this mapping before
	 * searching.
	 */
	void updateUnPackedMap(DBObjectContainer src, DBObject disReference);

	
	/**
	 * Property groups of the object taken as a whole.
	 */
	List<PropertyGroup> allPropertyGroups( CObject cObject);

	/**
	 * Property groups tied to one parameter of the object.
	 */
	List<PropertyGroup> allPropertyGroups( CObject cObject, Parameter parameter);


	/**
	 * Все актуальные параметры для этого объекта
	 * @param dbObject
	 * @return
	 * @throws IllegalArgumentException
	 */
	Set<Parameter> allActualParameters(DBObject dbObject) throws IllegalArgumentException;

	/**
	 * Returns all actual {@link O2PLink}s for given {@link DBObject}
	 * 
	 * @param object
	 * @return
	 * @throws IllegalArgumentException 
	 */
	Set<O2PLink> allO2PLinks(DBObject object) throws IllegalArgumentException;
	/**
	 * Actual P2P links only, like the matching allO2PLinks overload.
	 */
	Set<P2PLink> allP2PLinks(DBObject object) throws IllegalArgumentException;	

	/**
	 * Returns all {@link O2PLink}s for given {@link DBObject}. <br>With from set, the links going from it, otherwise the links coming to it.
	 * 
	 * @param object
	 * @param from
	 * @return
	 * @throws IllegalArgumentException
	 */
	Set<O2PLink> allO2PLinks(DBObject object, boolean from) throws IllegalArgumentException;
	/**
	 * With from set, the links going from the object, otherwise the links coming to it.
	 */
	Set<P2PLink> allP2PLinks(DBObject object, boolean from) throws IllegalArgumentException;


	
	/**
	 * Returns all actual {@link O2PLink}s for given {@link DBObject} and {@link Parameter}
	 * 
	 * @param object
	 * @param parameter
	 * @return
	 */
	Set<O2PLink> allO2PLinks(DBObject object,
			Parameter parameter);


	/**
	 * Actual P2P links for the given object and parameter.
	 */
	Set<P2PLink> allP2PLinks(DBObject object,
			Parameter parameter);

	/**
	 * Returns all {@link P2PLink}s for given {@link DBObject} and {@link Parameter}. <br>With from set, the links going from it, otherwise the links coming to it.
	 * 
	 * @param object
	 * @param parameter
	 * @param from
	 * @return
	 */
	Set<P2PLink> allP2PLinks(DBObject object,
			Parameter parameter, boolean from);

	/**
	 * Unpacks an object container under the given owner object.
	 */
	TransferResult unpackCObject(CObjectContainer cObjectContainer, CObject owner);

	/** 
	 * Осуществляет перенос в указанный контейнер.
	 * 
	 * @param cObjectContainer
	 * @param target
	 * @return
	 */
	TransferResult unpackCObject(CObjectContainer cObjectContainer, CObjectContainer target);
	/**
	 * Осуществляет перенос в указанный {@link COClass}.
	 * 
	 * @param coClassContainer
	 * @param owner
	 * @return
	 */
	TransferResult unpackCOClass(COClassContainer coClassContainer, COClass owner);
	/**
	 * Осуществляет перенос в указанный контейнер
	 * @param coClassContainer
	 * @param target
	 * @return
	 */
	TransferResult unpackCOClass(COClassContainer coClassContainer, COClassContainer target);

	/**
	 * Осуществляет перенос в указанный {@link HierarchyElement}
	 * @param elementContainer
	 * @param target
	 * @return
	 */
	TransferResult unpackHierarchyElement(HierarchyElementContainer elementContainer, HierarchyElement target);


	/**
	 * Осуществляет перенос в указанный контейнер
	 * @param elementContainer
	 * @param target
	 * @return
	 */
	TransferResult unpackHierarchyElement(HierarchyElementContainer elementContainer, HierarchyElementContainer target);

	/**
	 * Gives a previously unpacked object for the container when one is known, otherwise an
	 * existing object equal to it, or null.
	 */
	DBObject findEqual(DBObjectContainer equalObj);

	/**
	 * Осуществляет перенос параметра в указанный {@link COClass}.
	 * 
	 * @param parameterContainer
	 * @param owner
	 * @return
	 */
	public TransferResult unpackParameter(ParameterContainer parameterContainer, COClass owner);
	/**
	 * Осуществляет перенос параметра в указанный контейнер
	 * @param parameterContainer
	 * @param coClassContainer
	 * @return
	 */
	public TransferResult unpackParameter(	ParameterContainer parameterContainer, COClassContainer coClassContainer);

	/**
	 * Hides parameter for given {@link DBObject}
	 * 
	 * @param parameter
	 * @param destOwner
	 * @return
	 * @throws IllegalArgumentException if parameter system or destOwner is instance of {@link COClass}s.
	 */
	public TransferResult hideParameter(Parameter parameter, DBObject destOwner) throws IllegalArgumentException;	
	
	/**
	 * Same as hideParameter(Parameter, DBObject), with the owner given as a container.
	 */
	public TransferResult hideParameter(Parameter parameter,
			DBObjectContainer cObjectContainer) throws IllegalArgumentException;	
	
	public TransferResult hideParameter(ParameterContainer parameterContainer,
			DBObject destOwner) throws IllegalArgumentException;
	/**
	 * Both the parameter and the owner are given as containers.
	 */
	public TransferResult hideParameter(ParameterContainer parameterContainer,
			DBObjectContainer cObjectContainer) throws IllegalArgumentException;	
	
	/**
	 * Shows parameter for given {@link DBObject}.
	 * @param parameter
	 * @param destOwner
	 * @return
	 * @throws IllegalArgumentException if parameter system or destOwner is instance of {@link COClass}s.
	 */
	public TransferResult showParameter(Parameter parameter, DBObject destOwner) throws IllegalArgumentException;	

	/**
	 * Same as showParameter(Parameter, DBObject), with the owner given as a container.
	 */
	public TransferResult showParameter(Parameter parameter,
			DBObjectContainer cObjectContainer) throws IllegalArgumentException;

	public TransferResult showParameter(ParameterContainer parameterContainer,
			DBObject destOwner) throws IllegalArgumentException;

	/**
	 * Finds {@link Parameter} of given owner equal to given {@link ParameterContainer}.
	 * 
	 * @param parameterContainer {@link ParameterContainer} - original
	 * @param destOwner owner of the parameter
	 * @return equal {@link Parameter}
	 * @throws IllegalArgumentException if destOwner is instance of {@link COClass}s.
	 */
	public Parameter getEqualParameter(ParameterContainer parameterContainer,
			DBObject destOwner) throws IllegalArgumentException;
	
	/**
	 * Owner given as a container.
	 */
	public Parameter getEqualParameter(
			ParameterContainer parameterContainer,
			DBObjectContainer cObjectContainer) throws IllegalArgumentException;
	
	/**
	 * Just adds link to actual links
	 * 
	 * @param o2oContainer
	 * @param source
	 * @param target
	 * @return {@link Link} reference in {@link TransferResult#getNewprimaryDBObjectRef()}
	 * @throws IllegalArgumentException if source or target is instance of {@link COClass}s.
	 */
	public TransferResult unpackLink(O2OLinkContainer o2oContainer, DBObject source,
				DBObject target)	throws IllegalArgumentException;

	/**
	 * Just adds link to actual links
	 * 
	 * @param o2pContainer
	 * @param source
	 * @param target
	 * @param targetParameter
	 * @return {@link Link} reference in {@link TransferResult#getNewprimaryDBObjectRef()}
	 * @throws IllegalArgumentException if source or target is instance of {@link COClass}s.
	 */
	public TransferResult unpackLink(O2PLinkContainer o2pContainer,DBObject source, 
			DBObject target,	Parameter targetParameter) throws IllegalArgumentException;

	/**
	 * Just adds link to actual links
	 * 
	 * @param p2pContainer
	 * @param source
	 * @param sourceParameter
	 * @param target
	 * @param targetParameter
	 * @return {@link Link} reference in {@link TransferResult#getNewprimaryDBObjectRef()}
	 * @throws IllegalArgumentException if source or target is instance of {@link COClass}s.			
	 */
	public TransferResult unpackLink(P2PLinkContainer p2pContainer,	DBObject source, 
			Parameter sourceParameter, DBObject target, 	Parameter targetParameter) 
					throws IllegalArgumentException;

	/** Returns registered by implementation link descriptor by it's 
	 * <b>fully qualified</b> class name, or null if not exist. 
	 * Use full class name to avoid collisions in short names */
	public LinkDescriptor findLinkDescriptor(String linkClassName);
	
	/**
	 * Looks the descriptor up by the Class object itself, so no name resolution is involved.
	 */
	public LinkDescriptor findLinkDescriptor(Class linkClassName);

	/**
	 * Sets {@link Link} properties by given values
	 * 
	 * @param destLink
	 * @param properties
	 * @return
	 */
	public TransferResult setLinkProperties(Link destLink,
			Map<Integer, Object> properties);
	/**
	 * Sets {@link Link} properties by given values
	 * 
	 * @param destLink
	 * @param properties
	 * @return
	 */
	public TransferResult setLinkProperties(LinkContainer destLink,
			Map<Integer, Object> properties);

	/**
	 * 
	 * @param owner
	 * @param cObjectContainer
	 * @return
	 * @throws IllegalArgumentException if owner is instance of {@link COClass}.
	 */
	public TransferResult unpackPropertyGroup(DBObject owner, 
			ObjectPropertyGroupContainer cObjectContainer)throws  IllegalArgumentException;
	/**
	 * Unpacks a property group into an owner that is itself still a container.
	 */
	public TransferResult unpackPropertyGroup(DBObjectContainer cObjectContainer, 
			ObjectPropertyGroupContainer dest);
	
	/**
	 * Unpacks a parameter property group for the given owner and parameter.
	 */
	public TransferResult unpackPropertyGroup(DBObject owner, 
			Parameter ownerParameter, ParameterPropertyGroupContainer cParameterContainer);
	public TransferResult unpackPropertyGroup(	DBObjectContainer cObjectContainer,
			ParameterContainer parameterContainer, ParameterPropertyGroupContainer dest);
	
	
	/**
	 * Overloads for each owner type; the DBObject variant throws IllegalArgumentException for
	 * owner types it does not accept.
	 */
	Set<PropertyGroup> getEqualGroup(PropertyGroupContainer src, CObject owner);
	Set<PropertyGroup> getEqualGroup(PropertyGroupContainer src, COClass owner);
	Set<PropertyGroup> getEqualGroup(PropertyGroupContainer src, HierarchyElement owner);
	Set<PropertyGroup> getEqualGroup(PropertyGroupContainer src, DBObject owner)  throws  IllegalArgumentException;
	Set<PropertyGroup> getEqualGroup(PropertyGroupContainer src, DBObjectContainer owner);
	Set<PropertyGroup> getEqualGroup(PropertyGroupContainer src, CObject owner, Parameter ownerParameter);
	Set<PropertyGroup> getEqualGroup(PropertyGroupContainer src, COClass owner, Parameter ownerParameter);
	/** 
	 * Ищет группы свойств владельца и его параметра, равные указанному контейнеру.
	 * @param src
	 * @param owner
	 * @param ownerParameter
	 * @return
	 */
	Set<PropertyGroup> getEqualGroup(PropertyGroupContainer     src, DBObjectContainer owner, ParameterContainer ownerParameter);
	/** 
	 * Ищет группы свойств владельца и его параметра, равные указанному контейнеру.
	 * @param src
	 * @param owner
	 * @param ownerParameter
	 * @return
	 */
	Set<PropertyGroup> getEqualGroup(	PropertyGroupContainer src, DBObject owner, Parameter ownerParameter);



	
	/**
	 * Integer-keyed property values of the group for the given object.
	 */
	Map<Integer, Object> getActualCF2PropertyMap(CObject cObject, PropertyGroup container);
	Map<Integer, Object> getActualCF2PropertyMap(CObjectContainer cObjectContainer,	PropertyGroup container);
	/**
	 * Assigns values from  parameterValueGroup to CF2 properties associated with stored from propertyGroup in given CObject
	 * @param propertyGroup
	 * @param assignTo
	 * @param parameterValueGroup
	 * @return
	 */

	TransferResult setProperties(PropertyGroup propertyGroup,DBObject assignTo, Map<Integer, Object> parameterValueGroup) throws IllegalArgumentException;

	
	/**
	 * Hides the group for the object; showPropertyGroup takes the resulting hidden group.
	 */
	TransferResult hidePropertyGroup(CObject cObject, PropertyGroup hidenGroup);
	TransferResult showPropertyGroup(HiddenPropertyGroup hidenGroup);



	/**
	 * Outputs the collected work-time statistic.
	 */
	void printStat();

	MethodsWorkTimeStatistic getWorkStatistic();

}
