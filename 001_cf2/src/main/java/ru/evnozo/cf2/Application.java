/*
 * Boots a Swing desktop shell that loads plugin classes named in a list file, wires them into a
 * main form and routes tab, menu and exit events to them. run redirects standard output, finds
 * *plugin.list files in ../etc, and then either starts at once or shows a form to choose a list.
 * initAndRunApplication then instantiates the plugins, hands each one this object as its context,
 * builds the menu and installs the left (master) panels. Selecting a left tab rebuilds the right
 * (slave) tabs from the plugins that offer a panel for that master's class. The tab indices of
 * both panes are kept equal to positions in leftPanels and rightPanelDescriptors, which the lookup
 * methods rely on.
 */
package ru.evnozo.cf2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.g4.io3.ui.swing.components.basic.BasicLabel;
import ru.g4.io3.ui.swing.forms.MessageFrame;
import ru.g4.io3.ui.swing.forms.options.MessageDialogOptions;
import ru.g4.utils.log.LoggingUtils;
import ru.g4.utils.resources.IResourceBundleWrapper;
import ru.evnozo.cf2.model.menu.MainMenuItem;
import ru.evnozo.cf2.model.menu.MainMenuNode;
import ru.evnozo.cf2.model.menu.MenuBuilder;
import ru.evnozo.cf2.model.panel.PanelDescriptor;
import ru.evnozo.cf2.pi.IActivateEventsListener;
import ru.evnozo.cf2.pi.IApplicationExitListener;
import ru.evnozo.cf2.pi.ICompose;
import ru.evnozo.cf2.pi.IMenuStartupModificator;
import ru.evnozo.cf2.pi.IPanelPlugin;
import ru.evnozo.cf2.pi.IPlugin;
import ru.evnozo.cf2.pi.ISlavePanelPlugin;
import ru.evnozo.cf2.pi.IStatusBarComponentSetter;
import ru.evnozo.cf2.swing.CF2MainForm;
import ru.evnozo.cf2.swing.PluginListForm;

public class Application implements IApplicationContext {
    private static final String RESOURCE_BUNDLE_NAME = "ru/evnozo/cf2/resource";
    Logger log = LoggerFactory.getLogger("cf2.Application");
    private String projectName;

    private IResourceBundleWrapper resourceBundleWrapper;

    /**
     * Every loaded plugin, in the order its class name appears in the plugin list file, because
     * the set is linked; the lookups below iterate it in that order.
     */
    Set<IPlugin> plugins = Collections.synchronizedSet(new LinkedHashSet<IPlugin>());

    CF2MainForm mainForm;
    /**
     * Root of the menu tree, with an empty name and weight 0; makeMainMenu adds the built-in nodes
     * and the plugin nodes under it.
     */
    MainMenuNode mainMenuDefinition = new MainMenuNode("", 0);

    /**
     * Null until installPanels runs; after that, entry i is the descriptor shown in left tab i,
     * because tabs are inserted in this list's sorted order.
     */
    List<PanelDescriptor> leftPanels;
    private Map<PanelDescriptor, IPanelPlugin> leftPanelPlugins = new HashMap<PanelDescriptor, IPanelPlugin>();

    /**
     * Rebuilt on every left tab change; entry i matches right tab i, and the two maps below are
     * kept as mirror images of each other.
     */
    List<PanelDescriptor> rightPanelDescriptors = new ArrayList<PanelDescriptor>();
    Map<ISlavePanelPlugin, PanelDescriptor> rightPluginToPanelMap = new HashMap<ISlavePanelPlugin, PanelDescriptor>();
    private Map<PanelDescriptor, ISlavePanelPlugin> rightPanelToPluginMap = new HashMap<PanelDescriptor, ISlavePanelPlugin>();

    @Override
    public String getProjectName() {
        return projectName;
    }

    @Override
    public Set<IPlugin> getPlugins() {
        return plugins;
    }

    @Override
    public CF2MainForm getMainForm() {
        return mainForm;
    }

