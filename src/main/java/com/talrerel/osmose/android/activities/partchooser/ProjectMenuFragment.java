/*
 * Builds the project menu: a form of project fields above a grid of action buttons. The button set
 * depends on whether the current project is new or is a capture, whitepage or room project.
 * onCreate reads the current ProjectState and picks a MenuType, and onCreateView lays out the
 * buttons row by row through addMenuButton and addSeparator. Those two methods share a cursor kept
 * in MenuViews (columnCount, rowIndex, usedWidth). A field losing focus saves edits through
 * saveProject, and button listeners call back into createOrDuplicateProject or the projects
 * controller. projectController is set in onAttach and projectState in onCreate, so the fragment
 * lifecycle has both ready before onCreateView.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.IntDef;
import android.support.annotation.StringRes;
import android.support.v7.widget.GridLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.mvp.screens.ProjectsScreen;
import com.talrerel.osmose.android.util.ProjectFormHelper;
import com.talrerel.osmose.android.util.ProjectFormHelper.ProjectField2;
import com.talrerel.osmose.android.util.TextUtils2;
import com.talrerel.osmose.android.util.ViewAnimations;
import com.talrerel.osmose.android.util.views.TalrerelButton;
import com.talrerel.osmose.android.util.views.ViewPresenter;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.cache.ProjectState;
import com.talrerel.osmose.core.cache.ProjectSummary;
import com.talrerel.osmose.core.model.objects.runtime.LocalTag;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture;
import com.talrerel.osmose.core.util.callback.ListCallback;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;

public final class ProjectMenuFragment extends BaseFragment {

  /**
   * Holds the inflated views, the input map and the grid cursor. It is attached in onCreateView
   * and detached in onDestroyView, and its attached flag gates clearInputFocus, saveProject,
   * createOrDuplicateProject and emptyProject.
   */
  private final MenuViews views = new MenuViews();
  /**
   * Set in onCreate from the service's current state. It is package-private because
   * DeleteProjectClickListener reads its project.
   */
  ProjectState projectState;
  /**
   * Set in onAttach from the screen lookup. It is package-private because
   * DeleteProjectClickListener calls removeProject on it.
   */
  ProjectsScreen projectController;
  /**
   * Placeholder until onCreate replaces it with the type derived from the current project.
   */
  private MenuType menuType = MenuType.CREATION;

  public static ProjectMenuFragment newInstance() {
    return new ProjectMenuFragment();
  }

  @Override public final void onAttach(Context context) {
    super.onAttach(context);
    // Registered here and removed in onDetach, so the fragment is a listener only while attached.
    AppController.getPricingService().addListener(this);
    projectController =
        (ProjectsScreen) productListView.getScreen(ActivityScreen.ScreenDestination.PROJECTS_IN_ACTIVITY);
    // A null screen lookup is reported as a ClassCastException that names the host activity.
    if (projectController == null) {
      throw new ClassCastException(
          getActivity().getLocalClassName() + " must implement AppProjectController"
      );
    }
    projectController.onAction(openingMode, getChildFragmentManager());
  }

  @Override public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    projectState = AppController.getPricingService().getState().currentState;
    // The menu type is fixed once per fragment creation and is not recomputed when the view is
    // rebuilt.
    menuType = MenuType.from(projectState.project);
  }

  @Override public final View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
  ) {
    final boolean multiConfigurable = projectState.isMultiConfigurable();
    final int columnCount;
    // Column count per menu type: creation gets 1, whitepage and capture get 2, and room gets 2
    // only when the state is multi-configurable. A single-configuration room project therefore
    // gets 1 column, and every button takes a full row.
    switch (menuType) {
      case CREATION:
        columnCount = 1;
        break;
      case EDITION_ROOM:
        columnCount = multiConfigurable ? 2 : 1;
        break;
      case EDITION_WHITEPAGE:
        columnCount = 2;
        break;
      case EDITION_CAPTURE:
        columnCount = 2;
        break;
      default:
        throw new IllegalArgumentException("Unsuported menu type : " + menuType);
    }

    View root = inflater.inflate(R.layout.fragment_project_menu_base, container, false);
    GridLayout menuContainer = root.findViewById(R.id.fragment_project_menu_container);
    menuContainer.setColumnCount(columnCount);
    // MenuViews.onAttach finds titleView, backButton and topInputs, which the following lines use.
    views.attach(root, savedInstanceState);

    final String title = menuType.isEdition ? getString(R.string.button_project_edition_title)
        : getString(R.string.button_project_creation_title);
    views.titleView.setText(title);

    final String defaultName = projectState.project.name();
    final String projectName;
    // An empty stored name shows the localized default creation name in the form instead; the
    // project itself is not renamed here.
    if (defaultName.isEmpty()) {
      projectName = getString(R.string.button_project_creation_default_name);
    } else {
      projectName = defaultName;
    }
    // Fills views.inputs with one EditText per field inside topInputs. !menuType.isEdition is true
    // only for the creation menu, and the focus listener saves edits when a field loses focus.
    ProjectFormHelper.addProjectFields(
        projectState.project,
        views.inputs,
        inflater,
        views.topInputs,
        !menuType.isEdition,
        SaveOnFocusLostListener.create(this)
    );
    // Relies on addProjectFields having put a NAME entry into views.inputs.
    views.inputs.get(ProjectField2.NAME).setText(projectName);
    ProjectFormHelper.loadTagSuggestions(
        subscriptions,
        getContext(),
        projectState.project,
        views.inputs,
        productListView
    );
    views.backButton.setOnClickListener(AddToCartClickListener.of(this));

    // Resets the grid cursor. Each button or separator is placed at column usedWidth of row
    // rowIndex and then advances usedWidth by its span.
    views.columnCount = columnCount;
    views.rowIndex = 0;
    views.usedWidth = 0;
    switch (menuType) {
      case CREATION:
        // In creation mode the single create button spans all columns, which is 1 here.
        views.createButton = addMenuButton(
            inflater, menuContainer, R.drawable.ic_action_add, R.string.button_project_creation_create, views.columnCount
        );
        views.createButton.setOnClickListener(SendClickListener.of(this));
        break;
      case EDITION_ROOM:
        // With 2 columns a multi-configurable room lays out new|duplicate, then a separator row,
        // then empty|delete. With 1 column, duplicate and delete simply stack.
        if (multiConfigurable) {
          views.newButton = addMenuButton(
              inflater, menuContainer, R.drawable.ic_action_add, R.string.button_project_edition_new, 1
          );
          views.newButton.setOnClickListener(CopyLinkClickListener.of(this));
        }
        views.duplicateButton = addMenuButton(inflater, menuContainer,
            R.drawable.ic_action_duplicate, R.string.button_project_edition_duplicate, 1
        );
        views.duplicateButton.setOnClickListener(DirectSendMainClickListener.of(this));
        if (multiConfigurable) {
          addSeparator(menuContainer);
          views.emptyButton = addMenuButton(inflater, menuContainer,
              R.drawable.ic_action_reset, R.string.button_project_edition_empty, 1
          );
          views.emptyButton.setOnClickListener(DirectSendSecondaryClickListener.of(this));
        }
        views.deleteButton = addMenuButton(inflater, menuContainer,
            R.drawable.ic_action_delete, R.string.button_project_edition_delete, 1
        );
        views.deleteButton.setOnClickListener(ControllerClickListener.of(this));
        break;
      case EDITION_WHITEPAGE:
        // Trace with 2 columns: duplicate|delete on row 0, separator on row 1, whitepage at column
        // 0 of row 2. Without the enable_rd_functionnalities flag, mask fills column 1 of row 2.
        // With the flag, a separator follows on row 3, then mask|lines, another separator, and a
        // full-width eraser on row 6.
        views.duplicateButton = addMenuButton(inflater, menuContainer,
            R.drawable.ic_action_duplicate, R.string.button_project_edition_duplicate, 1
        );
        views.duplicateButton.setOnClickListener(DuplicateProjectClickListener.create(this));
        views.deleteButton = addMenuButton(inflater, menuContainer,
            R.drawable.ic_action_delete, R.string.button_project_edition_delete, 1
        );
        views.deleteButton.setOnClickListener(DeleteProjectClickListener.create(this));
        addSeparator(menuContainer);
        views.whitepageButton = addMenuButton(inflater, menuContainer,
            R.drawable.ic_action_whitepage, R.string.button_project_edition_whitepage_detect, 1
        );
        views.whitepageButton.setOnClickListener(WhitepageDetectClickListener.getInstance());
        if (!getResources().getBoolean(R.bool.enable_rd_functionnalities)) {
          views.maskButton = addMenuButton(inflater, menuContainer,
              R.drawable.ic_action_mask, R.string.button_project_edition_capture_mask, 1
          );
          views.maskButton.setOnClickListener(DrawingClickListener.getInstance());
        } else {
          addSeparator(menuContainer);
          views.maskButton = addMenuButton(inflater, menuContainer,
              R.drawable.ic_action_mask, R.string.button_project_edition_capture_mask, 1
          );
          views.maskButton.setOnClickListener(WhitepageMaskClickListener.getInstance());
          views.linesButton = addMenuButton(inflater, menuContainer,
              R.drawable.ic_action_lines, R.string.button_project_edition_capture_lines, 1
          );
          views.linesButton.setOnClickListener(WhitepageLinesClickListener.getInstance());
          addSeparator(menuContainer);
          views.eraserButton = addMenuButton(inflater, menuContainer,
              R.drawable.ic_action_eraser, R.string.button_project_edition_capture_eraser, views.columnCount
          );
          views.eraserButton.setOnClickListener(EraserClickListener.getInstance());
        }
        break;
      case EDITION_CAPTURE:
        // Trace with 2 columns: verticality|exposure on row 0, separator on row 1, then mask at
        // column 0 of row 2. With the enable_rd_functionnalities flag, lines fills column 1, a
        // separator takes row 3 and the eraser spans row 4.
        views.verticalityButton = addMenuButton(inflater, menuContainer,
            R.drawable.ic_action_verticality, R.string.button_project_edition_capture_verticality, 1
        );
        views.verticalityButton.setOnClickListener(VerticalityClickListener.getInstance());
        views.exposureButton = addMenuButton(inflater, menuContainer,
            R.drawable.ic_action_exposure, R.string.button_project_edition_capture_exposure, 1
        );
        views.exposureButton.setOnClickListener(ExposureFixClickListener.getInstance());
        addSeparator(menuContainer);
        views.maskButton = addMenuButton(inflater, menuContainer,
            R.drawable.ic_action_mask, R.string.button_project_edition_capture_mask, 1
        );
        views.maskButton.setOnClickListener(MaskClickListener.getInstance());
        if (getResources().getBoolean(R.bool.enable_rd_functionnalities)) {
          views.linesButton = addMenuButton(inflater, menuContainer,
              R.drawable.ic_action_lines, R.string.button_project_edition_capture_lines, 1
          );
          views.linesButton.setOnClickListener(CaptureLinesClickListener.getInstance());
          addSeparator(menuContainer);
          views.eraserButton = addMenuButton(inflater, menuContainer,
              R.drawable.ic_action_eraser, R.string.button_project_edition_capture_eraser, views.columnCount
          );
          views.eraserButton.setOnClickListener(CaptureEraserClickListener.getInstance());
        }
        break;
    }
    // Only the whitepage and capture menus with enable_rd_functionnalities true create an eraser
    // button. It is enabled only when the current capture's mask is valid, and keeps its inflated
    // enabled state when no capture is present.
    if (views.eraserButton != null) {
      Optional<? extends BaseCapture> current = projectState.project.environment()
          .currentBaseCapture();
      if (current.isPresent()) {
        views.eraserButton.setEnabled(current.get().mask().isValid());
      }
    }
    return root;
  }

  /**
   * Adds a full-width divider row. It moves to a new row if the current one is partly filled,
   * spans every column, and leaves usedWidth equal to columnCount.
   */
  private void addSeparator(GridLayout container) {
    // Holds whenever usedWidth is non-zero: with 2 columns and usedWidth 1 the separator moves to
    // the next row, while at usedWidth 0 it takes the current row.
    final boolean startsNewRow = views.usedWidth != 0 || views.usedWidth + views.columnCount > views.columnCount;
    if (startsNewRow) { // New line
      views.usedWidth = 0;
      views.rowIndex++;
    }

    // Three 1dp bars stacked in a FrameLayout: a 12dp bar in the background colour at each end and
    // a divider bar inset 12dp on both sides. The visible line therefore stops 12dp short of each
    // edge.
    FrameLayout separator = new FrameLayout(getContext());
    final int barHeight = TextUtils2.dpToPx(getContext(), 1);
    final int barWidth = TextUtils2.dpToPx(getContext(), 12);
    View startBar = new View(getContext());
    startBar.setBackgroundResource(R.color.background);
    FrameLayout.LayoutParams startLayoutParams = new FrameLayout.LayoutParams(
        barWidth,
        barHeight
    );
    startLayoutParams.gravity = Gravity.START;
    separator.addView(startBar, startLayoutParams);

    View fullBar = new View(getContext());
    fullBar.setBackgroundResource(R.color.list_divider_light);
    FrameLayout.LayoutParams fullLayoutParams = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        barHeight
    );
    fullLayoutParams.leftMargin = fullLayoutParams.rightMargin = barWidth;
    separator.addView(fullBar, fullLayoutParams);

    View endBar = new View(getContext());
    endBar.setBackgroundResource(R.color.background);
    FrameLayout.LayoutParams endLayoutParams = new FrameLayout.LayoutParams(
        barWidth,
        barHeight
    );
    endLayoutParams.gravity = Gravity.END;
    separator.addView(endBar, endLayoutParams);

    GridLayout.LayoutParams params = new GridLayout.LayoutParams();
    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    // Zero width with FILL gravity lets the grid size the separator from its column span rather
    // than its content.
    params.width = 0;
    params.columnSpec = GridLayout.spec(views.usedWidth, views.columnCount);
    params.rowSpec = GridLayout.spec(views.rowIndex);
    params.setGravity(Gravity.FILL);
    container.addView(separator, params);

    // Marks the row as full, so a following button with a positive span always wraps to a new row.
    views.usedWidth += views.columnCount;
  }

  /**
   * Inflates one menu button and places it at the cursor, wrapping to a new row first when the
   * span would overflow the row. For example, with 2 columns and usedWidth 1, a span of 2 moves to
   * column 0 of the next row, while a span of 1 fills column 1. It returns the button so the
   * caller can set its click listener.
   */
  private TalrerelButton addMenuButton(
      LayoutInflater inflater, GridLayout container, @DrawableRes int icon,
      @StringRes int title, int columnSpan
  ) {
    if (views.usedWidth + columnSpan > views.columnCount) { // New line
      views.usedWidth = 0;
      views.rowIndex++;
    }
    TalrerelButton button = (TalrerelButton) inflater.inflate(
        R.layout.fragment_project_menu_button, container, false
    );
    button.setText(title);
    button.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);

    // Starts from the inflated layout params, then overrides size, spans, gravity and margins.
    GridLayout.LayoutParams params = new GridLayout.LayoutParams(button.getLayoutParams());
    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    params.width = 0;
    // The columns share the grid's width evenly.
    params.columnSpec = GridLayout.spec(views.usedWidth, columnSpan, 1f);
    params.rowSpec = GridLayout.spec(views.rowIndex, 1);
    params.setGravity(Gravity.FILL);
    // 8dp on all four sides of every button.
    final int margins = TextUtils2.dpToPx(getContext(), 8);
    params.topMargin = margins;
    params.bottomMargin = margins;
    params.rightMargin = margins;
    params.leftMargin = margins;
    container.addView(button, params);

    views.usedWidth += columnSpan;

    return button;
  }

  @Override
  public final void onDestroyView() {
    // Drops the view references and clears the input map, so the fragment no longer points at the
    // destroyed hierarchy.
    views.detach();
    super.onDestroyView();
  }

  @Override
  public final void onDetach() {
    // Pairs with the registration in onAttach.
    AppController.getPricingService().removeListener(this);
    super.onDetach();
  }

  @Override
  public final void onStop() {
    // Clearing focus lets a focused field fire its focus-lost listener, so pending edits can reach
    // saveProject before the keyboard is hidden.
    clearInputFocus();
    ViewAnimations.hideKeyboard(getActivity().getCurrentFocus());
    super.onStop();
  }

  private void clearInputFocus() {
    // Skipped once the views are detached, since inputs is cleared then.
    if (views.attached) {
      for (EditText text : views.inputs.values()) {
        text.clearFocus();
      }
    }
  }

  /**
   * Copies the form fields into the current project. It only does so when the service reports
   * resumed, the views are attached and the menu is an edition menu, so the creation menu never
   * writes back here. Changes are applied only when the summary's isNew flag is set. In that case
   * the name is updated, the customer and login tags each replace the single tag of their
   * category, and getSortSearch().update receives the project.
   */
  final void saveProject() {
    if (AppController.getPricingService().isResumed() && views.attached && menuType.isEdition) {
      ProjectSummary projectSummary = new ProjectSummary();
      ProjectFormHelper.updateProjectFromFields(projectSummary, projectState.project, views.inputs);
      if (projectSummary.isNew) {
        projectState.project.setName(projectSummary.name);
        projectState.project.replaceUniqueTagOfCategory(
            projectSummary.customerTag,
            LocalTag.ProjectTagCategory.CUSTOMER_NAME
        );
        projectState.project.replaceUniqueTagOfCategory(
            projectSummary.loginTag,
            LocalTag.ProjectTagCategory.USER_LOGIN
        );
        projectController.getSortSearch().update(projectState.project);
      }
    }
  }

  /**
   * Builds a summary from the form and creates a project from the current state under a derived
   * name. CREATE uses the default creation name, DUPLICATE uses the form's name plus a space and
   * the copy suffix, and SAVE keeps the form's name as typed. It does nothing when the views are
   * detached.
   */
  final void createOrDuplicateProject(@MenuAction int action) {
    if (views.attached) {
      // Clearing focus first lets a focused field's focus-lost save run before the fields are
      // read.
      clearInputFocus();
      ProjectSummary projectSummary = new ProjectSummary();
      ProjectFormHelper.updateProjectFromFields(projectSummary, projectState.project, views.inputs);
      com.badlogic.gdx.utils.StringBuilder name = new com.badlogic.gdx.utils.StringBuilder();
      if (action == MenuAction.CREATE) {
        name.append(getString(R.string.button_project_creation_default_name));
      } else {
        name.append(projectSummary.name);
      }
      if (action == MenuAction.DUPLICATE) {
        name.append(" ").append(getString(R.string.button_project_creation_default_name_copy));
      }
      projectSummary.name = name.toString();

      // Runs when creation completes. The new project is loaded only if the service is still
      // resumed, and only SAVE then leaves the screen through the activity's back handling.
      // getActivity is checked because the fragment may be detached by then.
      ListCallback<Project> callback = (Project project) -> {
        if (AppController.getPricingService().isResumed()) {
          AppController.getPricingService().loadProject(project);
        }
        if (getActivity() != null && action == MenuAction.SAVE) {
          getActivity().onBackPressed();
        }
      };
      // Every action stores a copy of the current state under the summary.
      if (action == MenuAction.CREATE) {
        projectController.getSortSearch().createProject(projectState, projectSummary, callback);
      } else {
        projectController.getSortSearch().createProject(projectState, projectSummary, callback);
      }
    }
  }

  /**
   * The empty button: the current project is replaced by a copy of it without its configurations.
   */
  final void emptyProject() {
    // Does nothing when the views are detached. The resulting project is loaded only while the
    // service is resumed.
    if (views.attached) {
      clearInputFocus();
      ProjectSummary projectSummary = new ProjectSummary();
      ProjectFormHelper.updateProjectFromFields(projectSummary, projectState.project, views.inputs);
      projectController.getSortSearch().resetConfigurations(projectState, projectSummary, (Project project) -> {
        if (AppController.getPricingService().isResumed()) {
          AppController.getPricingService().loadProject(project);
        }
      });
    }
  }

  /**
   * Source-retained IntDef, so the three int constants are checked by lint on parameters such as
   * createOrDuplicateProject's action without any runtime enum; ACTIONS lists all three.
   */
  @IntDef(value = {MenuAction.SAVE, MenuAction.DUPLICATE, MenuAction.CREATE})
  @Retention(RetentionPolicy.SOURCE)
  static @interface MenuAction {

    int SAVE = 1;
    int DUPLICATE = 2;
    int CREATE = 3;
    int[] ACTIONS = new int[]{SAVE, DUPLICATE, CREATE};
  }

  /**
   * isEdition separates the creation menu from the three edition menus. It picks the title, is
   * negated into addProjectFields, and gates saveProject.
   */
  private static enum MenuType {
    CREATION(false),
    EDITION_CAPTURE(true),
    EDITION_WHITEPAGE(true),
    EDITION_ROOM(true);

    private final boolean isEdition;

    MenuType(boolean isEdition) {
      this.isEdition = isEdition;
    }

    /**
     * A negative id gives CREATION. Any environment type other than the two capture kinds, ROOM_3D
     * included, gives EDITION_ROOM.
     */
    private static MenuType from(Project project) {
      if (project.id() < 0) {
        return CREATION;
      } else {
        switch (project.environment().type()) {
          case USER_CAPTURE:
            return EDITION_CAPTURE;
          case WHITEPAGE_CAPTURE:
            return EDITION_WHITEPAGE;
          case ROOM_3D:
            return EDITION_ROOM;
          default:
            return EDITION_ROOM;
        }
      }
    }
  }

  private static final class MenuViews extends ViewPresenter {

    /**
     * Filled by ProjectFormHelper.addProjectFields and keyed by field. It is read by the save,
     * copy, empty and focus-clearing methods, and cleared in onDetach.
     */
    private final Map<ProjectField2, EditText> inputs = Maps.newHashMap();

    private TextView titleView;
    private View backButton;

    private View createButton;
    private View newButton;
    private View duplicateButton;
    private View emptyButton;
    private TalrerelButton deleteButton;
    private View verticalityButton;
    private View whitepageButton;
    private View maskButton;
    private View linesButton;
    private View eraserButton;
    private View exposureButton;
    private ViewGroup topInputs;

    /**
     * Layout cursor shared by addMenuButton and addSeparator. onCreateView sets all three before
     * placing the first button, which is why onDetach leaves them alone.
     */
    private int columnCount;
    private int rowIndex;
    private int usedWidth;

    @Override public void onAttach(View root, Bundle savedInstanceState) {
      titleView = root.findViewById(R.id.fragment_project_menu_title);
      backButton = root.findViewById(R.id.fragment_project_menu_back);
      topInputs = root.findViewById(R.id.fragment_project_menu_top_inputs);
    }

    /**
     * Nulls every view reference so a detached MenuViews holds none of the old hierarchy.
     */
    @Override public void onDetach() {
      titleView = null;
      backButton = null;
      topInputs = null;
      maskButton = null;
      eraserButton = null;
      exposureButton = null;
      linesButton = null;
      verticalityButton = null;
      whitepageButton = null;
      newButton = null;
      duplicateButton = null;
      deleteButton = null;
      emptyButton = null;
      createButton = null;
      inputs.clear();
    }
  }
}
