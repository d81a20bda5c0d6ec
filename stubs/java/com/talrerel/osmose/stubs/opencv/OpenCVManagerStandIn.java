/*
 * STAND-IN for the OpenCV Manager app (package org.opencv.engine), which OpenCVLoader.initAsync
 * binds to and which is not on this machine: the binder it would answer with. It reports the
 * folder on java.library.path that holds the app's native library (libopenCVAndroid.so) and that
 * library as the one to load. Register it for the intent "org.opencv.engine.BIND" (e.g. with
 * Robolectric's ShadowApplication.setComponentNameAndServiceForBindServiceForIntent).
 */
package com.talrerel.osmose.stubs.opencv;

import org.opencv.engine.OpenCVEngineInterface;

import java.io.File;

public final class OpenCVManagerStandIn extends OpenCVEngineInterface.Stub {

    public static final String LIBRARY = "libopenCVAndroid.so";

    @Override
    public int getEngineVersion() {
        return 3;
    }

    @Override
    public String getLibPathByVersion(final String version) {
        for (final String dir : System.getProperty("java.library.path", "").split(File.pathSeparator)) {
            if (new File(dir, LIBRARY).isFile()) return new File(dir).getAbsolutePath();
        }
        return "";
    }

    @Override
    public boolean installVersion(final String version) {
        return false;
    }

    @Override
    public String getLibraryList(final String version) {
        return LIBRARY;
    }
}