    @Override
    public IPlugin findPlugin(Class<? extends Object> pluginInterface) {
        // Returns null when no plugin matches, and throws ECF2Error as soon as a second match is
        // met; with plugins A and B that both implement X, findPlugin(X) fails on B.
        IPlugin result = null;
        for (IPlugin pl : plugins) {
            if (pluginInterface.isAssignableFrom(pl.getClass())) {
                if (result == null) {
                    result = pl;
                } else {
                    String errorMessage = resourceBundleWrapper.getString("Application_FindPluginError");
                    throw new ECF2Error(MessageFormat.format(errorMessage, pluginInterface.getName()));
                }
            }
        }

        return result;
    }

    @Override
    public Set<IPlugin> findPlugins(Class<? extends Object> pluginInterface) {
        // Matches by subtype test on the runtime class, so asking for a superinterface also
        // returns its implementors; the result keeps registration order and is empty, never null,
        // when nothing matches.
        Set<IPlugin> result = new LinkedHashSet<IPlugin>();
        for (IPlugin pl : plugins) {
            if (pluginInterface.isAssignableFrom(pl.getClass())) {
                result.add(pl);
            }

        }

        return result;
    }

    @Override
    public void selectMasterPanel(Class panelClass) {
        // i follows the tab index in step with leftPanels; descriptors with a null panelClass
        // still occupy a tab, so they are counted but never matched. With [A(null), B], asking for
        // B's class selects tab 1.
        int i = 0;
        for (PanelDescriptor des : leftPanels) {
            if (des.panelClass == null) {
                i++;
                continue;
            }

            log.info(des.panelClass.getName());
            if (des.panelClass.equals(panelClass)) {
                mainForm.getLeftTabs().setSelectedIndex(i);
                break;
            }

            i++;
        }
    }

    @Override
    public void selectSlavePanel(Class<? extends Object> slavePanelClass) {
        // Key order of a HashMap is unspecified, so when several slave plugins match, which one is
        // selected is unspecified; nothing happens if none matches.
        Set<ISlavePanelPlugin> plugins = rightPluginToPanelMap.keySet();
        boolean assignableFrom;
        for (ISlavePanelPlugin plugin : plugins) {
            assignableFrom = slavePanelClass.isAssignableFrom(plugin.getClass());
            log.info("Class={} assignable= {}", plugin.getClass(), assignableFrom);
            if (assignableFrom) {
                JPanel panel = rightPluginToPanelMap.get(plugin).panel;
                mainForm.getRightTabs().setSelectedComponent(panel);
                return;
            }

        }
    }

    @Override
    public boolean isMasterPanelActive(IPanelPlugin plugin) {
        // The selected index is -1 when the pane has no tabs, which is treated as not active.
        int selectedIndex = mainForm.getLeftTabs().getSelectedIndex();
        if (selectedIndex >= 0) {
            PanelDescriptor desc = leftPanels.get(selectedIndex);
            IPanelPlugin leftPlugin = leftPanelPlugins.get(desc);
            if (leftPlugin != null) {
                return leftPlugin.equals(plugin);
            }

        }

        return false;
    }

    @Override
    public boolean isSlavePanelActive(ISlavePanelPlugin plugin) {
        int selectedIndex = mainForm.getRightTabs().getSelectedIndex();
        if (selectedIndex >= 0) {
            PanelDescriptor desc = rightPanelDescriptors.get(selectedIndex);
            ISlavePanelPlugin selectedPlugin = rightPanelToPluginMap.get(desc);
            if (selectedPlugin != null) {
                return selectedPlugin.equals(plugin);
            }

        }

        return false;
    }

    @Override
    public void registerResourceBundleForPackage(Class packageClass, String resourceBundleName) {
        ResourcesStorage.registerResourceBundleForPackage(packageClass, resourceBundleName);
    }

    @Override
    public void registerResourceBundleForPackage(String packageName, String resourceBundleName) {
        ResourcesStorage.registerResourceBundleForPackage(packageName, resourceBundleName);
    }

