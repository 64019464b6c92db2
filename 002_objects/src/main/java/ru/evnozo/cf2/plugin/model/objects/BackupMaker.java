/*
 * Writes the database tables into a jar archive and restores them from one, with each table in its
 * own entry, all through one Hibernate session. makeBackup writes the variables table first, then
 * the hierarchical entities, the plain entity tables, hidden_parameters and journal. Each table is
 * serialized by a BackupProcessor into memory and then copied into its entry. restore clears the
 * tables through the database-specific helper and reads the entries back in a fixed order inside
 * one transaction, which is rolled back on any failure. Entity entries are named by the class's
 * fully qualified name and the three other tables by their table name, the same names in both
 * directions; processStatus holds a localized progress text that getProcessStatus returns.
 */
package ru.evnozo.cf2.plugin.model.objects;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.jdbc.Work;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.g4.utils.resources.IResourceBundleWrapper;
import ru.evnozo.cf2.ResourcesStorage;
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

public class BackupMaker {
	
	private static final Logger LOGGER = LoggerFactory.getLogger("BackupMaker");
	
	private final IResourceBundleWrapper resourceBundle;
	
	/**
	 * Used for every HQL query and JDBC callback; it is closed only by close().
	 */
	private Session session;
	
	private String filePath;
	
	private BackupProcessor backupProcessor;
	
	/**
	 * Created only inside makeBackup; the private backup helpers write into it, so they work only
	 * while makeBackup runs.
	 */
	private JarOutputStream jarOutputStream;
	
	/**
	 * Opened only inside restore; restoreTable reads entries from it, and restore closes it in its
	 * finally block.
	 */
	private JarFile jarIn;
	
	private ISpecificDB specificDB;
	
	/**
	 * Null until restore or makeBackup starts, then replaced with a localized message before each
	 * step.
	 */
	private String processStatus;

	/**
	 * Only stores its arguments and builds a processor on the session; no file is opened until
	 * restore or makeBackup is called.
	 */
	public BackupMaker(Session session, String filePath, ISpecificDB specificDB) {
		this.resourceBundle = ResourcesStorage.getBundle(getClass());
		this.session = session;
		this.filePath = filePath;
		this.specificDB = specificDB;
		this.backupProcessor = new BackupProcessor(session);
	}
	
	public String getProcessStatus() {
		return processStatus;
	}
	
