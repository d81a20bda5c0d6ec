package com.talrerel.osmose.android.activities.partchooser;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.camera.CameraFragment;
import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.util.ViewAnimations.AnimationMode;

/**
 * Main screen of the visualization: hosts the GL fragment (VisualizationFragment), the overlay
 * views (VisualizationFragment2), the camera fragment of the white page photo and the toolbox
 * containers where the part chooser, recap, project menu and settings panels open.
 */
public final class MainVisualizationFragment extends BaseFragment {

    final VisualizationFragment2 views = new VisualizationFragment2();
    final ScreenshotActions screenshotActions = new ScreenshotActions(this);

    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_visualization, container, false);
        views.attach(view, savedInstanceState);
        // After a recreation the child fragment manager restores the GL fragment itself.
        final FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.findFragmentByTag("VisualizationFragmentTag") == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.fragment_visualization_gl_container, VisualizationFragment.newInstance(),
                            "VisualizationFragmentTag")
                    .commitNow();
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back by VisualizationFragment2.onAttach2.
        outState.putBoolean("CAMERA_MODE_KEY", views.cameraMode);
    }

    @Override
    public void onDestroyView() {
        views.detach();
        super.onDestroyView();
    }

    /**
     * Opens the camera preview of the white page photo over the 3D view; the tag is the one
     * VisualizationFragment2.hideCameraFragment looks for.
     */
    final void showCameraFragment() {
        final FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.findFragmentByTag("camera_fragment_tag") == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.fragment_visualization_camera_container, new CameraFragment(), "camera_fragment_tag")
                    .commit();
        }
        views.cameraMode = true;
    }

    final void hideCameraFragment() {
        VisualizationFragment2.hideCameraFragment(getChildFragmentManager());
        views.cameraMode = false;
    }

    /**
     * Called by the help pager when its page changes or when the step by step help closes: the
     * buttons follow the help step.
     */
    final void onHelpPageChanged() {
        if (views.attached) {
            views.updateButtons(AnimationMode.ANIMATE);
        }
    }

    /**
     * Receiver of the screenshot panel's share and delete buttons.
     */
    static final class ScreenshotActions {
        final Fragment fragment;

        ScreenshotActions(final MainVisualizationFragment fragment) {
            this.fragment = fragment;
        }

        final void onDeleted() {
            ((MainVisualizationFragment) fragment).views.hideScreenshotPanel(AnimationMode.ANIMATE);
        }

        final void onShareUnavailable() {
            ((MainVisualizationFragment) fragment).views.hideScreenshotPanel(AnimationMode.ANIMATE);
        }
    }
}