    public static void main(String[] args) throws Throwable {
        new Application().run();
    }

    public void run() throws Throwable {
        try {
            // The core bundle must be registered before getBundle, and resourceBundleWrapper must
            // be set before any localized log text below.
            ResourcesStorage.registerResourceBundleForPackage(Application.class.getPackage(), RESOURCE_BUNDLE_NAME);
            resourceBundleWrapper = ResourcesStorage.getBundle(Application.class);
            setupStdOut();
            log.info(MessageFormat.format(resourceBundleWrapper.getString("Application_Run"), new File(".").getCanonicalPath()));
            loadPliginLists();
            Properties properties = System.getProperties();
            List<String> propertiesList = new ArrayList<>(properties.stringPropertyNames());
            Collections.sort(propertiesList);
            for (String propertyName : propertiesList) {
                log.info("{}={}", propertyName, properties.getProperty(propertyName));
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            // A failure before the wrapper was assigned would leave it null here, so it is fetched
            // again for the error text; the throwable is then rethrown out of main.
            if (resourceBundleWrapper == null)
                resourceBundleWrapper = ResourcesStorage.getBundle(Application.class);
            log.error("{} {}", resourceBundleWrapper.getString("Application_RunError"), LoggingUtils.dumpThrowable(ex));
            throw ex;
        }
    }

    /**
     * Ищет списки плагинов (*plugin.list) в каталоге ../etc.
     * <p/>
     * Начальные строки файла, начинающиеся с ";", считаются описанием списка.
     * Если списков нет - запуск завершается сообщением об ошибке,
     * если список один - используется он,
     * если их несколько - показывается форма выбора списка.
     */
    private void loadPliginLists() throws Throwable {
        // HashMap, so the order in which several lists reach PluginListForm is unspecified.
        Map<File, String> fileNameMap = new HashMap<File, String>();
        File pluginsDir = new File(".." + File.separator + "etc");
        // listFiles returns null when the directory does not exist: that is the same as no lists.
        File[] files = pluginsDir.listFiles();
        if (files == null)
            files = new File[0];
        for (File file : files) {
            String filePath = file.getAbsolutePath();
            if (filePath.endsWith("plugin.list")) {
                String description = "";
                try (LineNumberReader reader = new LineNumberReader(new FileReader(file))) {
                    String line = reader.readLine();
                    // Only the leading ";" lines count; each loses its ";" and gains a newline, so
                    // ";Main" then ";Test" then a class line gives "Main\nTest\n".
                    while (line != null && line.startsWith(";")) {
                        description += line.substring(1) + "\n";
                        line = reader.readLine();
                    }
                }

                fileNameMap.put(file, description);
            }
        }

        if (fileNameMap.size() == 0) {
            // With a null list, loadPluginList throws, and initAndRunApplication shows the error
            // and exits.
            initAndRunApplication(null);
        } else if (fileNameMap.size() == 1) {
            File firstFile = fileNameMap.keySet().iterator().next();
            initAndRunApplication(firstFile);
        } else {
            // Startup does not block here: the form is shown on the event thread and run goes on
            // to log the system properties.
            final PluginListForm form = new PluginListForm(this, fileNameMap);
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    form.showForm();
                }

            });
        }
    }

    /**
     * Public entry point that starts the application with a chosen list file.
     */
    public void setPliginListFileName(File file) {
        initAndRunApplication(file);
    }

    /**
     * Order matters: the form exists before plugins get their context, every plugin has the
     * context before any doCompose call, and the tab listeners are attached before installPanels
     * so that adding the first left tab fills the right pane. Any throwable, including an empty
     * list choice, ends in an error window and System.exit(0).
     */
    private void initAndRunApplication(File pluginList) {
        try {
            createMainForm();
            loadPluginList(pluginList);
            initPlugins();
            // For example "main.plugin.list".
            projectName = pluginList.getName();
            composePlugins();

            mainForm.getLeftTabs().addChangeListener(new LeftTabChangeListener());
            mainForm.getRightTabs().addChangeListener(new RightTabChangeListener());

            mainForm.addWindowListener(new MainFormCloseListener());
            mainForm.initMainForm();
            // Showing the form is only queued; menu, panels and status bar are built afterwards on
            // the calling thread, and the final validate/startMenu task is queued after that.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    mainForm.showForm();
                }
            });
            log.debug("mainForm.showForm()");
            mainForm.addStatusBarComponent(new BasicLabel(resourceBundleWrapper.getStringFormat("Application_PluginList", pluginList.getName())));
            prepareHelp();
            makeMainMenu();
            installPanels();
            installStatusBarComponents();

            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    mainForm.validate();
                    mainForm.startMenu();
                }
            });

        } catch (Throwable ex) {
            String errorMessage = resourceBundleWrapper.getString("Application_Can'tRunApplication");
            log.error("{} {}", errorMessage, LoggingUtils.dumpThrowable(ex));
            MessageFrame.showForm(MessageDialogOptions.ERROR_MESSAGE, LoggingUtils.dumpThrowable(ex), errorMessage + ex.toString(), resourceBundleWrapper.getString("Application_ApplicationRunError"));
            System.exit(0);
        }
    }

    private void prepareHelp() throws Throwable {
        // Resolves CF2.hs against the ../help directory URL; the result is only logged.
        URL mainHelpURL = new URL(new File(".." + File.separator + "help" + File.separator).toURI().toURL(), "CF2.hs");
        log.info(MessageFormat.format(resourceBundleWrapper.getString("Application_PrepareHelp"), mainHelpURL.toExternalForm()));
    }

    private void composePlugins() {
        // Runs in registration order, after every plugin has received the application context.
        for (IPlugin p : plugins) {
            if (p instanceof ICompose) {
                ((ICompose) p).doCompose();
            }

        }
    }

    private void installPanels() {
        // Collections.sort needs PanelDescriptor to be comparable; the sort order decides the tab
        // order and therefore the index mapping used by selectMasterPanel, isMasterPanelActive and
        // LeftTabChangeListener.
        leftPanels = new ArrayList<PanelDescriptor>();
        Set<IPlugin> tabPlugins = findPlugins(IPanelPlugin.class);
        for (IPlugin pl : tabPlugins) {
            IPanelPlugin panelPlugin = (IPanelPlugin) pl;
            PanelDescriptor dsk = panelPlugin.getPanel();
            leftPanels.add(dsk);
            leftPanelPlugins.put(dsk, panelPlugin);
        }

        Collections.sort(leftPanels);
        for (PanelDescriptor pd : leftPanels) {
            insertPanel(pd, mainForm.getLeftTabs());
        }
    }

    private void installStatusBarComponents() {
        for (IPlugin plugin : plugins) {
            if (plugin instanceof IStatusBarComponentSetter) {
                JComponent component = ((IStatusBarComponentSetter) plugin).getStatusBarComponent();
                mainForm.addStatusBarComponent(component);
            }

        }
    }

    private void insertPanel(PanelDescriptor pd, JTabbedPane tabs) {
        tabs.addTab(pd.name, pd.icon, pd.panel);
    }

    private void makeMainMenu() {
        log.info(resourceBundleWrapper.getString("Application_MakeMainMenu"));

        MainMenuNode controlNode = new MainMenuNode(MenuBuilder.MENU_CONTROL, MenuBuilder.MENU_CONTROL_WEIGHT);

        MainMenuItem exitItem = new MainMenuItem();
        exitItem.name = resourceBundleWrapper.getString("Application_Exit");
        exitItem.action = new ExitListener();
        // The exit item has weight 1000000 and the log options item weight 0; where that puts them
        // is decided by MainMenuNode.sort.
        exitItem.weight = 1000000;
        controlNode.subElements.add(exitItem);


        MainMenuNode optionsNode = new MainMenuNode(MenuBuilder.MENU_OPTIONS, MenuBuilder.MENU_OPTIONS_WEIGHT);

        MainMenuItem logOptionsItem = new MainMenuItem();
        logOptionsItem.name = resourceBundleWrapper.getString("Applocation_LogOptions");
        logOptionsItem.action = mainForm.getLogOptionsListener();
        logOptionsItem.weight = 0;
        optionsNode.subElements.add(logOptionsItem);


        MainMenuNode helpNode = new MainMenuNode(MenuBuilder.MENU_HELP, MenuBuilder.MENU_HELP_WEIGHT);

        mainMenuDefinition.subElements.add(controlNode);
        mainMenuDefinition.subElements.add(optionsNode);
        mainMenuDefinition.subElements.add(helpNode);

        // Plugin nodes are joined before sorting, so plugin entries are ordered together with the
        // built-in ones.
        getMenuItemFromPlugin();
        mainMenuDefinition.sort();

        log.info(MessageFormat.format(resourceBundleWrapper.getString("Application_MainMenu"), mainMenuDefinition.toString()));
        mainForm.buildMenu(mainMenuDefinition);
    }

    private void getMenuItemFromPlugin() {
        log.info(resourceBundleWrapper.getString("Application_MenuModification"));
        for (IPlugin plugin : plugins) {
            if (plugin instanceof IMenuStartupModificator) {
                log.info(plugin.getClass().getName() + " ...");
                IMenuStartupModificator mp = ((IMenuStartupModificator) plugin);
                List<MainMenuNode> nodes = mp.getMenuItems();
                for (MainMenuNode mmn : nodes) {
                    mainMenuDefinition.join(mmn);
                }

                log.info("... OK");
            }

        }

        log.info("... END");
    }

    private void loadPluginList(File pluginList) throws Throwable {
        // A null file (no list found) and a missing file both abort startup with an Error that
        // initAndRunApplication reports.
        if (pluginList == null) {
            throw new Error(resourceBundleWrapper.getString("Application_FileNull"));
        }

        if (!pluginList.exists()) {
            throw new Error(MessageFormat.format(resourceBundleWrapper.getString("Application_FileNotFound"), pluginList.getCanonicalPath()));
        }

        try (LineNumberReader lnr = new LineNumberReader(new FileReader(pluginList))) {
            while (true) {
                String pluginClassName = lnr.readLine();
                if (pluginClassName == null) {
                    break;
                }

                // Lines are trimmed, so an indented ";" comment or a line of spaces is skipped as
                // well.
                pluginClassName = pluginClassName.trim();

                if (pluginClassName.startsWith(";") || "".equals(pluginClassName)) {
                    continue;
                }

                log.info(MessageFormat.format(resourceBundleWrapper.getString("Application_LoadPlugin"), pluginClassName));
                try {
                    Class pluginClass = Class.forName(pluginClassName);
                    // The plugin package's bundle is registered before its constructor runs.
                    findResourceBundlesForPlugin(pluginClass);
                    // Needs a public no-argument constructor; the cast fails if the class is not
                    // an IPlugin.
                    IPlugin plugin = (IPlugin) pluginClass.newInstance();
                    plugins.add(plugin);

                    log.info(MessageFormat.format(resourceBundleWrapper.getString("Application_PluginSuccessfullyLoaded"), pluginClassName, plugin.getVersion().toString(), plugin.getDescription()));
                } catch (Throwable ex) {
                    log.error(MessageFormat.format(resourceBundleWrapper.getString("Application_PluginLoadedError"), pluginClassName) + ex.toString());
                    // One bad line aborts the whole startup; plugins loaded before it stay in the
                    // set.
                    throw ex;
                }
            }
        }
    }

    private void createMainForm() {
        mainForm = new CF2MainForm();
    }

    private void initPlugins() {
        setApplicationContext();
    }

    private void findResourceBundlesForPlugin(Class pluginClass) {
        Package pluginPackage = pluginClass.getPackage();
        // Package a.b.c maps to bundle a/b/c/resource.
        String packageAsFilePath = pluginPackage.getName().replaceAll("\\.", "/");
        ResourcesStorage.registerResourceBundleForPackage(pluginPackage, packageAsFilePath + "/resource");

    }

    private void setApplicationContext() {
        log.info(resourceBundleWrapper.getString("Application_SetApplicationContext"));
        for (IPlugin plugin : plugins) {
            log.info(plugin.getClass().getName() + " ...");
            plugin.setApplicationContext(this);
            log.info("... OK");
        }

        log.info("... END");
    }

    private void setupStdOut() throws Throwable {
        File logDir = new File("../logs");
        // Logs go to ../logs relative to the working directory; any previous std.out.log and
        // std.err.log are renamed with a ".old" suffix before new ones are opened.
        if (!logDir.exists()) {
            logDir.mkdirs();
        }

        File fout = new File(logDir, "std.out.log");
        if (fout.exists()) {
            fout.renameTo(new File(fout.getAbsolutePath() + ".old"));
        }

        File ferr = new File(logDir, "std.err.log");
        if (ferr.exists()) {
            ferr.renameTo(new File(ferr.getAbsolutePath() + ".old"));
        }

        // Every byte written to System.out or System.err is copied to the log file first and then
        // to the original console stream.
        ParallelOutputStream sout = new ParallelOutputStream(new FileOutputStream(fout), System.out);
        ParallelOutputStream serr = new ParallelOutputStream(new FileOutputStream(ferr), System.err);

        System.setOut(new PrintStream(sout));
        System.setErr(new PrintStream(serr));

        System.out.println("\n--- Start stdout---\n");
        System.err.println("\n--- Start stderr---\n");
    }

    private class ExitListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Exit happens in finally, so a failing notification never keeps the application open.
            try {
                fireBeforeExit();
            } catch (Throwable ex) {
                log.warn("Ошибка отправки слушателям оповещения о закрытии приложения.\n {}", LoggingUtils.dumpThrowable(ex));
            } finally {
                System.exit(0);
            }

        }

    }

    /**
     * Only notifies the listeners and does not exit; a window that goes through both closing and
     * closed notifies them twice.
     */
    private class MainFormCloseListener extends WindowAdapter {
        @Override
        public void windowClosing(WindowEvent e) {
            try {
                fireBeforeExit();
            } catch (Throwable ex) {
                log.warn("Ошибка отправки слушателям оповещения о закрытии приложения.\n{}", LoggingUtils.dumpThrowable(ex));
            }

        }

        @Override
        public void windowClosed(WindowEvent e) {
            try {
                fireBeforeExit();
            } catch (Throwable ex) {
                log.warn("Ошибка отправки слушателям оповещения о закрытии приложения.\n{}", LoggingUtils.dumpThrowable(ex));
            }

        }

    }

    class LeftTabChangeListener implements ChangeListener {
        @Override
        public void stateChanged(ChangeEvent e) {
            // Errors are only logged, so a failing plugin cannot break the Swing event dispatch.
            try {
                // The old slave plugins must get postRemove before the maps are cleared;
                // afterwards the tabs are rebuilt for the newly selected master.
                removeRightPanels();

                Class masterPanelClass = leftPanels.get(mainForm.getLeftTabs().getSelectedIndex()).panelClass;
                makeRightPanelListForMasterPanel(masterPanelClass);
                for (PanelDescriptor pd : rightPanelDescriptors) {
                    insertPanel(pd, mainForm.getRightTabs());
                }

                for (ISlavePanelPlugin pl : rightPluginToPanelMap.keySet()) {
                    pl.postInstall();
                }

            } catch (Throwable ex) {
                log.error(LoggingUtils.dumpThrowable(ex));
            }

        }

        private void makeRightPanelListForMasterPanel(Class masterPanelClass) {
            Set<IPlugin> tabPlugins = findPlugins(ISlavePanelPlugin.class);
            for (IPlugin pl : tabPlugins) {
                ISlavePanelPlugin plugin = (ISlavePanelPlugin) pl;

                // A plugin that returns null has no panel for this master and is skipped; since
                // the maps are keyed by plugin, each plugin adds at most one tab.
                PanelDescriptor dsk = plugin.getPanelForMaster(masterPanelClass);
                if (dsk == null) {
                    continue;
                }

                rightPluginToPanelMap.put(plugin, dsk);
                rightPanelToPluginMap.put(dsk, plugin);
                rightPanelDescriptors.add(dsk);
            }

            // Sorted before the tabs are inserted, so right tab i matches entry i.
            Collections.sort(rightPanelDescriptors);
        }

        private void removeRightPanels() {
            mainForm.getRightTabs().removeAll();

            Set<ISlavePanelPlugin> slavePanels = rightPluginToPanelMap.keySet();
            for (ISlavePanelPlugin sp : slavePanels) {
                sp.postRemove();
            }

            rightPluginToPanelMap.clear();
            rightPanelToPluginMap.clear();
            rightPanelDescriptors.clear();
        }

    }

    private class RightTabChangeListener implements ChangeListener {
        /**
         * Plugin that last received onActivate; it is sent onDeactivate before the next selection
         * is handled.
         */
        private IActivateEventsListener lastActivePlugin;

        @Override
        public void stateChanged(ChangeEvent e) {
            // Because of setupStdOut, these lines reach both the console and std.out.log.
            System.out.println("RightTabChangeListener stateChaged ");
            if (lastActivePlugin != null) {
                lastActivePlugin.onDeactivate();
                lastActivePlugin = null;
            }

            int selectedIndex = mainForm.getRightTabs().getSelectedIndex();
            if (selectedIndex >= 0) {
                // When the first tab is added, rightPanelDescriptors is already complete, so the
                // index lookup finds the matching descriptor.
                PanelDescriptor activePanel = rightPanelDescriptors.get(selectedIndex);
                ISlavePanelPlugin activePlugin = rightPanelToPluginMap.get(activePanel);
                System.out.println("activePlugin = " + activePlugin);
                if (activePlugin != null && activePlugin instanceof IActivateEventsListener) {
                    // A plugin that does not implement IActivateEventsListener leaves
                    // lastActivePlugin empty: no one gets onDeactivate on the next change.
                    lastActivePlugin = (IActivateEventsListener) activePlugin;
                    lastActivePlugin.onActivate();
                }

            }

        }

    }

    private class ParallelOutputStream extends OutputStream {
        private OutputStream[] inclosingStreams;

        /**
         * Streams are written, flushed and closed in the order given here.
         */
        public ParallelOutputStream(OutputStream... inclosingStreams) {
            this.inclosingStreams = inclosingStreams;
        }

        @Override
        public void close() throws IOException {
            for (OutputStream out : inclosingStreams) {
                out.close();
            }

        }

        @Override
        public void flush() throws IOException {
            for (OutputStream out : inclosingStreams) {
                out.flush();
            }

        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            for (OutputStream out : inclosingStreams) {
                out.write(b, off, len);
            }

        }

        @Override
        public void write(byte[] b) throws IOException {
            for (OutputStream out : inclosingStreams) {
                out.write(b);
            }

        }

        @Override
        public void write(int b) throws IOException {
            for (OutputStream out : inclosingStreams) {
                out.write(b);
            }

        }

    }

    private void fireBeforeExit() {
        // Each listener gets its own try, so one failure is logged and the remaining listeners are
        // still called.
        Set<IPlugin> plugins = findPlugins(IApplicationExitListener.class);
        for (IPlugin plugin : plugins) {
            try {
                ((IApplicationExitListener) plugin).beforeExit();
            } catch (Throwable ex) {
                log.warn("{} {}", resourceBundleWrapper.getString("Application_CloseApplicationError"), LoggingUtils.dumpThrowable(ex));
            }

        }

    }

    /**
     * Exits directly, without calling fireBeforeExit.
     */
    public void exit() {
        System.exit(0);
    }

}