	/**
	 * Replaces the database contents with the archive at filePath. The tables are filled in the
	 * order of the restoreEntity and restoreTable calls below, and each one is looked up by its
	 * entry name. Any Throwable rolls back the transaction and is rethrown.
	 */
	public void restore() throws Throwable {
		LOGGER.info("Начинаем восстановление");

		this.processStatus = resourceBundle.getString("BackupMaker_Initialization");
		// Opened before the try, so a missing or unreadable file fails before any table is read or
		// cleared.
		jarIn = new JarFile(filePath);

		try {
			// Reads the version from the current database before the tables, "variables" among
			// them, are cleared and overwritten by the backup's copy.
			String dbVersion = selectDBVersion();
			Transaction transaction = session.beginTransaction(); // начинаем
																	// транзакцию
			session.doWork(new Work() {
				
				@Override
				public void execute(Connection connection) throws SQLException {
					// Turns off autocommit on the session's JDBC connection so statements on it
					// are not committed one at a time.
					connection.setAutoCommit(false);
				}
			});
			try {
				this.backupProcessor = new BackupProcessor(session);
				// Tables are cleared inside the transaction, so a rollback brings back the rows
				// that were there before.
				specificDB.clearTables(session);
				restoreEntity(COClass.class);

				restoreEntity(HierarchyElement.class);
				restoreEntity(CObject.class);
				restoreEntity(Parameter.class);
				restoreEntity(O2OLink.class);

				restoreEntity(O2PLink.class);
				restoreEntity(ClassParameterPropertyGroup.class);
				restoreEntity(ClassPropertyGroup.class);
				restoreEntity(ObjectParameterPropertyGroup.class);
				restoreEntity(ObjectPropertyGroup.class);
				restoreEntity(HierarchyElementPropertyGroup.class);
				restoreEntity(CF2Property.class);
				restoreEntity(P2PLink.class);
				restoreEntity(LinkProperty.class);
				restoreEntity(PropertyOverride.class);
				restoreEntity(HiddenPropertyGroup.class);

				// These three tables use their table name as the entry name, which is the name
				// backupVariables, backupHiddenParameters and backupJournal write.
				restoreTable("variables", "variables");
				restoreTable("hidden_parameters", "hidden_parameters");
				restoreTable("journal", "journal");

				// Read after the archive's variables table is loaded, so this is the version that
				// came with the backup, or null if it had no such row.
				String newDBVersion = selectDBVersion();
				// Keeps the higher of the two versions. The longer number is the higher, equal lengths
				// are compared as strings. If the backup has no version row, the current version is
				// written back. If the current database had none (dbVersion is null), nothing is
				// written.
				if (dbVersion != null && (newDBVersion == null || dbVersion.length() > newDBVersion.length()
						|| dbVersion.length() == newDBVersion.length() && dbVersion.compareToIgnoreCase(newDBVersion) > 0)) {
					// Example: current "10" against backup "9" has length 2 > 1, so "10" is
					// written back. "2.1" against "2.0" has equal length and compares greater, so
					// "2.1" is written.
					session.doWork(new Work() {
						
						@Override
						public void execute(Connection connection) throws SQLException {
							try (PreparedStatement preparedStatement = connection.prepareStatement("update variables set value=? where name='db version'")) {
								preparedStatement.setString(1, dbVersion);
								preparedStatement.executeUpdate();
							}
						}
					});
				}

				this.processStatus = resourceBundle.getString("BackupMaker_Completion");
				// Runs before commit, so if it fails its changes are rolled back together with the
				// loaded tables.
				specificDB.postRestore(session);
				
				transaction.commit();
			} catch (Throwable ex) {
				transaction.rollback();
				throw ex;
			}
		} finally {
			// Runs after commit or rollback, and also when selectDBVersion or beginTransaction
			// throws.
			jarIn.close();
		}
	}
	
	
	/**
	 * Returns the value of the 'db version' row in variables, or null when there is none. If
	 * several rows match, only the first one returned is used. The AtomicReference carries the
	 * value out of the anonymous callback, which cannot assign a local variable.
	 */
	private String selectDBVersion() {
		final AtomicReference<String> dbVersion = new AtomicReference<>();
		session.doWork(new Work() {
			
			@Override
			public void execute(Connection connection) throws SQLException {
				try (PreparedStatement preparedStatement = connection.prepareStatement("select value from variables where name='db version'")) {
					try (ResultSet resultSet = preparedStatement.executeQuery()) {
						if (resultSet.next()) {
							dbVersion.set(resultSet.getString(1));
						}
					}
				}				
			}
		});
		return dbVersion.get();
	}

	
	/**
	 * The entry name is the class's fully qualified name, matching what plainBackupClass and
	 * backupObjectWithChilds write. The table name comes from specificDB's map for that class.
	 */
	private void restoreEntity(Class<? extends DBObject> entityClass)
			throws Throwable {
		restoreTable(entityClass.getName(), specificDB.getTableNames().get(entityClass));
	}
	
	/**
	 * A missing entry is logged and skipped, so a table absent from the archive is left as
	 * clearTables left it.
	 */
	private void restoreTable(String entryName, String tableName)
			throws Throwable {
		processStatus = MessageFormat.format(resourceBundle.getString("BackupMaker_Restoring"), tableName);

		ZipEntry ze = jarIn.getEntry(entryName);
		if (ze == null) {
			LOGGER.warn("ZipEntry имееет значение null | entityClass = {}",
					entryName);
			return;
		}
		InputStream is = jarIn.getInputStream(ze);

		backupProcessor.restore(tableName, is);


		is.close();
	}

	/**
	 * Writes every table into a new jar at filePath; FileOutputStream truncates any existing file.
	 * restore finds entries by name, so this write order need not match restore's order. The
	 * finally block sets the completion status and closes both streams even when a step throws.
	 */
	public void makeBackup() throws Throwable {
		processStatus = resourceBundle.getString("BackupMaker_Initialization");
		FileOutputStream fos = new FileOutputStream(filePath);
		try{
		jarOutputStream = new JarOutputStream(fos);
		backupVariables();
		backupObjectWithChilds(COClass.class);
        backupObjectWithChilds(HierarchyElement.class);
        backupObjectWithChilds(CObject.class);
        plainBackupClass(Parameter.class);
        backupHiddenParameters();
        
        plainBackupClass(O2OLink.class);
        plainBackupClass(O2PLink.class);
        plainBackupClass(ClassParameterPropertyGroup.class);
        plainBackupClass(ClassPropertyGroup.class);
        plainBackupClass(HierarchyElementPropertyGroup.class);
        plainBackupClass(ObjectParameterPropertyGroup.class);
        plainBackupClass(ObjectPropertyGroup.class);
        plainBackupClass(CF2Property.class);
        plainBackupClass(PropertyOverride.class);
        plainBackupClass(LinkProperty.class);
        plainBackupClass(P2PLink.class);
        plainBackupClass(HiddenPropertyGroup.class);
        backupJournal();
        } finally{
        processStatus = resourceBundle.getString("BackupMaker_Completion");
		jarOutputStream.close();
        fos.close();
        }
	}


