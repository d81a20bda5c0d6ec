/*
 * Drives scripted batch jobs over the configurator: screenshot runs, combination reports,
 * configuration exports and project saves. Runs share mutable state: the queues furnituresToLoad,
 * configurationsToLoad, themesToLoad and themesByFurniture, plus currentScript, which is present
 * while a run is in progress. A loadNext method pops one queued item and opens or applies it.
 * setLoading, the listener callback, then exports the screenshot for the current script and clears
 * the script once the queue it draws from is empty. Report generation instead builds an RxJava
 * pipeline whose subscription is kept in disposables. Both success and failure paths end a run by
 * resetting currentScript, handleError included.
 */
package com.talrerel.osmose.core.configurator.model;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.report.ReportBuilder;
import com.talrerel.osmose.core.listener.ProjectListener;
import com.talrerel.osmose.core.cache.ProjectState.LoadMode;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.analytics.AppSettings;
import com.talrerel.osmose.core.chooser.config.ProjectPresenter;
import com.talrerel.osmose.core.loader.ConfiguratorOpener;
import com.talrerel.osmose.core.loader.DisposableMap;
import com.talrerel.osmose.core.loader.Screenshots.ScreenshotType;
import com.talrerel.osmose.core.export.json.serializer.ProjectSerializer;
import com.talrerel.osmose.core.export.json.serializer.ProjectHolder;
import com.talrerel.osmose.core.export.json.serializer.IdCounter;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.loaders.FurnitureLoader.FurnitureLink;
import com.talrerel.osmose.core.configuration.ConfigurationLoader;
import com.talrerel.osmose.core.loading.FillLevel;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.ExternalDirectoryType;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.ConfigurationExport;
import com.talrerel.osmose.core.model.objects.runtime.ConfigurationReport;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.model.objects.server.Theme;
import com.talrerel.osmose.core.util.FileUtils;
import com.talrerel.osmose.core.util.json.JsonWriter;

