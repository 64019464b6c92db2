package ru.evnozo.cf2.plugin.model.objects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.evnozo.cf2.plugin.model.objects.ModelPluginRunner.*;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.hibernate.Session;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.evnozo.cf2.Application;
import ru.evnozo.cf2.plugin.model.objects.link.O2OLinkDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.ObjectPropertyGroupDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.ParameterPropertyGroupDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.PropertyUtil;
import ru.evnozo.cf2.plugin.model.objects.prop.predefined.PTKPropertyGroupDescriptor;
import ru.evnozo.cf2.plugin.model.objects.prop.predefined.TUParameter;
import ru.g4.io3.ui.resources.ResourceBundleHandler;

/**
 * Резервная копия в .jar и восстановление из неё через меню "Управление", как у пользователя.
 */
class BackupRestoreTest {
    private static final String OK = ResourceBundleHandler.getString("Button_OK");
    private static final String YES = ResourceBundleHandler.getString("Button_Yes");
    private static final String URL = newDatabase("backup");
    private static Application application;
    private static IDBObjects db;

    @TempDir
    static File folder;

    /** База с двумя типами, иерархией, тремя объектами с параметрами, группами свойств и связью. */
    @BeforeAll
    static void startWithData() throws Throwable {
        application = start(URL, MODEL, HSQL, PROJECT_GROUPS);
        db = dbObjects(application);
        Long root = db.getTypeProcessor().addType("Щит", null, "Щ", "", false);
        Long child = db.getTypeProcessor().addType("Ячейка", root, "Я", "", false);
        Long element = db.getHierarchyProcessor().addHierarchyElement(root, null);
        Long childElement = db.getHierarchyProcessor().addHierarchyElement(child, element);
        Parameter parameter = new Parameter();
        parameter.setId(db.getParameterProcessor().addParameter(root, ParameterType.INT, ParameterOrigin.IN, "Ток", "I", ""));
        db.getParameterProcessor().addParameter(child, ParameterType.STR, ParameterOrigin.OUT, "Имя", "N", "");
        db.getPropertyProcessor().addPropertyGroup(parameter,
                (ParameterPropertyGroupDescriptor) PropertyUtil.getDescriptorByClass(TUParameter.class));
        CObject first = new CObject();
        first.setId(db.getObjectProcessor().addObject(null, element, "Щит 1", "Щ1", ""));
        CObject second = new CObject();
        second.setId(db.getObjectProcessor().addObject(first.getId(), childElement, "Ячейка 1", "Я1", ""));
        db.getObjectProcessor().addObject(null, element, "Щит 2", "Щ2", "");
        db.getPropertyProcessor().addPropertyGroup(first,
                (ObjectPropertyGroupDescriptor) PropertyUtil.getDescriptorByClass(PTKPropertyGroupDescriptor.class));
        db.getObjectProcessor().hideParameter(first.getId(), parameter.getId());
        db.getLinkProcessor().addObjectToObjectLink(first, second, O2OLinkDescriptor.class);
    }

    @Test
    void backupToATypedPathWritesEveryTable() throws Exception {
        File file = backup("typed.jar");

        try (JarFile jar = new JarFile(file)) {
            for (Class<? extends DBObject> entity : db.getSpecificDB().getTableNames().keySet()) {
                assertTrue(jar.getEntry(entity.getName()) != null, entity.getName());
            }
            for (String table : List.of("variables", "hidden_parameters", "journal")) {
                assertTrue(jar.getEntry(table) != null, table);
            }
        }
    }

