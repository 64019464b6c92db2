// Замена библиотеки ru.g4 (stand-in): фильтр JFileChooser по расширениям.
package ru.g4.io3.ui.swing.optional;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import javax.swing.filechooser.FileFilter;

public class CommonFileFilter extends FileFilter {

    private final String description;
    private final Set<String> extensions = new LinkedHashSet<>();

    public CommonFileFilter(String description) {
        this.description = description;
    }

    /**
     * Расширение без точки, например "jar"; регистр не важен.
     */
    public void addExtension(String ext) {
        if (ext == null) {
            return;
        }
        String e = ext.startsWith(".") ? ext.substring(1) : ext;
        if (!e.isEmpty()) {
            extensions.add(e.toLowerCase(Locale.ROOT));
        }
    }

    @Override
    public boolean accept(File f) {
        if (f == null) {
            return false;
        }
        if (f.isDirectory()) {
            return true;
        }
        String ext = getFileExtension(f.getName());
        return ext != null && extensions.contains(ext.toLowerCase(Locale.ROOT));
    }

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Расширение имени файла без точки, или null, если его нет.
     */
    public static String getFileExtension(String path) {
        if (path == null) {
            return null;
        }
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        String name = path.substring(slash + 1);
        int dot = name.lastIndexOf('.');
        if (dot <= 0 || dot == name.length() - 1) {
            return null;
        }
        return name.substring(dot + 1);
    }
}
