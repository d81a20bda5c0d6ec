/*
 * Builds and reads back a small project form made of EditText fields. addProjectFields inflates
 * the inputs into a container and records each one in a caller-owned map keyed by ProjectField2.
 * updateProjectFromFields and updateProjectTag later read that same map and compare the typed text
 * with the project's name and with the first tag of each category, through tagChange.
 * loadTagSuggestions fetches every project tag on a background thread, builds one adapter per
 * field, and attaches them to the map's auto-complete inputs on the main thread. The map must
 * therefore be filled before suggestions arrive or fields are read back.
 */
package com.talrerel.osmose.android.util;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.mvp.views.ProductListView;
import com.talrerel.osmose.android.util.views.InputFieldFactory;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.loader.DisposableMap;
import com.talrerel.osmose.core.cache.ProjectSummary;
import com.talrerel.osmose.core.report.ReportBuilder;
import com.talrerel.osmose.core.model.interfaces.Taggable;
import com.talrerel.osmose.core.model.objects.runtime.LocalTag;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Map;

public final class ProjectFormHelper {

    /**
     * Input handled inside the project summary.
     */
    public enum ProjectField2 {
        CUSTOMER,
        LOGIN,
        NAME,
        TAGS
    }

    /**
     * Single slot in the DisposableMap, so each suggestions load is stored under the same key as
     * the previous one.
     */
    private enum SuggestionKey {
        TAGS_SUGGESTIONS
    }

    /**
     * Adds the appropriate views depending on the type wanted by the caller.
     *  @param project The project around which the views are constructed.
     * @param results The results inside which the views will be added and the fields binded to a data in the project.
     * @param inflater Used for the creation of the views.
     * @param container The container of the views for sizing purposes.
     * @param loginDefault Whether the stored login fills the login field when the project has none.
     * @param listeners The listeners notified when the fields gain or lose focus
     */
    public static void addProjectFields(final Project project, final Map<ProjectField2, EditText> results,
                                        LayoutInflater inflater, final ViewGroup container, boolean loginDefault, View.OnFocusChangeListener... listeners) {

        // When this boolean resource is false, only the name field is created, and the customer
        // and login lookups elsewhere find no input for those fields.
        final boolean isCustomerEnabled = container.getResources().getBoolean(R.bool.enable_project_customer_field);
        ProjectFormHelper.addProjectField(inflater, ProjectField2.NAME, project, results, container, loginDefault, listeners);
        // Makes the keyboard's action key move on to the customer field. Without the customer
        // field, the name keeps its default action.
        if (isCustomerEnabled)
            results.get(ProjectField2.NAME).setImeOptions(EditorInfo.IME_ACTION_NEXT);
        if (isCustomerEnabled) {
            ProjectFormHelper.addProjectField(inflater, ProjectField2.CUSTOMER, project, results, container, loginDefault, listeners);
            results.get(ProjectField2.CUSTOMER).setImeOptions(EditorInfo.IME_ACTION_NEXT);

            // Login
            ProjectFormHelper.addProjectField(inflater, ProjectField2.LOGIN, project, results, container, loginDefault, listeners);
        }
    }

    /**
     * Picks a hint and an initial value for one field, creates its input, and then registers it
     * both in results and in the container. A second call for the same field overwrites the
     * earlier map entry but still adds another view.
     */
    private static void addProjectField(LayoutInflater inflater, ProjectField2 projectField, Project project,
                                        Map<ProjectField2, EditText> results, final ViewGroup container, boolean loginDefault, View.OnFocusChangeListener... listeners) {
        final String value;
        int hintRedId;
        switch (projectField) {
            case NAME:
                hintRedId = R.string.project_details_project_name_hint;
                value = project.name();
                break;
            case CUSTOMER:
                final Optional<LocalTag> customerNameTag =
                        project.firstTagOfCategory(LocalTag.ProjectTagCategory.CUSTOMER_NAME);
                hintRedId = R.string.project_details_project_customer_hint;
                value = customerNameTag.isPresent() ? customerNameTag.get().name() : "";
                break;
            case LOGIN:
                final Optional<LocalTag> login = project.firstTagOfCategory(LocalTag.ProjectTagCategory.USER_LOGIN);
                hintRedId = R.string.project_details_project_login_hint;
                // Uses the project's login tag first. Failing that, it uses the stored login when
                // loginDefault is true, and otherwise an empty string. For example, with no tag,
                // loginDefault true and a stored login "a@b", the field starts as "a@b".
                value = login.isPresent() ? login.get().name() : loginDefault ? AppPreferences.getLogin().or("") : "";
                break;
            default:
                // Reached for TAGS, which has no single text value in a project.
                throw new IllegalArgumentException("Unsuported input type : " + projectField);
        }

        final InputFieldFactory.InputViewHolder inputViewHolder = InputFieldFactory.createInput(inflater, container, container.getContext().getString(hintRedId), listeners);
        switch (projectField) {
            case LOGIN:
                // Requests an email-style keyboard for the login.
                inputViewHolder.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case CUSTOMER:
            case NAME:
            default:
                break;
        }
        inputViewHolder.editText.setText(value);
        // Caps the typed text at 50 characters for every field.
        inputViewHolder.editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        results.put(projectField, inputViewHolder.editText);
        container.addView(inputViewHolder.root);
    }

