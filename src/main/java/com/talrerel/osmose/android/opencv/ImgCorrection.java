/*
 * Starts OpenCV through its manager service and exposes a native exposure correction routine.
 * initOpenCv hands OpenCVLoader.initAsync a callback that, on success, loads the native library
 * and runs the success action. On failure it runs the fail action, either at once or after the
 * user confirms a dialog that cannot be dismissed otherwise. The same callback guides the user
 * through installing the manager package. correctExposure forwards to the native method on one
 * shared instance, so it works only after a successful initOpenCv has loaded the library.
 */
package com.talrerel.osmose.android.opencv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import org.opencv.R;
import org.opencv.android.InstallCallbackInterface;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;

public class ImgCorrection {

    /**
     * exposureCorrection is an instance method, so this single instance lets the static
     * correctExposure reach it.
     */
    private static final ImgCorrection instance = new ImgCorrection();

    /**
     * Returns at once; success or fail runs later from the callback. The context both starts the
     * loader and builds the dialogs, so it must be one that can show dialogs, such as an Activity.
     */
    public static void initOpenCv(Context context, Runnable success, Runnable fail){
        LoaderCallbackInterface initListener = new LoaderCallbackInterface() {
            @Override
            public void onManagerConnected(int i) {
                switch (i){
                    // Correct init
                    case LoaderCallbackInterface.SUCCESS:
                        // The library is loaded after the manager reports success and before
                        // success runs, so code started by success can call the native method.
                        System.loadLibrary("openCVAndroid");
                        success.run();
                        break;
                    // The installation of the library was canceled
                    case LoaderCallbackInterface.INSTALL_CANCELED:
                        // A cancelled install runs fail at once, with no dialog.
                        fail.run();
                        break;
                    // The market could not be opened to download the library
                    case LoaderCallbackInterface.MARKET_ERROR:
                        // This local is declared in the first case, and the switch body is one
                        // scope, so the later cases assign it instead of declaring it again.
                        AlertDialog dialog = new AlertDialog.Builder(context).create();
                        dialog.setTitle(context.getString(R.string.opencv_dialog_failed_title));
                        dialog.setMessage(context.getString(R.string.opencv_dialog_failed_message));
                        // With back and outside touches ignored, the single button is the way to
                        // close the dialog, so fail runs when the user presses it rather than when
                        // the error is reported.
                        dialog.setCancelable(false);
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                                context.getString(R.string.opencv_dialog_positive), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        fail.run();
                                    }
                                }
                        );
                        dialog.show();
                        break;
                    // The installed manager is incompatible with this version
                    case LoaderCallbackInterface.INCOMPATIBLE_MANAGER_VERSION:
                        dialog = new AlertDialog.Builder(context).create();
                        dialog.setTitle(context.getString(R.string.opencv_dialog_version_title));
                        dialog.setMessage(context.getString(R.string.opencv_dialog_version_message));
                        dialog.setCancelable(false);
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                                context.getString(R.string.opencv_dialog_positive), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        fail.run();
                                    }
                                }
                        );
                        dialog.show();
                        break;
                    default:
                        // Any other status, including codes not listed here, gets a generic
                        // failure dialog that also ends in fail.
                        dialog = new AlertDialog.Builder(context).create();
                        dialog.setTitle(context.getString(R.string.opencv_dialog_generic_title));
                        dialog.setMessage(context.getString(R.string.opencv_dialog_generic_message));
                        dialog.setCancelable(false);
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                                context.getString(R.string.opencv_dialog_positive), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        fail.run();
                                    }
                                }
                        );
                        dialog.show();
                        break;
                }
            }

            @Override
            public void onPackageInstall(int i, final InstallCallbackInterface installer) {
                // Each button maps to one installer call: install or cancel for a new
                // installation, wait_install or cancel while one is in progress.
                switch (i){
                    case InstallCallbackInterface.NEW_INSTALLATION:
                        AlertDialog dialog = new AlertDialog.Builder(context).create();
                        dialog.setTitle(context.getString(R.string.opencv_dialog_install_title));
                        dialog.setMessage(context.getString(R.string.opencv_dialog_install_message));
                        dialog.setCancelable(false);
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                                context.getString(R.string.opencv_dialog_install_positive), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        installer.install();
                                    }
                                }
                        );
                        dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                                context.getString(R.string.opencv_dialog_install_negative), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        installer.cancel();
                                    }
                                }
                        );
                        dialog.show();
                        break;
                    case InstallCallbackInterface.INSTALLATION_PROGRESS:
                        dialog = new AlertDialog.Builder(context).create();
                        dialog.setTitle(context.getString(R.string.opencv_dialog_progress_title));
                        dialog.setMessage(context.getString(R.string.opencv_dialog_progress_message));
                        dialog.setCancelable(false);
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                                context.getString(R.string.opencv_dialog_progress_positive), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        installer.wait_install();
                                    }
                                }
                        );
                        dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                                context.getString(R.string.opencv_dialog_progress_negative), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        installer.cancel();
                                    }
                                }
                        );
                        dialog.show();
                        break;
                    // Other install statuses are ignored and show nothing.
                    default:
                        break;
                }
            }
        };

        // The first argument names the OpenCV version requested from the manager.
        OpenCVLoader.initAsync("3.1.0", context, initListener);
    }

    public static boolean correctExposure(String inPath,String outpath){
        // Returns whatever the native routine reports; calling it before the library is loaded
        // makes the JVM throw UnsatisfiedLinkError.
        return instance.exposureCorrection(inPath, outpath);
    }

    /**
     * Implemented in the openCVAndroid library loaded on success; both paths are passed to it
     * unchanged.
     */
    public native boolean exposureCorrection(String inPath,String outpath);
}
