/*
 * Builds a tools panel in which every button calls a static handler in ScreenshotatorViews, which
 * sends a single UiAction to AppController.getPricingService(). The detailed-report switch reads
 * and writes the boolean preference CONFIGURATOR_SCRIPTS_DETAILED_REPORTS. The two
 * possibility-report buttons read the switch when clicked, to pick the detailed or plain variant
 * of their action. The views object is attached in onCreateView and detached in onDestroyView, and
 * only the report handlers check that it is still attached.
 */
package com.talrerel.osmose.android.activities.fragments;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.util.AppPreferences;
import com.talrerel.osmose.android.util.views.ViewPresenter;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.listener.ActionListener;

/**
 * Tools panel: each button dispatches one UiAction, and the detailed-report switch is kept as a
 * preference.
 */
public final class ScreenshotatorFragment extends BaseFragment {

    /**
     * Created once with the fragment and reattached each time the view is recreated.
     */
    private final ScreenshotatorViews views = new ScreenshotatorViews();

    public final static ScreenshotatorFragment newInstance() {
        return new ScreenshotatorFragment();
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_visualization_screenshotator, container, false);
        // Wires every listener before the view is returned, so nothing on the panel is clickable
        // without its handler.
        views.attach(view, savedInstanceState);
        return view;
    }

    @Override
    public final void onDestroyView() {
        // Detaches first so report clicks arriving during teardown see attached as false and send
        // nothing.
        views.detach();
        super.onDestroyView();
    }

    /**
     * The handlers are static and get the views object or the switch as arguments instead of
     * holding view fields.
     */
    static final class ScreenshotatorViews extends ViewPresenter {

        private ScreenshotatorViews() { }

        @Override
        public final void onAttach(final View view, final Bundle savedInstanceState) {
            ((Button) view.findViewById(R.id.screenshotator_tools_close)).setOnClickListener(ToolsCloseClickListener.create());
            final SwitchCompat reportDetailed = (SwitchCompat) view.findViewById(R.id.screenshotator_report_detailed);
            // The checked state is set before the listener is added, so restoring the preference
            // does not fire onDetailedReportsChanged.
            reportDetailed.setChecked(AppPreferences.getBooleanPreference(view.getContext(), "CONFIGURATOR_SCRIPTS_DETAILED_REPORTS"));
            reportDetailed.setOnCheckedChangeListener(DetailedReportsCheckListener.create(view));
            ((Button) view.findViewById(R.id.screenshotator_report_all)).setOnClickListener(ReportAllClickListener.create(this, reportDetailed));
            ((Button) view.findViewById(R.id.screenshotator_report_furniture)).setOnClickListener(ReportFurnitureClickListener.create(this, reportDetailed));
            ((Button) view.findViewById(R.id.screenshotator_report_ecolix)).setOnClickListener(ReportEcolixClickListener.create(this));
            ((Button) view.findViewById(R.id.screenshotator_export_blender)).setOnClickListener(ExportBlenderClickListener.create());
            ((Button) view.findViewById(R.id.screenshotator_export_project)).setOnClickListener(ExportProjectClickListener.create());
            ((Button) view.findViewById(R.id.screenshotator_photo_furniture)).setOnClickListener(PhotoFurnitureClickListener.create());
            ((Button) view.findViewById(R.id.screenshotator_photo_current_furniture)).setOnClickListener(PhotoCurrentFurnitureClickListener.create());
            ((Button) view.findViewById(R.id.screenshotator_photo_themes)).setOnClickListener(PhotoThemesClickListener.create());
            ((Button) view.findViewById(R.id.screenshotator_photo_furnitures_themes)).setOnClickListener(PhotoFurnituresThemesClickListener.create());
        }

        static void onToolsCloseClick(final View view) {
            // The close button sends SCREENSHOTATOR_TOOLS_OPENING and does not check whether views
            // are attached.
            AppController.getPricingService()
                    .onAction(ActionListener.UiAction.SCREENSHOTATOR_TOOLS_OPENING);
        }

        static void onDetailedReportsChanged(final View view, final CompoundButton button, final boolean checked) {
            // Each toggle is saved at once, so the next onAttach restores the latest state.
            AppPreferences.setBooleanPreference(view.getContext(), "CONFIGURATOR_SCRIPTS_DETAILED_REPORTS", checked);
        }

        static void onReportAllClick(final ScreenshotatorViews views, final SwitchCompat reportDetailed, final View view) {
            if (views.attached) {
                // The switch is read at click time. A checked switch sends
                // SCREENSHOTATOR_REPORT_POSSIBILITIES_ALL_DETAILED, and an unchecked one sends
                // SCREENSHOTATOR_REPORT_POSSIBILITIES_ALL.
                AppController.getPricingService()
                        .onAction(reportDetailed.isChecked()
                        ? ActionListener.UiAction.SCREENSHOTATOR_REPORT_POSSIBILITIES_ALL_DETAILED
                        : ActionListener.UiAction.SCREENSHOTATOR_REPORT_POSSIBILITIES_ALL);
            }
        }

        static void onReportFurnitureClick(final ScreenshotatorViews views, final SwitchCompat reportDetailed, final View view) {
            if (views.attached) {
                // Same choice as the all-possibilities report, but with the CURRENT actions.
                AppController.getPricingService()
                        .onAction(reportDetailed.isChecked()
                        ? ActionListener.UiAction.SCREENSHOTATOR_REPORT_POSSIBILITIES_CURRENT_DETAILED
                        : ActionListener.UiAction.SCREENSHOTATOR_REPORT_POSSIBILITIES_CURRENT);
            }
        }

        static void onReportEcolixClick(final ScreenshotatorViews views, final View view) {
            // Ignores the detailed switch and always sends the ecolix report for all.
            if (views.attached) {
                AppController.getPricingService()
                        .onAction(ActionListener.UiAction.SCREENSHOTATOR_REPORT_ECOLIX_ALL);
            }
        }

        static void onExportBlenderClick(final View view) {
            // Unlike the report handlers, the export and photo handlers send their action without
            // checking attached.
            AppController.getPricingService()
                    .onAction(ActionListener.UiAction.SCREENSHOTATOR_EXPORT_BLENDER);
        }

        static void onExportProjectClick(final View view) {
            // The project export button sends SCREENSHOTATOR_EXPORT_JSON.
            AppController.getPricingService().onAction(ActionListener.UiAction.SCREENSHOTATOR_EXPORT_JSON);
        }

        static void onPhotoFurnitureClick(final View view) {
            AppController.getPricingService()
                    .onAction(ActionListener.UiAction.SCREENSHOTATOR_SCREENSHOTS_FURNITURES);
        }

        static void onPhotoCurrentFurnitureClick(final View view) {
            AppController.getPricingService()
                    .onAction(ActionListener.UiAction.SCREENSHOTATOR_SCREENSHOTS_CURRENT_FURNITURE);
        }

        static void onPhotoThemesClick(final View view) {
            AppController.getPricingService()
                    .onAction(ActionListener.UiAction.SCREENSHOTATOR_SCREENSHOTS_THEMES);
        }

        static void onPhotoFurnituresThemesClick(final View view) {
            AppController.getPricingService()
                    .onAction(ActionListener.UiAction.SCREENSHOTATOR_SCREENSHOTS_THEMES_ALL_FURNITURES);
        }

        @Override
        public final void onDetach() { }

    }

}
