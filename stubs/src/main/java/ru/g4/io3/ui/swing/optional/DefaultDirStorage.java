// Замена библиотеки ru.g4 (stand-in): последняя папка выбора файла для каждого вида окна.
package ru.g4.io3.ui.swing.optional;

import java.awt.Component;
import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultDirStorage {

    /** Ключ - класс окна-владельца, так что новое окно того же вида получает ту же папку. */
    private static final Map<String, File> DIRS = new ConcurrentHashMap<>();

    private DefaultDirStorage() {
    }

    /**
     * Папка, сохранённая для такого окна, или null.
     */
    public static File getDefaultDir(Component owner) {
        File dir = DIRS.get(key(owner));
        return dir != null && dir.isDirectory() ? dir : null;
    }

    public static void saveDefaultDir(Component owner, File chosenFile) {
        if (chosenFile == null) {
            return;
        }
        File dir = chosenFile.isDirectory() ? chosenFile : chosenFile.getAbsoluteFile().getParentFile();
        if (dir != null) {
            DIRS.put(key(owner), dir);
        }
    }

    private static String key(Component owner) {
        return owner == null ? "" : owner.getClass().getName();
    }
}
