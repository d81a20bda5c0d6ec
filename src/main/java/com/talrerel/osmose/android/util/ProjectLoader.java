package com.talrerel.osmose.android.util;

import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.loader.ConfigurationLoader;
import com.talrerel.osmose.core.loader.ConfiguratorOpener;
import com.talrerel.osmose.core.loader.DisposableMap;
import com.talrerel.osmose.core.loader.JsonParseFunction;
import com.talrerel.osmose.core.loader.ProjectListFunction;
import com.talrerel.osmose.core.loader.SingleProjectFunction;
import com.talrerel.osmose.core.report.ReportCallback;

import io.reactivex.Single;
import io.reactivex.functions.Consumer;

import java.io.File;

public final class ProjectLoader
{
    // Reads a project only when exactly one path was selected
    public static void readSelectedProject( final DisposableMap tasks, final ReportCallback callback, final String[] paths )
    {
        // Zero paths or several paths are ignored without any notice, and the callback is never
        // invoked.
        if ( paths.length == 1 )
        {
            final File file = new File( paths[ 0 ] );
            final Consumer<Project> onProject = project -> ConfiguratorOpener.openAsNewProject( tasks, callback, project );
            final Consumer<Throwable> onError = error -> ConfiguratorOpener.reportLoadError( callback, error );
            // The file passes in order through the read, archive, parse and load steps. The
            // project is then opened as a new project, or the error reported.
            tasks.replace( "PROJECT_READING",
                    Single.just( file ).map( source -> ConfigurationLoader.readFile( file, source ) ).map( JsonParseFunction.instance() )
                    .map( ProjectListFunction.instance() ).map( SingleProjectFunction.instance() ).subscribe( onProject, onError ) );
        }
    }
}
