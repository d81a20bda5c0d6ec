/*
 * Turns project recap views into cart entries and into an HTML email body. loadProject wraps one
 * loaded configuration in a new Project and recap view and passes it to sendRecapViews.
 * sendRecapViews merges similar configurations per project through groupByProject, then saves them
 * to the cart table on an I/O thread and calls back on the app's scheduler. exportRecap uses the
 * same grouping to write numbered furniture sections, part bullets, headers, an optional price
 * total, and intro, contact and courtesy blocks placed according to options.layout. It also
 * collects cached project photos, which are returned with the HTML.
 */
package com.talrerel.osmose.core.cart.email;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.app.service.BaseLifecycle;
import com.talrerel.osmose.core.loader.ConfigurationLoader;
import com.talrerel.osmose.core.loader.DisposableMap;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cart.CartTable;
import com.talrerel.osmose.core.files.FileCache;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.enums.cart.SenderFormField;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.SenderFormResult;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewAccessoryHeader;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewFurniture;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewPart;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewShadeHeader;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration._ConfigurationViewItem;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;
import com.talrerel.osmose.core.model.objects.runtime.views.project.RecapViewsByProject;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.storage.Repositories;

import io.reactivex.Completable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

/**
 * Helper class to build emails with items list composed of configurations
 * and parts descriptions, and to send recap views through the {@link
 * CartTable}.
 */
public final class CartEmailHelper extends BaseLifecycle implements RecapService {

    /**
     * Gives ConfigurationLoader a callback that builds a one-configuration Project, wraps it in a
     * single recap view and hands it to sendRecapViews with no saved project and buildXML false.
     * Load errors and save errors both go to the shared ThrowableLogger, and onComplete is passed
     * only to the save.
     */
    @Override
    public final void loadProject(
            final DisposableMap disposables,
            final long configurationId, final Optional<ParametricInformation> parametricInformation,
            final Action onComplete
    ) {
        // The raw Consumer from ThrowableLogger is assigned to Consumer<Throwable> through an
        // unchecked conversion, so one instance can serve as both the load and the save error
        // handler.
        final Consumer<Throwable> throwableLogger = ThrowableLogger.get();
        ConfigurationLoader.loadConfiguration(
                configurationId,
                parametricInformation,
                disposables, configuration -> {
                    final Project project = new Project();
                    // The returned id is used to read the configuration back. Guava's Optional.get
                    // throws IllegalStateException if that id were absent.
                    final long id = project.addConfiguration(configuration);

                    final ProjectRecapView recapView = new ProjectRecapView(
                            project.getConfiguration(id, false).get(),
                            project
                    );
                    final List<ProjectRecapView> projectRecapViews = Lists.newArrayList(recapView);
                    sendRecapViews(
                            disposables, onComplete, throwableLogger,
                            projectRecapViews, Optional.absent(), false
                    );
                },
                throwableLogger
        );
    }

