package com.talrerel.osmose.android.util;

import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.services.projects.ProjectArchiveFunction;
import com.talrerel.osmose.core.services.projects.ProjectFileReader;
import com.talrerel.osmose.core.services.projects.ProjectImporter;
import com.talrerel.osmose.core.services.projects.ProjectLoadFunction;
import com.talrerel.osmose.core.services.projects.ProjectParseFunction;
import com.talrerel.osmose.core.services.projects.TaskRegistry;
import com.talrerel.osmose.core.report.ReportCallback;

import io.reactivex.Single;
import io.reactivex.functions.Consumer;

import java.io.File;

public final class ProjectLoader
{
    // Reads a project only when exactly one path was selected
    public static void readSelectedProject( final TaskRegistry tasks, final ReportCallback callback, final String[] paths )
    {
        // Zero paths or several paths are ignored without any notice, and the callback is never
        // invoked.
        if ( paths.length == 1 )
        {
            final File file = new File( paths[ 0 ] );
            final Consumer<Project> onProject = project -> ProjectImporter.onProjectRead( tasks, callback, project );
            final Consumer<Throwable> onError = error -> ProjectImporter.onReadError( callback, error );
            // The file passes in order through the read, archive, parse and load steps. The
            // project or any error then goes to ProjectImporter.
            tasks.register( "PROJECT_READING",
                    Single.just( file ).map( source -> ProjectFileReader.read( file, (File) source ) ).map( ProjectArchiveFunction.getInstance() )
                    .map( ProjectParseFunction.getInstance() ).map( ProjectLoadFunction.getInstance() ).subscribe( onProject, onError ) );
        }
    }
}