    @Test
    void restoreBringsBackTheBackedUpDataAlsoAfterARestart() throws Throwable {
        File file = backup("restore.jar");
        List<String> backedUp = dump();
        db.getTypeProcessor().addType("Лишний", null, "Л", "", false);
        AtomicInteger changes = new AtomicInteger();
        db.addModelChangeListener(changes::incrementAndGet);

        Window dialog = openRestore(file);
        confirmRestore(file, "неверный код");
        assertTrue(dialog.isShowing());
        later(dialog, OK);
        confirmRestore(file, null);
        press(windowWithText(bundle("BackupMaker_RestoredSuccessfully")), OK);

        assertEquals(backedUp, dump());
        assertTrue(changes.get() > 0);
        assertNotEquals(null, db.getTypeProcessor().addType("Новый", null, "Н", "", false));
        exit(application);
        application = start(URL, MODEL, HSQL, PROJECT_GROUPS);
        db = dbObjects(application);
        List<String> restarted = dump();
        restarted.removeIf(row -> row.contains("Новый"));
        assertEquals(backedUp, restarted);
    }

    @Test
    void existingFileChosenInTheChooserIsOverwrittenAfterYes() throws Exception {
        File file = new File(folder, "old.jar");
        Files.write(file.toPath(), "старое".getBytes(StandardCharsets.UTF_8));
        Window dialog = openDialog(bundle("ModelPlugin_MenuItem_MakeReserveCopy"), BackupOptionsDialog.class);
        choose(dialog, file);
        press(windowWithText(MessageFormat.format(ResourceBundleHandler.getString("FileSaving_FileAlreadyExsits"), file.getAbsolutePath())), YES);
        await(() -> file.getAbsolutePath().equals(find(dialog, JTextComponent.class).get(0).getText()));
        press(dialog, OK);
        press(windowWithText(bundle("BackupOptionsDialog_ReserveCopyCreatedSuccessfully")), OK);

        try (JarFile jar = new JarFile(file)) {
            assertTrue(jar.getEntry(COClass.class.getName()) != null);
        }
    }

    @Test
    void fileThatIsNotABackupEndsInTheErrorAndKeepsTheData() throws Throwable {
        File file = new File(folder, "not-a-backup.jar");
        Files.write(file.toPath(), "не резервная копия".getBytes(StandardCharsets.UTF_8));
        setDbVersion(null);
        List<String> before = dump();

        openRestore(file);
        confirmRestore(file, null);
        press(windowWithText(bundle("BackupMaker_DBRestoreError")), OK);

        List<String> after = dump();
        after.removeIf(row -> row.contains("db version"));
        assertEquals(before, after);
        assertEquals("9", dbVersion());
        assertNotEquals(null, db.getTypeProcessor().addType("После ошибки", null, "П", "", false));
    }

