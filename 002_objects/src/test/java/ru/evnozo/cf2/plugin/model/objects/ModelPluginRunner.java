package ru.evnozo.cf2.plugin.model.objects;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import org.hibernate.Session;

import ru.evnozo.cf2.Application;
import ru.evnozo.cf2.ProgramRunner;
import ru.evnozo.cf2.ResourcesStorage;
import ru.evnozo.cf2.swing.CF2MainForm;

/**
 * Запуск программы в тестах модели так, как её запускает bin/cf2.sh: рабочая папка - bin/ (её задаёт
 * surefire), единственный список плагинов в ../etc, база - в своей папке под ../db (системное свойство
 * hibernate.connection.url). Программа идёт в своём потоке, чтобы тест мог отвечать на её модальные
 * окна; System.exit перехватывает ProgramRunner оболочки.
 */
public class ModelPluginRunner extends ProgramRunner {
    /**
     * Fully qualified plugin class names, written as strings into the plugin list.
     */
    public static final String MODEL = "ru.evnozo.cf2.plugin.model.objects.ModelPlugin";
    public static final String HSQL = "ru.evnozo.cf2.plugin.model.hsql.HsqlPlugin";
    public static final String PROJECT_GROUPS = "ru.evnozo.cf2.plugin.model.objects.prop.ProjectPropertyGroupsPlugin";
    public static final String TU = "ru.evnozo.cf2.plugin.model.objects.prop.predefined.TuPlugin";
    /**
     * System property the program reads for the database address; launch sets or clears it.
     */
    public static final String URL_PROPERTY = "hibernate.connection.url";
    final Application application = new Application();
    /**
     * Written from the program thread and read from the test thread.
     */
    private final List<Throwable> errors = new CopyOnWriteArrayList<>();
    private final Thread thread = new Thread(this::run);

    /**
     * Any throwable from run is kept rather than lost on the program thread; awaitMainForm
     * rethrows the first one.
     */
    private void run() {
        try {
            application.run();
        } catch (Throwable ex) {
            errors.add(ex);
        }
    }

    /** Адрес новой пустой базы в папке ../db/name-... */
    public static String newDatabase(String name) {
        // The nanoTime suffix gives repeated calls with the same name separate folders.
        File folder = new File("../db/" + name + "-" + System.nanoTime());
        // The absolute path keeps the url independent of the working directory.
        return "jdbc:hsqldb:file:" + new File(folder, "ko").getAbsolutePath();
    }

    /**
     * Оставляет в ../etc один список с заданными плагинами, задаёт адрес базы (null - адрес из
     * конфигурации) и запускает программу, как main, не дожидаясь её окон.
     */
    public static ModelPluginRunner launch(String databaseUrl, String... pluginClasses) throws IOException {
        // The plugin classes follow the list file name and title, all joined with '|'.
        lists("testplugin.list|Тестовый список|" + String.join("|", pluginClasses));
        // Null clears the property, so a url from an earlier test does not carry over.
        if (databaseUrl == null) {
            System.clearProperty(URL_PROPERTY);
        } else {
            System.setProperty(URL_PROPERTY, databaseUrl);
        }
        ModelPluginRunner runner = new ModelPluginRunner();
        // A daemon thread, so a program still waiting on a modal window does not keep the JVM
        // alive after the tests.
        runner.thread.setDaemon(true);
        runner.thread.start();
        return runner;
    }

    /** Запускает программу и ждёт её главную форму. */
    public static Application start(String databaseUrl, String... pluginClasses) throws Exception {
        return launch(databaseUrl, pluginClasses).awaitMainForm();
    }

    /** Ждёт окончания запуска и видимую главную форму; ошибка запуска бросается дальше. */
    public Application awaitMainForm() throws Exception {
        // Waits at most 60000 ms (one minute) for the program thread. Errors collected by then
        // fail the start.
        thread.join(60000);
        if (!errors.isEmpty()) {
            throw new AssertionError("программа не запустилась", errors.get(0));
        }
        await(() -> application.getMainForm() != null && application.getMainForm().isShowing());
        return application;
    }

    /** Ошибки, с которыми закончился запуск (например, перехваченный System.exit). */
    public List<Throwable> errors() {
        return errors;
    }

    public static IDBObjects dbObjects(Application application) {
        return (IDBObjects) application.findPlugin(IDBObjects.class);
    }

    /** Сущность, прочитанная в своей сессии программы. */
    public static <T> T get(IDBObjects db, Class<T> type, Long id) {
        // The session is closed before returning, so lazy associations of the entity may not be
        // loadable.
        try (Session session = db.getSession()) {
            return session.get(type, id);
        }
    }

    public static Set<Long> ids(Collection<? extends DBObject> objects) {
        // Null gives an empty set.
        return objects == null ? Set.of() : objects.stream().map(DBObject::getId).collect(Collectors.toSet());
    }

    /** Выход через пункт меню, как у пользователя; главная форма затем закрывается. */
    public static void exit(Application application) throws Exception {
        JMenuItem exit = menuItem(application, ResourcesStorage.getBundle(Application.class).getString("Application_Exit"));
        try {
            onEdt(exit::doClick);
        } catch (InvocationTargetException ex) {
            // The exit item calls System.exit, which the intercepting ProgramRunner turns into a
            // SecurityException. Only that exception is swallowed.
            if (!(ex.getCause() instanceof SecurityException)) {
                throw ex;
            }
        }
        // The form is disposed explicitly, so the next start in the same JVM begins with no form
        // left showing.
        onEdt(() -> application.getMainForm().dispose());
    }

    /** Пункт главного меню с заданным текстом. */
    public static JMenuItem menuItem(Application application, String text) {
        // Only the direct items of top-level menus are searched; submenus are not entered.
        JMenuBar bar = ((CF2MainForm) application.getMainForm()).getMainMenu();
        for (int i = 0; i < bar.getMenuCount(); i++) {
            JMenu menu = bar.getMenu(i);
            // getMenu returns null for a component that is not a JMenu, and getItem returns null
            // for a separator, so both are skipped.
            for (int j = 0; menu != null && j < menu.getItemCount(); j++) {
                if (menu.getItem(j) != null && text.equals(menu.getItem(j).getText())) {
                    return menu.getItem(j);
                }
            }
        }
        throw new AssertionError("нет пункта меню " + text);
    }

    /** Текст из файла локализации плагина модели объектов. */
    public static String bundle(String key) {
        return ResourcesStorage.getBundle(ModelPlugin.class).getString(key);
    }

    /** Нажимает в окне кнопку с заданным текстом. */
    public static void press(Window window, String buttonText) throws Exception {
        // The first button whose text matches exactly is pressed.
        for (AbstractButton button : find(window, AbstractButton.class)) {
            if (buttonText.equals(button.getText())) {
                // The click goes through onEdt. Buttons that open a modal window need the
                // invokeLater form used by BackupRestoreTest.later instead.
                onEdt(button::doClick);
                return;
            }
        }
        // The failure lists the window's texts to show which buttons it had.
        throw new AssertionError("нет кнопки " + buttonText + " в окне:\n" + texts(window));
    }

}
