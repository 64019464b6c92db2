/*
 * Test support that runs the program as its start script would and drives its Swing windows. A
 * static block creates ../logs and installs a security manager that turns System.exit from program
 * code into a recorded code and a SecurityException. lists writes plugin list files into ../etc,
 * and startInBackground runs Application on a daemon thread. await, window, find and texts poll
 * and search the component tree until the expected state appears.
 */
package ru.evnozo.cf2;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import ru.evnozo.cf2.swing.CF2MainForm;

/**
 * Запуск программы в тестах так, как её запускает bin/cf2.sh: рабочая папка - bin/ (её задаёт
 * surefire), списки плагинов в ../etc, журнал в ../logs; System.exit перехватывается.
 */
public class ProgramRunner {
    public static final File ETC = new File("../etc");
    /**
     * Holds the exit codes caught by the security manager, in order; all tests share it and clear
     * it before checking.
     */
    public static final List<Integer> EXITS = new CopyOnWriteArrayList<>();

    static {
        new File("../logs").mkdirs();
        // checkPermission is empty, so every other permission is granted and only exits are
        // checked.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // перехватываем только System.exit из кода программы; выход самого surefire пропускаем
                StackTraceElement[] stack = new Throwable().getStackTrace();
                // Intercepts only when the call came through Runtime and some frame belongs to a
                // ru.evnozo.cf2 class other than ProgramRunner; otherwise the exit proceeds.
                if (!Arrays.stream(stack).anyMatch(f -> f.getClassName().equals("java.lang.Runtime"))
                        || !Arrays.stream(stack).anyMatch(f -> f.getClassName().startsWith("ru.evnozo.cf2.")
                                && !f.getClassName().startsWith(ProgramRunner.class.getName()))) {
                    return;
                }
                EXITS.add(status);
                // Throwing stops the exit, so the test JVM keeps running and the calling code sees
                // the exception.
                throw new SecurityException("System.exit(" + status + ")");
            }
        });
    }

    /** Оставляет в ../etc только заданные списки: имя, описание, классы плагинов. */
    public static void lists(String... nameDescriptionPlugins) throws IOException {
        ETC.mkdirs();
        // Empties ../etc first, so that only the lists given in this call are offered.
        for (File f : ETC.listFiles()) {
            f.delete();
        }
        for (String list : nameDescriptionPlugins) {
            // Each argument has the form name|description|plugin class..., so "a.list|Desc|x.P"
            // writes a.list containing ";Desc\n" then "x.P\n". Every argument needs at least a
            // name and a description.
            String[] parts = list.split("\\|");
            StringBuilder text = new StringBuilder(";" + parts[1] + "\n");
            for (int i = 2; i < parts.length; i++) {
                text.append(parts[i]).append('\n');
            }
            Files.write(new File(ETC, parts[0]).toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Запускает программу, как main, в своём потоке; ошибка run() остаётся в возвращаемом списке. */
    public static List<Throwable> startInBackground(Application application) {
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        Thread thread = new Thread(() -> {
            try {
                application.run();
            } catch (Throwable ex) {
                ex.printStackTrace();
                errors.add(ex);
            }
        });
        // Daemon, so a run() that never returns does not keep the test JVM alive.
        thread.setDaemon(true);
        thread.start();
        return errors;
    }

    /** Запускает программу и ждёт главную форму с построенным меню. */
    public static CF2MainForm startMainForm() throws InterruptedException {
        startInBackground(new Application());
        CF2MainForm form = window(CF2MainForm.class);
        // надпись справа добавляется в строку меню последней
        await(() -> form.getMainMenu() != null && texts(form.getMainMenu()).contains(bundle("CF2MainForm_MenuLabel")));
        return form;
    }

    public static <T> T await(Supplier<T> value) throws InterruptedException {
        // Polls every 100 ms for up to 30 seconds. null or Boolean.FALSE means not ready yet, any
        // other value is returned, and a timeout fails the test with an AssertionError.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            T result = value.get();
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("не дождались");
    }

    /** Ждёт видимое окно заданного класса. */
    public static <T extends Window> T window(Class<T> type) throws InterruptedException {
        return await(() -> {
            for (Window w : Window.getWindows()) {
                // isShowing skips windows that still exist but are hidden or disposed.
                if (type.isInstance(w) && w.isShowing()) {
                    return type.cast(w);
                }
            }
            return null;
        });
    }

    /** Ждёт видимое окно, в текстах которого есть заданная строка. */
    public static Window windowWithText(String text) throws InterruptedException {
        return await(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && texts(w).contains(text)) {
                    return w;
                }
            }
            return null;
        });
    }

    /**
     * Depth-first walk over all descendants of root, but not root itself; a match inside a
     * container is listed after that container.
     */
    public static <T extends Component> List<T> find(Container root, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                result.add(type.cast(c));
            }
            if (c instanceof Container) {
                result.addAll(find((Container) c, type));
            }
        }
        return result;
    }

    /** Все тексты окна: надписи, поля, кнопки и сообщения JOptionPane. */
    public static String texts(Container root) {
        StringBuilder all = new StringBuilder();
        // Component.class matches every descendant; each text-bearing component adds its text and
        // a newline, so callers test with contains.
        for (Component c : find(root, Component.class)) {
            if (c instanceof JLabel) {
                all.append(((JLabel) c).getText()).append('\n');
            } else if (c instanceof JTextComponent) {
                all.append(((JTextComponent) c).getText()).append('\n');
            } else if (c instanceof AbstractButton) {
                all.append(((AbstractButton) c).getText()).append('\n');
            } else if (c instanceof JOptionPane) {
                Object message = ((JOptionPane) c).getMessage();
                // A JOptionPane message may be an array of parts, which deepToString flattens into
                // one string.
                all.append(message instanceof Object[] ? Arrays.deepToString((Object[]) message) : message).append('\n');
            }
        }
        return all.toString();
    }

    public static void onEdt(Runnable action) throws Exception {
        // Blocks until the action has run on the EDT; an exception thrown there comes back wrapped
        // in InvocationTargetException.
        SwingUtilities.invokeAndWait(action);
    }

    public static String bundle(String key) {
        // Reads the program's own resource bundle, so assertions follow the localized texts.
        return ResourcesStorage.getBundle(Application.class).getString(key);
    }
}