    /**
     * Starts from the project's current values and then overlays the form's values. isNew is only
     * ever raised here, never cleared. It becomes true when the name, the customer or the login
     * differs from the project.
     */
    public static void updateProjectFromFields(ProjectSummary projectSummary, Project project,
                                               Map<ProjectField2, EditText> textInputs) {
        projectSummary.setFromProject(project);

        for (Map.Entry<ProjectField2, EditText> entry : textInputs.entrySet()) {
            switch (entry.getKey()) {
                case NAME:
                    final String name = entry.getValue().getText().toString();
                    // Only a real difference counts. If the project is named "Kitchen" and the
                    // field still reads "Kitchen", the summary is left untouched.
                    if (!projectSummary.name.equals(name)) {
                        projectSummary.name = name;
                        projectSummary.isNew = true;
                    }
                    break;
                default:
                    break;
            }
        }

        // Customer name
        final Pair<Boolean, Optional<LocalTag>> customerChange = tagChange(textInputs, ProjectField2.CUSTOMER,
                LocalTag.ProjectTagCategory.CUSTOMER_NAME, project);
        // The customer tag is always written, even when unchanged, so the summary carries the
        // current tag either way.
        projectSummary.customerTag = customerChange.second;
        projectSummary.isNew |= customerChange.first;

        // User login
        final Pair<Boolean, Optional<LocalTag>> loginChange =
                tagChange(textInputs, ProjectField2.LOGIN, LocalTag.ProjectTagCategory.USER_LOGIN, project);
        projectSummary.loginTag = loginChange.second;
        projectSummary.isNew |= loginChange.first;
    }

    /**
     * Writes one tag field straight into the project, and only when tagChange reports a change, so
     * an unchanged field causes no replace call. NAME and TAGS are rejected.
     */
    public static void updateProjectTag(Map<ProjectField2, EditText> textInputs, ProjectField2 inputType, Project project) {
        final LocalTag.ProjectTagCategory category;

        switch (inputType) {
            case CUSTOMER:
                category = LocalTag.ProjectTagCategory.CUSTOMER_NAME;
                break;
            case LOGIN:
                category = LocalTag.ProjectTagCategory.USER_LOGIN;
                break;
            default:
                throw new IllegalArgumentException("Unsuported project input : " + inputType);
        }
        final Pair<Boolean, Optional<LocalTag>> change = tagChange(textInputs, inputType, category, project);
        if (change.first) {
            project.replaceUniqueTagOfCategory(change.second, category);
        }
    }


    /**
     * Returns a pair of (changed, resulting tag) for one category. If the field was never added,
     * the project's tag is kept and nothing is marked changed. Empty text means no tag. Text equal
     * to the existing tag's name reuses that same tag. Any other text makes a new LocalTag in the
     * category. For example, existing "Acme" with text "" gives (true, absent), and with text
     * "Acme" gives (false, existing).
     */
    private static Pair<Boolean, Optional<LocalTag>> tagChange(Map<ProjectField2, EditText> textInputs,
                                                               ProjectField2 projectField, LocalTag.ProjectTagCategory category, Project project) {
        final Pair<Boolean, Optional<LocalTag>> result = new Pair<>(false, Optional.absent());

        final EditText textInput = textInputs.get(projectField);
        if (textInput != null) {
            final String text = textInput.getText().toString();

            final Optional<LocalTag> existingTag = project.firstTagOfCategory(category);
            final Optional<LocalTag> newTag;
            if (text.isEmpty()) {
                newTag = Optional.absent();
            } else if (existingTag.isPresent() && existingTag.get().name().equals(text)) {
                // Returning the existing instance makes the equality check below report no change.
                newTag = existingTag;
            } else {
                newTag = Optional.of(new LocalTag(text, category.dbValue));
            }
            // Optional.equals delegates to LocalTag.equals, so whether a new tag counts as changed
            // follows that method.
            result.first = !existingTag.equals(newTag);
            result.second = newTag;
        } else { // If text input was not set, keep the data as it was
            result.first = false;
            result.second = project.firstTagOfCategory(category);
        }

        return result;
    }