    @Test
    void restoreThatFailsPartwayEndsInTheErrorAndKeepsTheData() throws Throwable {
        File broken = new File(folder, "broken.jar");
        try (JarFile jar = new JarFile(backup("good.jar"));
             JarOutputStream out = new JarOutputStream(new FileOutputStream(broken))) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write("journal".equals(entry.getName()) ? "испорчено".getBytes(StandardCharsets.UTF_8)
                        : jar.getInputStream(entry).readAllBytes());
            }
        }
        db.getTypeProcessor().addType("После копии", null, "П", "", false);
        setDbVersion("9");
        List<String> before = dump();

        openRestore(broken);
        confirmRestore(broken, null);
        press(windowWithText(bundle("BackupMaker_DBRestoreError")), OK);

        assertEquals(before, dump());
    }

    @Test
    void restoreKeepsTheNewerDbVersion() throws Throwable {
        setDbVersion("1");
        File file = backup("version.jar");
        setDbVersion("2");

        openRestore(file);
        confirmRestore(file, null);
        press(windowWithText(bundle("BackupMaker_RestoredSuccessfully")), OK);

        assertEquals("2", dbVersion());
    }

    /** Копия в файл, путь к которому введён в поле, а не выбран. */
    private static File backup(String name) throws Exception {
        File file = new File(folder, name);
        Window dialog = openDialog(bundle("ModelPlugin_MenuItem_MakeReserveCopy"), BackupOptionsDialog.class);
        onEdt(() -> find(dialog, JTextComponent.class).get(0).setText(file.getAbsolutePath()));
        press(dialog, OK);
        press(windowWithText(bundle("BackupOptionsDialog_ReserveCopyCreatedSuccessfully")), OK);
        return file;
    }

    /** Открывает диалог восстановления и выбирает в нём файл, затем жмёт OK. */
    private static Window openRestore(File file) throws Exception {
        Window dialog = openDialog(bundle("ModelPlugin_MenuItem_RestoreFromReserveCopy"), RestoreOptionsDialog.class);
        assertTrue(texts(dialog).contains(bundle("RestoreOptionsDialog_RestoreWarning")));
        choose(dialog, file);
        await(() -> find(dialog, AbstractButton.class).stream().anyMatch(b -> OK.equals(b.getText()) && b.isEnabled()));
        later(dialog, OK);
        return dialog;
    }

    /** Отвечает "Да" на вопрос о непустой базе и вводит показанный код (или заданный текст). */
    private static void confirmRestore(File file, String typed) throws Exception {
        press(windowWithText(bundle("RestoreOptionsDialog_RestoreConfirm")), YES);
        String text = MessageFormat.format(bundle("RestoreOptionsDialog_RestoreFinallyConfirm"), file.getAbsolutePath(), "\u0000");
        Window input = windowWithText(text.substring(0, text.indexOf('\u0000')));
        Matcher code = Pattern.compile("(\\d+)\\D*$").matcher(String.valueOf(((Object[]) find(input, JOptionPane.class).get(0).getMessage())[0]));
        assertTrue(code.find());
        JTextComponent field = find(input, JTextComponent.class).get(0);
        onEdt(() -> field.setText(typed == null ? code.group(1) : typed));
        press(input, OK);
    }

    private static Window openDialog(String menuText, Class<? extends Window> type) throws Exception {
        SwingUtilities.invokeLater(menuItem(application, menuText)::doClick);
        return window(type);
    }

    /** Выбор файла кнопкой "..." в окне выбора файла. */
    private static void choose(Window dialog, File file) throws Exception {
        later(dialog, ResourceBundleHandler.getString("Button_Browse"));
        JFileChooser chooser = await(() -> {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && !find(window, JFileChooser.class).isEmpty()) {
                    return find(window, JFileChooser.class).get(0);
                }
            }
            return null;
        });
        SwingUtilities.invokeLater(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    /** Нажатие кнопки, открывающей модальное окно: не ждёт его закрытия. */
    private static void later(Window window, String text) {
        for (AbstractButton button : find(window, AbstractButton.class)) {
            if (text.equals(button.getText())) {
                SwingUtilities.invokeLater(button::doClick);
                return;
            }
        }
        throw new AssertionError("нет кнопки " + text);
    }

    /** Все строки таблиц модели, переменных, скрытых параметров и журнала, по порядку. */
    private static List<String> dump() {
        List<String> tables = new ArrayList<>(db.getSpecificDB().getTableNames().values());
        tables.addAll(List.of("variables", "hidden_parameters", "journal"));
        List<String> rows = new ArrayList<>();
        try (Session session = db.getSession()) {
            session.doWork(connection -> {
                try (Statement statement = connection.createStatement()) {
                    for (String table : tables) {
                        try (ResultSet resultSet = statement.executeQuery("select * from " + table)) {
                            while (resultSet.next()) {
                                StringBuilder row = new StringBuilder(table);
                                for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
                                    row.append('|').append(resultSet.getObject(i));
                                }
                                rows.add(row.toString());
                            }
                        }
                    }
                }
            });
        }
        Collections.sort(rows);
        return rows;
    }

    private static String dbVersion() {
        try (Session session = db.getSession()) {
            return (String) session.createNativeQuery("select value from variables where name = 'db version'").uniqueResult();
        }
    }

    private static void setDbVersion(String version) {
        try (Session session = db.getSession()) {
            session.doWork(connection -> {
                try (PreparedStatement delete = connection.prepareStatement("delete from variables where name = ?");
                     PreparedStatement insert = connection.prepareStatement("insert into variables (name, value) values (?, ?)")) {
                    delete.setString(1, "db version");
                    delete.executeUpdate();
                    insert.setString(1, "db version");
                    insert.setString(2, version);
                    if (version != null) {
                        insert.executeUpdate();
                    }
                }
            });
        }
    }
}