import io.reactivex.Flowable;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ScriptRunner implements ProjectListener {

    /**
     * Key under which the report subscription is stored in disposables.
     */
    public enum ExecutionMode {
        SCRIPT
    }

    /**
     * Supplies dialogs, the screenshot exporter, state and the selection handler; it must be set
     * before setLoading, loadNextTheme, loadNextThemeOnFurniture, applyScreenshotViewAngle or
     * generateReport run, since each dereferences it.
     */
    public ProjectPresenter controller;
    public final DisposableMap disposables = new DisposableMap();
    /**
     * Each queue is consumed from the front by its loadNext method, so insertion order is load
     * order.
     */
    public final List<Furniture> furnituresToLoad = Lists.newArrayList();
    public final List<Configuration> configurationsToLoad = Lists.newArrayList();
    public final List<PartChooserItem> themesToLoad = Lists.newArrayList();
    /**
     * Used by the furniture-theme script: each furniture maps to its themes still to load, and a
     * furniture leaves this map and furnituresToLoad together once its list empties.
     */
    public final Map<Furniture, List<PartChooserItem>> themesByFurniture = Maps.newHashMap();

    /**
     * Present while a script runs; generateReport refuses to start while it is set, and every
     * finishing or failing path resets it to absent.
     */
    public Optional<ScreenshotScript> currentScript = Optional.absent();

    /**
     * Loads the shades of one part instance with every optional filter absent and
     * FillLevel.NOTHING; passed as a function reference when a detailed report is generated.
     */
    static List shadesFor(Configuration configuration, PartInstance instance) {
        return DataLayerFactory.shades().loadShades(configuration, Optional.absent(), Optional.absent(), instance,
                Optional.absent(), FillLevel.NOTHING, Optional.absent());
    }

    /**
     * Loads the accessories matching the instance's location and compatibility, for detailed
     * reports.
     */
    static List compatiblePartsFor(Configuration configuration, PartInstance instance) {
        return DataLayerFactory.accessories().loadAccessoriesAtLocation(configuration, instance.location(), instance.compatibility(),
                FillLevel.NOTHING);
    }

    /**
     * For each export item, the folder is emptied by deleting and recreating it, then the content
     * file is written and the item's extra files are copied in under their own base names.
     */
    public static void exportConfiguration(ScriptRunner runner, Configuration configuration) throws IOException {
        for (ConfigurationExport.ExportItem item : ConfigurationExport.exportDataFor(configuration)) {
            File folder = new File(item.folder);
            // Start from an empty output folder
            if (folder.exists()) {
                org.apache.commons.io.FileUtils.deleteDirectory(folder);
            }
            // After deletion, mkdirs returning false means the folder could not be created, and
            // the whole export stops with IllegalStateException.
            if (!folder.mkdirs()) {
                throw new IllegalStateException("Cannot create output folder : " + folder.getAbsolutePath());
            }
            File exportFile = new File(folder, item.fileName);
            // A write failure ends the script through handleError, but this item's files are still
            // copied and later items still exported; copy failures propagate as IOException.
            try {
                Model.files().writeStringToFile(exportFile.getAbsolutePath(), item.fileContent());
            } catch (Exception e) {
                runner.handleError(e);
            }
            for (String path : item.files) {
                org.apache.commons.io.FileUtils.copyFile(new File(path), new File(folder, org.apache.commons.io.FilenameUtils.getName(path)));
            }
        }
    }

    /**
     * Success callback: shows a confirmation and ends the script.
     */
    public static void onConfigurationExported(ScriptRunner runner) {
        AppController.getSettings().showMessage("Configuration exported !", true);
        runner.currentScript = Optional.absent();
    }

    /**
     * Serialises a copy of the project and writes it as JSON to the downloads directory. The ids
     * are removed on the copy rather than on the passed project.
     */
    public static void saveProject(ScriptRunner runner, Project project) throws IOException {
        Project projectCopy = project.copy();
        projectCopy.removeAllIds();
        ProjectHolder wrapper = new ProjectHolder(projectCopy);
        JsonWriter json = new JsonWriter();
        IdCounter context = new IdCounter();
        // The export format version is written next to the project object in the same JSON
        // document.
        json.setInteger("project_export_version", Integer.valueOf(1));
        json.addObject("project", wrapper.project, new ProjectSerializer(context));
        String content = json.build();
        // An empty project name gives project.proj; otherwise the sanitized name plus .proj is
        // used, so a name left unchanged by sanitizing, such as Kitchen, gives Kitchen.proj.
        String path = Model.files()
                .externalFileFor(ExternalDirectoryType.DOWNLOADS,
                (project.name().isEmpty() ? "project" : FileUtils.sanitizeFileName(project.name())) + ".proj");
        Model.files().writeStringToFile(path, content);
        AppController.getSettings().showMessage("Project saved !", true);
        runner.currentScript = Optional.absent();
    }

    /**
     * Replaces ecolix_report.html in downloads with the given HTML. An old file that cannot be
     * deleted throws FileExistsException before any write; a write failure is shown through
     * handleError. After the write attempt the script ends and the PROCESSING state is closed.
     */
    public static void saveEcolixReport(ScriptRunner runner, String html) throws org.apache.commons.io.FileExistsException {
        File reportFile = new File(
                Model.files().externalFileFor(ExternalDirectoryType.DOWNLOADS, "ecolix_report.html"));

        if (reportFile.exists() && !reportFile.delete()) {
            throw new org.apache.commons.io.FileExistsException("Could not delete old report !");
        }

        try {
            Model.files().writeStringToFile(reportFile.getAbsolutePath(), html);
            AppController.getSettings().showMessage("Rapport ecolix genere !", true);
        } catch (Exception e) {
            runner.handleError(e);
        }

        runner.currentScript = Optional.absent();
        runner.controller.dialogs.endState(LoadingStateTracker.LoadingState.PROCESSING);
    }

    /**
     * Closes the PROCESSING state first, then clears the script and shows the error through
     * handleError.
     */
    public static void onEcolixReportFailed(ScriptRunner runner, Throwable throwable) {
        runner.controller.dialogs.endState(LoadingStateTracker.LoadingState.PROCESSING);
        runner.handleError(throwable);
    }

    /**
     * Queues the furniture only when no screenshot name in the set ends with its id.
     */
    public static void queueFurnitureWithoutScreenshot(ScriptRunner runner, Set<Long> screenshotIds,
            Furniture furniture) {
        if (!screenshotIds.contains(furniture.id())) {
            runner.furnituresToLoad.add(furniture);
        }
    }

    /**
     * Same filter for themes; each queued theme is wrapped as a PartChooserItem with 0 as its
     * first argument.
     */
    public static void queueThemeWithoutScreenshot(ScriptRunner runner, Set<Long> screenshotIds, Theme theme) {
        if (!screenshotIds.contains(theme.id())) {
            runner.themesToLoad.add(new PartChooserItem(0, theme));
        }
    }

    /**
     * Gives the furniture an empty theme list and queues it, and returns it so the call can serve
     * as a mapping step. It must run before collectMissingThemes for the same furniture, because
     * that method adds to this list without a null check.
     */
    public static Furniture registerFurniture(ScriptRunner runner, Furniture furniture) {
        runner.themesByFurniture.put(furniture, Lists.newArrayList());
        runner.furnituresToLoad.add(furniture);
        return furniture;
    }

    /**
     * Builds the furniture's configuration and reads screenshot ids from the subfolder named by
     * the furniture id. Each observed theme missing there is added to the furniture's list. The
     * filter keeps every theme and serves only this side effect; toList and ignoreElement wait for
     * the stream to finish, then RemoveEmptyFurnitureTask drops the furniture if nothing was
     * added.
     */
    public static io.reactivex.CompletableSource collectMissingThemes(ScriptRunner runner, Furniture furniture) {
        Configuration configuration = DataLayerFactory.configurations()
                .buildConfiguration(furniture.id(), Optional.absent(), true);
        // Example: furniture 42 reads the Screenshots/42 folder, so a file named theme_7.png there
        // makes theme 7 count as already done.
        Set<Long> screenshotIds = screenshotIdsIn(Optional.of(Long.toString(furniture.id())));
        return DataLayerFactory.dressingThemes().observeThemes(configuration, Optional.absent(), Optional.absent())
                .filter(theme -> {
                    // Only themes without a screenshot for this furniture are queued
                    if (!screenshotIds.contains(theme.id())) {
                        runner.themesByFurniture.get(furniture).add(new PartChooserItem(0, theme));
                    }
                    return true;
                }).toList().ignoreElement().andThen(io.reactivex.Completable.fromRunnable(RemoveEmptyFurnitureTask.of(runner, furniture)));
    }

    @Override
    public void showProject(Project project) {
        // No-op
    }

    /**
     * The loading flag is not read: each call made while a script is present exports that script's
     * screenshot type, if it has one, and then checks the script's queue.
     */
    @Override
    public void setLoading(boolean loading) {
        if (currentScript.isPresent()) {
            if (currentScript.get().associatedScreenshotType.isPresent()) {
                controller.screenshot.export(currentScript.get().associatedScreenshotType.get(), null, null);
            }
            // Scripts without a screenshot type (export, reports, save) reach default and throw
            // IllegalArgumentException if they are still current here.
            switch (currentScript.get()) {
                case SCREENSHOT_ALL_POSSIBILITIES:
                case SCREENSHOT_FURNITURE_CURRENT:
                    // The check runs after the export, so the last loaded item still gets its
                    // screenshot before the script stops.
                    boolean nextFurnitureHasRemainingConfigs = !this.configurationsToLoad.isEmpty();

                    if (!nextFurnitureHasRemainingConfigs) {
                        currentScript = Optional.absent();
                    }
                    break;
                case SCREENSHOT_FURNITURES_ALL:
                    boolean remainingFurnitures = !this.furnituresToLoad.isEmpty();

                    if (!remainingFurnitures) {
                        currentScript = Optional.absent();
                    }
                    break;
                case SCREENSHOT_THEMES_ALL:
                    boolean hasMoreThemesAndFurnitures = !this.themesToLoad.isEmpty();

                    if (!hasMoreThemesAndFurnitures) {
                        currentScript = Optional.absent();
                    }
                    break;
                case SCREENSHOT_FURNITURE_THEME_ALL:
                    // Reuses the variable; emptiness of the whole theme map decides, since
                    // loadNextThemeOnFurniture removes furnitures whose lists run out.
                    nextFurnitureHasRemainingConfigs = !this.themesByFurniture.isEmpty();

                    if (!nextFurnitureHasRemainingConfigs) {
                        currentScript = Optional.absent();
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported script : " + currentScript.get());
            }
        }
    }

    /**
     * Copies the view-angle numeric setting into controller state as a float.
     */
    public void applyScreenshotViewAngle() {
        controller.state.screenshotViewAngle = AppController.getSettings()
                .getNumericSetting(AppSettings.NumericSetting.SCREENSHOTATOR_VIEW_ANGLE).floatValue();
    }

    /**
     * Ends the running script before showing the warning, so any error routed here stops the
     * current run.
     */
    public void handleError(Throwable throwable) {
        currentScript = Optional.absent();
        AppController.getSettings().showError(ReportBuilder.warning(throwable).report);
    }

    /**
     * @return The ids found at the end of the screenshot file names (after the
     *         last underscore) :
     *         <ul>
     *         <li />Read from directory Screenshots if there is no provided
     *         relative path,
     *         <li />Read from directory Screenshots/<relativePath> otherwise.
     *         </ul>
     */
    public static Set<Long> screenshotIdsIn(Optional<String> relativePath) {
        Set<Long> ret = Sets.newHashSet();
        File screenshotRootDir = new File(
                Model.files().externalDirectoryFor(ExternalDirectoryType.SCREENSHOTS));
        File workingDir;

        if (relativePath.isPresent()) {
            workingDir = new File(screenshotRootDir, relativePath.get());
        } else {
            workingDir = screenshotRootDir;
        }

        // listFiles returns null when the directory is missing or is not a directory, which yields
        // an empty set.
        File[] files = workingDir.listFiles();

        if (files != null) {
            for (int iFile = 0; iFile < files.length; iFile++) {
                String fileName = org.apache.commons.io.FilenameUtils.getBaseName(files[iFile].getName());
                // Example: cabinet_42.png has base name cabinet_42, its last underscore sits at
                // index 7, the id starts at 8 and parses as 42. With no underscore, lastIndexOf
                // gives -1 and the start becomes 0, so the whole base name must be numeric, e.g.
                // 17 gives 17.
                int lastSlash = fileName.lastIndexOf('_');

                lastSlash = Math.min(lastSlash + 1, fileName.length());

                // Names ending in an underscore, or with non-digits after the last one, fail to
                // parse and are skipped; repeated ids collapse in the set.
                try {
                    ret.add(Long.parseLong(fileName.substring(lastSlash, fileName
                            .length())));
                } catch (NumberFormatException e) {
                    // No numeric id after the last underscore, ignored.
                }
            }
        }

        return ret;
    }

    /**
     * Pops the first configuration and opens it with a clean load; its screenshot is taken later
     * in setLoading. Open errors are only displayed and do not clear currentScript.
     */
    public void loadNextConfiguration() {
        // There is no configuration remaining
        if (configurationsToLoad.isEmpty()) {
            currentScript = Optional.absent();
        } else {
            // Write remaining configurations
            int remaining = configurationsToLoad.size();
            AppController.getSettings().showMessage("Remaining : " + remaining, false);

            // Load config
            Configuration confToScreen = configurationsToLoad.remove(0);
            System.out.println("AcmeScripts : Will load configuration for furniture " + confToScreen.furniture().id()
                    + " (" + confToScreen.furniture().name() + ")");
            ConfiguratorOpener.openConfiguration(disposables, confToScreen, LoadMode.CLEAN_LOAD_CONFIG, Optional.absent(),
                    t -> {
                        AppController.getSettings().showError(ReportBuilder.warning((Throwable) t).report);
                    });
        }
    }

    /**
     * Same pattern for furnitures, opened by id; the message also names the id being loaded, and
     * open errors are only displayed.
     */
    public void loadNextFurniture() {
        // There is no furniture remaining
        if (furnituresToLoad.isEmpty()) {
            currentScript = Optional.absent();
        } else {
            // Write remaining furnitures
            int remaining = furnituresToLoad.size();
            Furniture furnToScreen = furnituresToLoad.remove(0);
            AppController.getSettings().showMessage(
                    "Remaining : " + remaining + " (Loading furniture " + furnToScreen.id() + ")", false);
            System.out.println("AcmeScripts : Will load furniture " + furnToScreen.id() + " (" + furnToScreen.name()
                    + ")");
            ConfiguratorOpener.openConfigurationById(disposables, furnToScreen.id(), Optional.absent(),
                    LoadMode.CLEAN_LOAD_CONFIG, Optional.absent(), t -> {
                        AppController.getSettings().showError(ReportBuilder.warning((Throwable) t).report);
                    });
        }
    }

    /**
     * Applies the next theme to the single configuration currently shown instead of opening a new
     * one. The theme leaves the queue even when no single configuration resolves, in which case
     * nothing is applied for it.
     */
    public void loadNextTheme() {
        // There is no theme remaining
        if (themesToLoad.isEmpty()) {
            currentScript = Optional.absent();
        } else {
            // Write remaining themes
            int remaining = themesToLoad.size();
            PartChooserItem themeToScreen = themesToLoad.remove(0);
            AppController.getSettings().showMessage(
                    "Remaining : " + remaining + " (Loading theme " + themeToScreen.theme().id() + ")", false);
            System.out.println("AcmeScripts : Will load theme " + themeToScreen.theme().id() + " (" + themeToScreen.theme().name()
                    + ")");
            Optional<Configuration> currentConfig = controller.state.currentState.resolveSingleConfiguration();

            if (currentConfig.isPresent()) {
                controller.selectionHandler.applyItemChange(themeToScreen, Lists.newArrayList(), currentConfig.get());
            }
        }
    }

    public void loadNextThemeOnFurniture() {
        // There is no theme remaining
        if (themesByFurniture.isEmpty() || furnituresToLoad.isEmpty()) {
            currentScript = Optional.absent();
        } else {
            // Get remaining themes/furnitures
            int remaining = 0;

            // Totals all themes still queued across furnitures, counted before this one is
            // removed: with lists of 3 and 2 the message shows 5.
            for (Map.Entry<Furniture, List<PartChooserItem>> entry : themesByFurniture.entrySet()) {
                remaining = remaining + entry.getValue().size();
            }

            // The first queued furniture is worked on until its list empties. It needs an entry
            // holding at least one theme: a missing entry gives a NullPointerException and an
            // empty list an IndexOutOfBoundsException, which is why RemoveEmptyFurnitureTask drops
            // empty entries beforehand.
            Furniture furnitureToScreen = furnituresToLoad.get(0);
            List<PartChooserItem> remainingThemesForFurniture = themesByFurniture.get(furnitureToScreen);
            PartChooserItem themeToScreen = remainingThemesForFurniture.remove(0);

            // No more remaining themes on the furniture, the furniture itself is
            // removed
            if (remainingThemesForFurniture.isEmpty()) {
                furnituresToLoad.remove(furnitureToScreen);
                themesByFurniture.remove(furnitureToScreen);
            }

            // Write remaining
            AppController.getSettings().showMessage(
                    "Remaining : " + remaining + " (Loading theme " + themeToScreen.theme().id() + ")", false);
            System.out.println("AcmeScripts : Will load theme " + themeToScreen.theme().id() + " on furniture "
                    + furnitureToScreen.id()
                    + " (" + themeToScreen.theme().name() + ")");
            Optional<Configuration> currentConfig = controller.state.currentState.resolveSingleConfiguration();

            // There is a current config matching our furniture
            if (currentConfig.isPresent()
                    && currentConfig.get().furniture().id() == furnitureToScreen.id()) {
                controller.selectionHandler.applyItemChange(themeToScreen, Lists.newArrayList(), currentConfig.get());
            }
            else {
                // Otherwise a fresh configuration for the furniture is loaded, given the theme,
                // has all its shades stored as displayed, and is opened with a clean load.
                Configuration firstConfToScreen = DataLayerFactory.configurations().loadConfiguration(
                        furnitureToScreen.id(), Optional.absent());

                firstConfToScreen.themeInstance().loadFrom(themeToScreen.theme());
                for (Shade shade : DataLayerFactory.shades().loadAllShades(firstConfToScreen)) {
                    firstConfToScreen.storeDisplayedShade(shade);
                }

                ConfiguratorOpener.openConfiguration(disposables, firstConfToScreen, LoadMode.CLEAN_LOAD_CONFIG,
                        Optional.absent(), t -> {
                            AppController.getSettings().showError(ReportBuilder.warning((Throwable) t).report);
                        });
            }
        }
    }

    /**
     * Writes "<id> - <reference> ( Ref : <name>)" followed by two line breaks. Only when position
     * is positive are reference and name wrapped in a link opening in a new tab, whose path is
     * built from position and furniture id.
     */
    static void appendFurnitureLine(StringBuilder resultBuilder, FurnitureLink furnitureLink) {
        resultBuilder.append(furnitureLink.furnitureId).append(" - ");

        if (furnitureLink.position > 0) {
            resultBuilder.append("<a target=\"_blank\" href=\"https://gestion.example/admin/catalogs/")
                    .append(furnitureLink.position).append("/furnitures/").append(furnitureLink.furnitureId).append("\">");
        }

        resultBuilder.append(furnitureLink.reference).append(" ( Ref : ").append(furnitureLink.name).append(")");

        if (furnitureLink.position > 0) {
            resultBuilder.append("</a>");
        }

        resultBuilder.append("<br/><br/>");
    }

    /**
     * Builds and subscribes an RxJava pipeline that writes one CSV report of every configuration
     * combination for the scope's furnitures to report.txt in downloads. It returns at once if a
     * script is running. Otherwise it marks REPORT_ALL_POSSIBILITIES and opens the processing
     * dialog; both are undone on success, on a stream error, or on a failure while building the
     * pipeline.
     */
    public void generateReport(ReportScope reportScope) {
        if (currentScript.isPresent()) {
            // A script is already running
            return;
        }

        // Mark the current script
        currentScript = Optional.of(ScreenshotScript.REPORT_ALL_POSSIBILITIES);

        // Set loading state
        controller.dialogs.startProcessing(false);

        try {
            Flowable loader;

            if (reportScope.allFurnitures) {
                // Get all available furnitures
                loader = DataLayerFactory.furnitures().displayableFurnitures();
            } else {
                // Get only current furniture
                loader = Flowable.just(controller.state.currentState.resolveSingleConfiguration().get().furniture());
            }

            // Generate one merged report for each furniture
            io.reactivex.functions.Function mapper = new io.reactivex.functions.Function() {
                @Override
                public Object apply(Object o) {
                    // Per furniture, every configuration combination is emitted on the io
                    // scheduler with buffering backpressure and turned into a report, and reduce
                    // merges the reports into the first one. reduce yields an empty Maybe for a
                    // furniture with no combinations, so flatMapMaybe leaves that furniture out of
                    // the list.
                    long furnitureId = ((Furniture) o).id();
                    ConfigurationLoader configurationLoader = DataLayerFactory.configurations();

                    Flowable reports = Flowable.create(emitter -> ConfigurationLoader.emitCombinations(configurationLoader,
                            furnitureId, emitter), io.reactivex.BackpressureStrategy.BUFFER)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .map(configuration -> {
                            // We generate one report per configuration
                            ConfigurationReport report = new ConfigurationReport((Configuration) configuration);

                            // Detailed scope: full data; otherwise null functions give a summary
                            if (reportScope.isDetailed) {
                                report.generateData(ScriptRunner::shadesFor, ScriptRunner::compatiblePartsFor);
                            } else {
                                report.generateData(null, null);
                            }

                            return report;
                        });

                    // The first report is the accumulator: for reports A, B and C, the result is A
                    // after merging B and then C into it.
                    io.reactivex.functions.BiFunction reducer = (report, otherReport) -> {
                        ((ConfigurationReport) report).merge((ConfigurationReport) otherReport);

                        return report;
                    };
                    return reports.reduce(reducer);
                }
            };
            // The subscription is stored under the SCRIPT key. Because flatMapMaybe merges inner
            // streams running on the io scheduler, list order follows completion rather than
            // loader order.
            disposables.replace(ExecutionMode.SCRIPT, loader.flatMapMaybe(mapper)
                // Collect the reports
                .toList()
                // Generate CSV data (all in one String)
                .map(new io.reactivex.functions.Function<List<ConfigurationReport>, String>() {
                    @Override
                    public String apply(List<ConfigurationReport> conReports) {
                        // isDetailed is passed so the CSV layout matches whether full data or a
                        // summary was generated.
                        return ConfigurationReport.toCSV(conReports, reportScope.isDetailed);
                    }
                })
                // Export it to a txt file
                .subscribe(new io.reactivex.functions.Consumer<String>() {
                    @Override
                    public void accept(String csvReport) throws org.apache.commons.io.FileExistsException {
                        // Same delete-then-write steps as saveEcolixReport, with report.txt; an
                        // old file that cannot be deleted makes the consumer throw.
                        File reportFile = new File(
                                Model.files().externalFileFor(ExternalDirectoryType.DOWNLOADS, "report.txt"));

                        if (reportFile.exists() && !reportFile.delete()) {
                            throw new org.apache.commons.io.FileExistsException("Could not delete old report !");
                        }

                        try {
                            Model.files().writeStringToFile(reportFile.getAbsolutePath(), csvReport);
                            AppController.getSettings().showMessage("Report generated !", true);
                        } catch (Exception e) {
                            handleError(e);
                        }

                        currentScript = Optional.absent();
                        controller.dialogs.endState(LoadingStateTracker.LoadingState.PROCESSING);
                    }
                }, new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // Stream errors close the processing state and end the script through
                        // handleError.
                        controller.dialogs.endState(LoadingStateTracker.LoadingState.PROCESSING);
                        handleError(throwable);
                    }
                }));
        } catch (Exception e) {
            // A failure while building the pipeline hides the overlay before rethrowing.
            // currentScript is cleared in that case.
            currentScript = Optional.absent();
            controller.dialogs.endState(LoadingStateTracker.LoadingState.PROCESSING);
            throw e;
        }
    }

    /**
     * Define which furnitures a report covers and whether it is detailed.
     */
    public enum ReportScope {
        /**
         * All available furnitures, summary report.
         */
        ALL_FURNITURES(true, false),
        /**
         * All available furnitures, detailed report.
         */
        ALL_FURNITURES_DETAILED(true, true),
        /**
         * Only current furniture, summary report.
         */
        CURRENT_FURNITURE(false, false),
        /**
         * Only current furniture, detailed report.
         */
        CURRENT_FURNITURE_DETAILED(false, true);

    /**
     * allFurnitures picks the loader in generateReport; isDetailed is package-visible and picks
     * full data plus the matching CSV layout.
     */
    private final boolean allFurnitures;
    final boolean isDetailed;

    private ReportScope(boolean allFurnitures, boolean detailed) {
        this.allFurnitures = allFurnitures;
        isDetailed = detailed;
    }
    }

    /**
     * Scripts that can be run. A screenshot script carries the type of
     * screenshot taken when a load ends.
     */
    public enum ScreenshotScript {
        EXPORT_CONFIG_CURRENT(Optional.absent()),
        REPORT_ALL_POSSIBILITIES(Optional.absent()),
        REPORT_ECOLIX_ALL(Optional.absent()),
        SAVE_PROJECT_CURRENT(Optional.absent()),
        SCREENSHOT_ALL_POSSIBILITIES(Optional.of(ScreenshotType.AUTOMATIC_CONFIGURATION)),
        SCREENSHOT_FURNITURES_ALL(Optional.of(ScreenshotType.AUTOMATIC_FURNITURE)),
        SCREENSHOT_FURNITURE_CURRENT(Optional.of(ScreenshotType.AUTOMATIC_FURNITURE_AS_CONFIGURATION)),
        SCREENSHOT_FURNITURE_THEME_ALL(Optional.of(ScreenshotType.AUTOMATIC_THEME_FOR_FURNITURES)),
        SCREENSHOT_THEMES_ALL(Optional.of(ScreenshotType.AUTOMATIC_THEME));

        /**
         * Absent for scripts that take no screenshot; setLoading exports only when this is
         * present.
         */
        private final Optional<ScreenshotType> associatedScreenshotType;

        private ScreenshotScript(Optional<ScreenshotType> associatedScreenshotType) {
            this.associatedScreenshotType = associatedScreenshotType;
        }
    }

}