    // Loads customer, login and tag suggestions into the matching auto-complete fields.
    public static void loadTagSuggestions(final DisposableMap disposableMap, final Context context, final Project project, final Map<ProjectField2, EditText> tagInputs,
                                          final ProductListView bugReporter) {
        // Optional.of throws NullPointerException for a null project. Use the Optional overload
        // when there is no project.
        loadTagSuggestions(disposableMap, context, Optional.of(project), tagInputs, bugReporter);
    }

    public static void loadTagSuggestions(final DisposableMap disposableMap, final Context context, final Optional<Project> projectOptional, final Map<ProjectField2, EditText> tagInputs,
                                          final ProductListView bugReporter) {
        // The single project emission is zipped with the single list of all project tags. The
        // lambda therefore runs once, off the main thread, and produces one map of adapters.
        disposableMap.replace(SuggestionKey.TAGS_SUGGESTIONS, Observable.just(projectOptional)
                .zipWith(DataLayerFactory.localTags().getAllTags(Taggable.TaggableType.PROJECT)
                        .subscribeOn(Schedulers.io())
                        .toObservable(),
                        (projectOptionalObject, allTags) -> {
                            // All three adapters are created up front, so every field gets an
                            // adapter even if the database holds no tags of its category.
                            final Map<ProjectField2, ArrayAdapter<String>> suggestions = Maps.newHashMapWithExpectedSize(ProjectField2.values().length);

                            // Construct default empty suggestions.
                            suggestions.put(ProjectField2.CUSTOMER, new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, Lists.<String>newArrayList()));
                            suggestions.put(ProjectField2.LOGIN, new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, Lists.<String>newArrayList()));
                            suggestions.put(ProjectField2.TAGS, new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, Lists.<String>newArrayList()));

                            final List<String> projectTagNames;
                            // Tags already on the project are collected so they are not suggested
                            // again for TAGS. Without a project, nothing is excluded.
                            if (projectOptional.isPresent()) {
                                final List<LocalTag> projectTags = projectOptionalObject.get().tagsOfCategory(LocalTag.ProjectTagCategory.CUSTOM);
                                projectTagNames = Lists.newArrayListWithCapacity(projectTags.size());
                                for (LocalTag projectTag : projectTags) {
                                    projectTagNames.add(projectTag.name());
                                }
                            } else {
                                projectTagNames = Lists.newArrayList();
                            }
                            // Fill suggestions with the whole database
                            final Optional<String> login = AppPreferences.getLogin();
                            boolean addLogin = login.isPresent();
                            // Sorts each stored tag into the adapter for its category. A CUSTOM
                            // tag already on the project is dropped. For example, with project
                            // tags ["oak"] and stored CUSTOM tags ["oak","pine"], only "pine" is
                            // suggested.
                            for (LocalTag tag : allTags) {
                                if (tag.category().equals(LocalTag.ProjectTagCategory.CUSTOM.dbValue)) {
                                    if(!projectTagNames.contains(tag.name())) {
                                        suggestions.get(ProjectField2.TAGS).add(tag.name());
                                        continue;
                                    }
                                }
                                if (tag.category().equals(LocalTag.ProjectTagCategory.CUSTOMER_NAME.dbValue)) {
                                    suggestions.get(ProjectField2.CUSTOMER).add(tag.name());
                                    continue;
                                }
                                if (tag.category().equals(LocalTag.ProjectTagCategory.USER_LOGIN.dbValue)) {
                                    // If the stored login already exists as a login tag, it is not
                                    // appended again below.
                                    if (addLogin && tag.name().equals(login.get())) {
                                        addLogin = false;
                                    }
                                    suggestions.get(ProjectField2.LOGIN).add(tag.name());
                                }
                            }

                            // Adds the stored login when no login tag matched it, so it is
                            // suggested even before any project has saved it.
                            if (addLogin) {
                                suggestions.get(ProjectField2.LOGIN).add(login.get());
                            }

                            return suggestions;
                        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(projectTagInputs -> {
                    // Only inputs present in tagInputs that are AutoCompleteTextView instances
                    // receive an adapter. Plain EditTexts and absent fields are skipped. Load
                    // errors are turned into a report item on bugReporter.
                    if (!tagInputs.isEmpty()) {
                        for (final Map.Entry<ProjectField2, ArrayAdapter<String>> input : projectTagInputs.entrySet()) {
                            final EditText view = tagInputs.get(input.getKey());
                            if (view != null && view instanceof AutoCompleteTextView) {
                                ((AutoCompleteTextView) view).setAdapter(input.getValue());
                            }
                        }
                    }
                }, throwable -> bugReporter.addItem(ReportBuilder.error(throwable).report)));
    }
}