    /**
     * Runs the cart save on Schedulers.io and delivers onComplete or onError on the scheduler from
     * AppController's settings.
     */
    @Override
    public final void sendRecapViews(
            final DisposableMap disposables,
            final Action onComplete, final Consumer<Throwable> onError,
            final List<ProjectRecapView> recapViews, final Optional<Project> savedProject,
            final boolean buildXML
    ) {
        final CartTable cartTable = Repositories.cart();
        // Grouping runs on the calling thread before the save is scheduled. It can raise the
        // quantities of the passed views.
        final List<RecapViewsByProject> groupedViews = groupByProject(recapViews);
        // The subscription is stored under the same key that sendRecapView uses, so whichever of
        // the two is called later takes that slot in the DisposableMap.
        disposables.replace(
                "CartHelperSubscription",
                Completable
                        .fromAction(() -> CartTable.saveRecapViews(cartTable, groupedViews, savedProject, buildXML))
                        .subscribeOn(Schedulers.io())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AppController.getSettings().getScheduler())
                        .subscribe(onComplete, onError)
        );
    }

    /**
     * Buckets views by project and keeps one view per set of similar configurations. Example:
     * views A, A2 and B in project P, where A2 is similar to A: the result holds P with [A, B],
     * A's quantity is one higher, and A2 is dropped. The quantity change is made on the passed
     * view objects themselves.
     */
    @Override
    public final List<RecapViewsByProject> groupByProject(
            final Collection<ProjectRecapView> recapViews
    ) {
        final Map<com.talrerel.osmose.core.model.objects.runtime.Project, List<ProjectRecapView>> groupedViews = Maps.newHashMap();

        for (final ProjectRecapView recapView : recapViews) {
            if (groupedViews.containsKey(recapView.project())) {
                final List<ProjectRecapView> viewsInProject = groupedViews.get(recapView.project());
                boolean grouped = true;
                for (final ProjectRecapView viewInProject : viewsInProject) {
                    // The loop does not stop at the first match, so every similar view already in
                    // the list gets its quantity raised by one.
                    if (viewInProject.getConfiguration().isSimilarTo(recapView.getConfiguration())) {
                        viewInProject.setQuantity(viewInProject.getQuantity() + 1);
                        grouped = false;
                    }
                }
                // The flag stays true only when no similar view was found, and in that case the
                // view is appended as a new line.
                if (grouped) {
                    //not grouped with any
                    viewsInProject.add(recapView);
                }
            } else {
                final List<ProjectRecapView> viewsInProject = Lists.newArrayList(recapView);
                groupedViews.put(recapView.project(), viewsInProject);
            }
        }

        final List<RecapViewsByProject> result = Lists.newArrayList();
        // Project order follows HashMap iteration, so it can differ from the input order. Within a
        // project, views keep their input order.
        for (final Map.Entry<Project, List<ProjectRecapView>> projectListEntry : groupedViews.entrySet()) {
            result.add(
                    new RecapViewsByProject(projectListEntry.getKey(), projectListEntry.getValue())
            );
        }
        return result;
    }

    // Send the given recap view.
    @Override
    public final void sendRecapView(
            final DisposableMap disposables,
            final Action onComplete, final Consumer<Throwable> onError,
            final ProjectRecapView recapView
    ) {
        // Saves the single view as it is, with no grouping, so its quantity is not changed here.
        // Threading and callbacks match sendRecapViews.
        final CartTable cartTable = Repositories.cart();
        disposables.replace(
                "CartHelperSubscription",
                Completable
                        .fromAction(() -> CartTable.updateRecapView(cartTable, recapView))
                        .subscribeOn(Schedulers.io())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AppController.getSettings().getScheduler())
                        .subscribe(onComplete, onError)
        );
    }


    // Exports html and files of the provided recap
    @Override
    public final RecapService.RecapExport exportRecap(
            final Collection<ProjectRecapView> items, final RecapService.RecapOptions options
    ) {
        // The capacity is only a sizing hint, and the builder grows past it as needed.
        final StringBuilder htmlBuilder = new StringBuilder(3000);
        final Collection<File> fileNames = Lists.newArrayList();

        // This becomes true once any configuration reports displayPrice(true). It decides whether
        // the total price block is written.
        boolean shouldSendEcotax = false;
        // Furniture headers are numbered from 1 across all projects and views, not per project.
        int i = 1;
        boolean introWritten = false;

        // The intro text gets [DATE] substituted. Example: withIntro with a layout of
        // USER_INFO_AFTER_INTRO gives intro, "<br/><br/>", contact, "<br/>", then "<br/><br/>"
        // before the items.
        if (options.withIntro) {
            htmlBuilder.append(textWithDate(Strings.CART_EMAIL_INTRODUCTION)).append("<br/>");
            introWritten = true;
        }

        // options.layout must not be null here, or equals would throw a NullPointerException.
        if (options.layout.equals(CourtesyMode.USER_INFO_AFTER_INTRO)) {
            if (introWritten) {
                htmlBuilder.append("<br/>");
            }
            appendUserInfo(htmlBuilder, options);
            htmlBuilder.append("<br/>");
            introWritten = true;
        }

        // The double break separates the items from whichever of the intro or contact block was
        // written. With neither, the items start the body.
        if (introWritten) {
            htmlBuilder.append("<br/><br/>");
        }
        // Views are gathered in a set so the total below sums each distinct view once.
        final Set<ProjectRecapView> views = Sets.newHashSet();
        final List<RecapViewsByProject> recapViewsByProjects = groupByProject(items);
        for (final RecapViewsByProject recapViewsByProject : recapViewsByProjects) {

            // Only a photo already present in FileCache is added. Projects without a cached photo
            // add no file.
            final Optional<File> imageCacheFile = FileCache.existingFile(
                    recapViewsByProject.project().photo()
            );
            if (imageCacheFile.isPresent()) {
                fileNames.add(imageCacheFile.get());
            }

            final List<ProjectRecapView> recapViewList = recapViewsByProject.items();
            for (final ProjectRecapView recapView : recapViewList) {
                views.add(recapView);
                final boolean displayPrice = recapView
                        .getConfiguration()
                        .displayPrice(true);
                // Once true, the flag stays true for the rest of the export.
                shouldSendEcotax = shouldSendEcotax || displayPrice;

                for (final _ConfigurationViewItem confItem : recapView.getItems()) {
                    final ConfigurationViewPart part;
                    // Item types without a case here write nothing.
                    switch (confItem.getType()) {
                        case FURNITURE:
                            final ConfigurationViewFurniture furniture = (ConfigurationViewFurniture) confItem;
                            htmlBuilder.append("<h2>")
                                    .append(Model.instance().text(
                                            Strings.CART_EMAIL_CONFIG_HEADER
                                    )).append(" ").append(i).
                                    append(". ");
                            // The counter advances only for furniture items, so parts and headers
                            // do not consume numbers.
                            ++i;
                            htmlBuilder.append(furniture.name());
                            htmlBuilder.append("</h2>");

                            // The quantity line is skipped when the quantity is zero or negative.
                            if (recapView.getQuantity() > 0) {
                                htmlBuilder.append(Model.instance().text(
                                        Strings.CART_EMAIL_QUANTITY
                                )).append(" ").append(recapView.getQuantity()).
                                        append("<br/>");
                            }

                            if (furniture.hasReference()) {
                                htmlBuilder.append(
                                        furniture.reference(_ConfigurationViewItem.Usage.EMAIL)
                                );
                            }
                            if (furniture.hasConfigurationPrice()) {
                                htmlBuilder.append(
                                        furniture.configurationPrice(_ConfigurationViewItem.Usage.EMAIL)
                                );
                            }
                            if (furniture.hasDescription()) {
                                htmlBuilder.append(
                                        furniture.description(_ConfigurationViewItem.Usage.EMAIL)
                                );
                            }
                            if (furniture.hasShortDescription()) {
                                htmlBuilder.append(
                                        furniture.shortDescription(_ConfigurationViewItem.Usage.EMAIL)
                                );
                            }
                            break;

                        case SHADE:
                        case ACCESSORY:
                            // Shades and accessories share this rendering. The bullet format comes
                            // from options.kind.
                            part = (ConfigurationViewPart) confItem;
                            // Despite its name, this stays true until "(" has been written. It
                            // decides whether a separator or an opening parenthesis comes next,
                            // and whether ")" closes. Example: price and quantity give
                            // "(price&nbsp;qty)". Quantity only gives "(qty)". Neither gives no
                            // parentheses.
                            boolean partWithoutQuantity = true;
                            // CLASSIC writes the name, a parenthesised price and quantity, a
                            // reference, unit details and a description. PART_FAMILY writes
                            // "family / name".
                            final ProjectKind projectKind = options.kind;
                            // When part is null, neither a bullet nor its breaks are written.
                            if (part != null) {
                                final StringBuilder bulletBuilder = new StringBuilder(50);
                                switch (projectKind) {
                                    case CLASSIC:
                                        bulletBuilder.append(
                                                part.name(_ConfigurationViewItem.Usage.EMAIL)
                                        );
                                        if (part.displayPartPrice()) {
                                            partWithoutQuantity = false;
                                            bulletBuilder
                                                    .append("(")
                                                    .append(part.price(_ConfigurationViewItem.Usage.EMAIL));
                                        }
                                        if (part.hasQuantity()) {
                                            if (partWithoutQuantity) {
                                                bulletBuilder
                                                        .append("(");
                                                partWithoutQuantity = false;
                                            } else {
                                                bulletBuilder.append("&nbsp;");
                                            }
                                            bulletBuilder
                                                    .append(
                                                            part.quantity(
                                                                    _ConfigurationViewItem.Usage.EMAIL
                                                            )
                                                    );
                                        }
                                        if (!partWithoutQuantity) {
                                            bulletBuilder.append(")");
                                        }
                                        if (part.hasReference()) {
                                            bulletBuilder.append(part.reference(_ConfigurationViewItem.Usage.EMAIL));
                                        }
                                        if (part.hasUnitDetails()) {
                                            bulletBuilder.append(part.unitDetails(_ConfigurationViewItem.Usage.EMAIL));
                                        }
                                        if (part.hasDescription()) {
                                            bulletBuilder.append(part.description(_ConfigurationViewItem.Usage.EMAIL));
                                        }
                                        break;

                                    case PART_FAMILY:
                                        final String partFamily = part.family();
                                        // Example: family "Handles" and name "Knob" give "Handles
                                        // / Knob". A null or empty family gives just the name.
                                        if (!(partFamily == null) && !partFamily.isEmpty()) {
                                            bulletBuilder.
                                                    append(partFamily.trim()).append(" / ");
                                        }
                                        bulletBuilder.append(
                                                part.name(_ConfigurationViewItem.Usage.EMAIL)
                                        );
                                        break;

                                    // Any other kind aborts the whole export with
                                    // IllegalArgumentException, discarding the partly built HTML.
                                    default:
                                        throw new IllegalArgumentException(
                                                "Unsupported part generation style : " + projectKind
                                        );
                                }
                                // Each bullet line is the localized bullet symbol, a non-breaking
                                // space, the text, then two breaks.
                                htmlBuilder
                                        .append(Model.instance().text(Strings.BULLET_SYMBOL))
                                        .append("&nbsp;")
                                        .append(bulletBuilder.toString()).append("<br/><br/>");
                            }
                            break;

                        // Header items write no breaks of their own, so following content
                        // continues on the same line.
                        case SHADE_HEADER:
                            final ConfigurationViewShadeHeader header = (ConfigurationViewShadeHeader) confItem;

                            htmlBuilder.append(
                                    header.title(_ConfigurationViewItem.Usage.EMAIL)
                            );
                            if (header.displayPrice(_ConfigurationViewItem.Usage.EMAIL)) {
                                htmlBuilder.append(
                                        header.totalPrice(_ConfigurationViewItem.Usage.EMAIL)
                                );
                            }
                            break;

                        // Accessory headers write only a title, with no price.
                        case ACCESSORY_HEADER:
                            final ConfigurationViewAccessoryHeader accessoriesHeader = (ConfigurationViewAccessoryHeader) confItem;

                            htmlBuilder.append(
                                    accessoriesHeader.title(_ConfigurationViewItem.Usage.EMAIL)
                            );
                            break;
                    }
                }

                // A dashed separator closes every recap view, including the last.
                htmlBuilder.append("<br/>--------------------------------<br/><br/>");
            }
        }

        // total price
        if (shouldSendEcotax) {
            // Both sums start at exact zero and add each distinct view's totals. Example: views
            // totalling 100.00 and 50.00, with ecotax 0 and 0, produce the total 150.00 and no
            // ecotax text.
            BigDecimal price = BigDecimal.ZERO;
            BigDecimal ecotax = BigDecimal.ZERO;
            for (final ProjectRecapView view : views) {
                price = price.add(view.totalPrice());
                ecotax = ecotax.add(view.totalEcotax());
            }

            // price info
            final Catalog catalog = DataLayerFactory.catalogs().getCatalog(false);
            // The catalog loaded here is passed to both money formatters, so the price and the
            // ecotax are formatted against the same catalog.
            htmlBuilder
                    .append("<b>")
                    .append(Model.instance().text(Strings.CART_EMAIL_PRICE_TOTAL))
                    .append(" ")
                    .append(Model.instance().priceAsStringWithMoneySymbol(catalog, price));
            // Ecotax is shown only when the summed ecotax is nonzero in value.
            if (ecotax.compareTo(BigDecimal.ZERO) != 0) {
                htmlBuilder
                        .append(" ")
                        .append(
                                Model.instance().ecotaxAsStringWithMoneySymbol(catalog, ecotax)
                        );
            }
            // The bold block is closed before the indicative-price note, which appears in small
            // italics.
            htmlBuilder
                    .append("</b><br/><small><i>")
                    .append(Model.instance().text(Strings.CART_EMAIL_PRICE_INDICATIVE))
                    .append("</i></small>");
        }

        // Contact info
        if (options.layout.equals(CourtesyMode.USER_INFO_BEFORE_COURTESY)) {
            // For this layout, contact info sits between the price total and the courtesy text,
            // with two breaks on each side.
            htmlBuilder.append("<br/><br/>");
            appendUserInfo(htmlBuilder, options);
            htmlBuilder.append("<br/><br/>");
        }


        // The courtesy text also gets [DATE] substituted by textWithDate.
        if (options.withCourtesy) {
            htmlBuilder.append("<br/><br/>").append(textWithDate(Strings.CART_EMAIL_COURTESY));
        }

        // Contact info
        if (options.layout.equals(CourtesyMode.USER_INFO_AFTER_COURTESY)) {
            // For this layout, contact info comes last, after any courtesy text.
            htmlBuilder.append("<br/><br/>");
            appendUserInfo(htmlBuilder, options);
            htmlBuilder.append("<br/><br/>");
        }

        // The file list holds at most one cached photo per project group.
        return new RecapExport(htmlBuilder.toString(), fileNames);
    }

    /**
     * Writes nothing when no sender form result is present. Otherwise it fills the localized
     * contact template and appends it.
     */
    private static void appendUserInfo(final StringBuilder builder, final RecapService.RecapOptions options) {
        Optional<String> fieldValue;
        if (options.senderFormResult.isPresent()) {
            SenderFormResult senderFormResult = options.senderFormResult.get();
            // Any placeholder whose fields are all absent stays in the text as written, for
            // example "[PHONE]" when no phone was entered.
            String contact = textWithDate(Strings.CART_EMAIL_CONTACT);

            fieldValue = senderFormResult.valueOf(SenderFormField.PHONE);
            if (fieldValue.isPresent()) {
                // quoteReplacement keeps "$" or "\" in user input from being read as regex group
                // references by replaceAll.
                contact = contact.replaceAll("\\[PHONE\\]", Matcher.quoteReplacement(escapeHtml(fieldValue.get())));
            }

            // Example: first name "Ann" and last name "Lee" give "Ann Lee". With only the last
            // name present, there is no leading space.
            final StringBuilder nameBuilder = new StringBuilder(16);
            fieldValue = senderFormResult.valueOf(SenderFormField.FIRST_NAME);
            if (fieldValue.isPresent()) {
                nameBuilder.append(escapeHtml(fieldValue.get()));
            }
            fieldValue = senderFormResult.valueOf(SenderFormField.LAST_NAME);
            if (fieldValue.isPresent()) {
                if (nameBuilder.length() > 0) {
                    nameBuilder.append(" ");
                }
                nameBuilder.append(escapeHtml(fieldValue.get()));
            }
            if (nameBuilder.length() > 0) {
                // The name is built from escaped parts and is then quoted for replaceAll.
                contact = contact.replaceAll("\\[NAME\\]", Matcher.quoteReplacement(nameBuilder.toString()));
            }

            // Example: street "1 Main St", zip "12345" and city "Springfield" give "1 Main
            // St<br/>12345 Springfield".
            final StringBuilder addressBuilder = new StringBuilder(16);
            fieldValue = senderFormResult.valueOf(SenderFormField.STREET);
            if (fieldValue.isPresent()) {
                addressBuilder.append(escapeHtml(fieldValue.get())).append("<br/>");
            }
            fieldValue = senderFormResult.valueOf(SenderFormField.ZIPCODE);
            if (fieldValue.isPresent()) {
                addressBuilder.append(escapeHtml(fieldValue.get()));
            }
            fieldValue = senderFormResult.valueOf(SenderFormField.CITY);
            if (fieldValue.isPresent()) {
                if (addressBuilder.length() > 0) {
                    addressBuilder.append(" ");
                }
                addressBuilder.append(escapeHtml(fieldValue.get()));
            }
            if (addressBuilder.length() > 0) {
                contact = contact.replaceAll("\\[ADDRESS\\]", Matcher.quoteReplacement(addressBuilder.toString()));
            }

            // The contact text is appended with no surrounding breaks. Callers add those according
            // to the layout.
            builder.append(contact);
        }
    }

    // Escapes user-entered text before inserting it into the html body
    private static String escapeHtml(final String text) {
        // '&' must be replaced first, or the '&' in the entities added later would be escaped
        // again, e.g. "<" would become "&amp;lt;".
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /**
     * Returns the localized text for the key. Every "[DATE]" in it becomes today's date as a
     * two-digit day, month and year separated by slashes, using the default locale.
     */
    private static String textWithDate(final Strings key) {
        final String userInfo = Model.instance().text(key);
        // The formatter is only built when the placeholder is present.
        if (userInfo.contains("[DATE]")) {
            final Date now = new Date();
            final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());

            // The formatted date contains no "$" or "\", so it can be passed to replaceAll without
            // quoting.
            return userInfo.replaceAll("\\[DATE\\]", dateFormat.format(now));
        } else {
            return userInfo;
        }
    }
}
