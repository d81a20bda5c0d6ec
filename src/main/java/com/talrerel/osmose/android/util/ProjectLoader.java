package com.talrerel.osmose.android.util;

import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.services.projects.ProjectArchiveFunction;
import com.talrerel.osmose.core.services.projects.ProjectFileReader;
import com.talrerel.osmose.core.services.projects.ProjectImporter;
import com.talrerel.osmose.core.services.projects.ProjectLoadFunction;
import com.talrerel.osmose.core.services.projects.ProjectParseFunction;
import com.talrerel.osmose.core.services.projects.TaskRegistry;
import com.talrerel.osmose.core.report.ReportCallback;

import io.b.d.f_2;
import io.b.w;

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
            final f_2<Project> onProject = project -> ProjectImporter.onProjectRead( tasks, callback, project );
            final f_2<Throwable> onError = error -> ProjectImporter.onReadError( callback, error );
            // The file passes in order through the read, archive, parse and load steps. The
            // project or any error then goes to ProjectImporter.
            tasks.register( "PROJECT_READING",
                    w.a( file ).c( source -> ProjectFileReader.read( file, (File) source ) ).c( ProjectArchiveFunction.getInstance() )
                    .c( ProjectParseFunction.getInstance() ).c( ProjectLoadFunction.getInstance() ).a( onProject, onError ) );
        }
    }
}