	/**
	 * Dumps the whole hidden_parameters table, passing no column and no id list, into an entry of
	 * the same name. The dump is built in a ByteArrayOutputStream first, so the whole table is
	 * held in memory before it is copied into the jar.
	 */
	private void backupHiddenParameters() throws Throwable {
		processStatus = MessageFormat.format(resourceBundle.getString("BackupMaker_Saving"), "hidden_parameters");

		jarOutputStream.putNextEntry(new ZipEntry("hidden_parameters"));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		backupProcessor.backup("hidden_parameters", null, null, bos);
		jarOutputStream.write(bos.toByteArray());
		jarOutputStream.closeEntry();
	}
	
	/**
	 * Same steps as backupHiddenParameters, for the journal table.
	 */
	private void backupJournal() throws Throwable {
		processStatus = MessageFormat.format(resourceBundle.getString("BackupMaker_Saving"), "journal");

		jarOutputStream.putNextEntry(new ZipEntry("journal"));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		backupProcessor.backup("journal", null, null, bos);
		jarOutputStream.write(bos.toByteArray());
		jarOutputStream.closeEntry();
	}
	
	/**
	 * Writes the entity's whole table, looked up in specificDB's map, under the class's fully
	 * qualified name; the status text shows only the simple name.
	 */
	private void plainBackupClass(Class<? extends DBObject> entityClass) throws Throwable{
		processStatus = MessageFormat.format(resourceBundle.getString("BackupMaker_Saving"), entityClass.getSimpleName());
		jarOutputStream.putNextEntry(new ZipEntry(entityClass.getName()));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		backupProcessor.backup(specificDB.getTableNames().get(entityClass), null, null, bos);
		jarOutputStream.write(bos.toByteArray());
		jarOutputStream.closeEntry();
	}

	/**
	 * Collects the ids of each root, meaning each row whose parent is null, together with all of
	 * its descendants. It then passes the column name "id" and this list to the processor's backup
	 * call. Example: root 1 with children 2 and 3, where 3 has child 4, gives ids [1, 2, 3, 4].
	 */
	private void backupObjectWithChilds(Class<? extends DBObject> cls)
			throws Throwable {
		processStatus = MessageFormat.format(resourceBundle.getString("BackupMaker_Saving"), cls.getSimpleName());
		List<Long> ids = new ArrayList<Long>();
		// The HQL uses the simple class name as the entity name and needs a parent property on it.
		List<?> lst = session.createQuery("from " + cls.getSimpleName()
                + " as owt where owt.parent is null").list();
		for (Object root : lst) {
			@SuppressWarnings("unchecked")
			ObjectWithChilds<?> obj = (ObjectWithChilds) root;
			addIds(ids, obj);
		}
		jarOutputStream.putNextEntry(new ZipEntry(cls.getName()));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		backupProcessor.backup(specificDB.getTableNames().get(cls), "id", ids, bos);
		jarOutputStream.write(bos.toByteArray());
		jarOutputStream.closeEntry();
	}
     
	/**
	 * Pre-order: a node's id is added before the ids of its children, recursively.
	 */
	private static void addIds(List<Long> ids, ObjectWithChilds<?> obj) {
		ids.add(obj.getId());
		for(@SuppressWarnings("rawtypes") ObjectWithChilds child : obj.getChilds()){
			addIds(ids, child);
		};
	}
	
	/**
	 * Same steps as backupHiddenParameters, for the variables table.
	 */
	private void backupVariables() throws Throwable{
		processStatus = MessageFormat.format(resourceBundle.getString("BackupMaker_Saving"), "variables");
		// Сохраняем таблицу variables
        jarOutputStream.putNextEntry(new ZipEntry("variables"));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        backupProcessor.backup("variables", null, null, bos);
        jarOutputStream.write(bos.toByteArray());
        jarOutputStream.closeEntry();
	}

	
	/**
	 * Closes the session passed to the constructor. The backup dialog calls this after makeBackup,
	 * whether the backup succeeded or failed.
	 */
	public void close(){
		session.close();
	}
	
}
