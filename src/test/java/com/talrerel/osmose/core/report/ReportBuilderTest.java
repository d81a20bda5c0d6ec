/*
 * Tests that ReportBuilder gathers context about an error and passes it to the app's error sink,
 * which AppFixtures records by call name. Before each test, setUp installs a test model app and a
 * file app rooted in a temporary folder. sentData then reads the single recorded "reportError"
 * call, whose arguments are the cause and the ReportData. The first two tests build furniture
 * configurations and projects, chain the with... methods, call report.send(), and check the
 * formatted lines. The third test checks that a warning built withoutStackTrace, from an exception
 * with no stack trace, records no call.
 */
package com.talrerel.osmose.core.report;

import static com.talrerel.osmose.core.model.ModelFixtures.accessory;
import static com.talrerel.osmose.core.model.ModelFixtures.configuration;
import static com.talrerel.osmose.core.model.ModelFixtures.furniture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.files.BaseFileApp;
import com.talrerel.osmose.core.model.ModelFixtures;
import com.talrerel.osmose.core.model.enums.application.ExternalDirectoryType;
import com.talrerel.osmose.core.model.enums.project.EnvironmentType;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.UserCapture;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.Date;
import java.util.List;

public class ReportBuilderTest {

    /**
     * TemporaryFolder gives each test a fresh directory that is deleted afterwards; the file app
     * and the capture photo both live in it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        // Installs the fixtures that the tests later read back through AppFixtures.calls. The
        // anonymous file app turns cache clearing and downloads into no-ops and points every
        // external directory at the temporary folder, so these calls stay inside it.
        AppFixtures.init(new ModelFixtures.TestModelApp(), new BaseFileApp(folder.getRoot()) {
            @Override
            public void clearFileCache() {
            }

            @Override
            public String externalDirectoryFor(final ExternalDirectoryType directory) {
                return folder.getRoot().getAbsolutePath();
            }

            @Override
            public void download(final String urlString, final String newPath) {
            }
        });
    }

    /**
     * Asserts that exactly one "reportError" call was recorded and that its first argument is the
     * very same Throwable object (identity, not equality). Returns its second argument as
     * ReportData. If no call was recorded, the map lookup gives null and the size check fails with
     * a NullPointerException.
     */
    private static ReportBuilder.ReportData sentData(final Throwable expectedCause) {
        final List<Object[]> sent = AppFixtures.calls.get("reportError");
        assertEquals(1, sent.size());
        assertSame(expectedCause, sent.get(0)[0]);
        return (ReportBuilder.ReportData) sent.get(0)[1];
    }

    @Test
    public void anErrorReportCarriesItsContextToTheSettingsSink() {
        // The expected strings "Sofa 5 (5)" and "Cushion 2 (2)" below follow the fixtures' names
        // with the id in brackets.
        final Configuration sofa = configuration(furniture(5L, "100", "0"));
        final Accessory cushion = accessory(2L, 7L, "10", "0");
        // The cushion is stored as a displayed accessory so it appears in data.accessories. Only
        // its prefix "Cushion 2 (2) sur " is asserted, because the rest of that line is not fixed
        // here.
        sofa.storeDisplayedAccessory(cushion);
        final Project project = new Project();
        project.setId(12L);
        project.addConfiguration(sofa);
        final IllegalStateException error = new IllegalStateException("boom");

        ReportBuilder.error(error)
                .withConfiguration(sofa)
                .withProject(project)
                .withParts(Lists.<FurniturePart>newArrayList(cushion))
                .withNote("while saving")
                .report.send();

        final ReportBuilder.ReportData data = sentData(error);
        assertEquals(Lists.newArrayList("Sofa 5 (5)"), data.furnitures);
        final Catalog catalog = sofa.furniture().catalog();
        // The expected catalog line is built from the same catalog object rather than from
        // literals, so it holds whatever values the fixture gives the catalog.
        assertEquals(Lists.newArrayList(catalog.getName() + " ( id:" + catalog.getId() + ", entreprise:"
                + catalog.getCompanyId() + ")"), data.catalogs);
        assertEquals(1, data.configurationCount);
        // The configuration section header is the first misc line, and configurations are numbered
        // from 1.
        assertEquals("--- Configuration 1 ---", data.miscLines.get(0));
        assertTrue(data.miscLines.contains("Meuble : Sofa 5 (5)"));
        assertTrue(data.projects.contains("Projet (ID : 12)"));
        // The project has no room captures, so the report carries this placeholder line instead.
        assertTrue(data.projects.contains("-- Pas de captures de la pièce --"));
        assertEquals(1, data.accessories.size());
        assertTrue(data.accessories.get(0).startsWith("Cushion 2 (2) sur "));
        assertEquals(Lists.newArrayList("while saving"), data.notes);
        // No shades were given, so the shades list stays null rather than becoming an empty list.
        assertNull(data.shades);
    }

    @Test
    public void userCapturesOfAProjectAreListed() throws Exception {
        final Project project = new Project();
        project.setId(3L);
        // One capture with a photo file that really exists in the temporary folder and no
        // corrected photo; the environment type is set to USER_CAPTURE so the captures are listed.
        final UserCapture capture = new UserCapture(4L, Optional.of(new Date(0L)));
        final String photo = folder.newFile("room.jpg").getAbsolutePath();
        capture.setOriginalPhoto(Optional.of(photo));
        project.environment().userCaptures().add(capture);
        project.environment().setType(EnvironmentType.USER_CAPTURE);
        final RuntimeException error = new RuntimeException();

        ReportBuilder.warning(error).withProject(project).report.send();

        final List<String> lines = sentData(error).projects;
        assertTrue(lines.contains("--- Capture 1 ---"));
        assertTrue(lines.contains("Photo originale : " + photo));
        assertTrue(lines.contains("Pas de photo corrigée"));
        // The project holds no configuration, so this placeholder appears in the project lines.
        assertTrue(lines.contains("-- Pas de configuration --"));
    }

    @Test
    public void aReportWithoutStackTraceIsNotSent() {
        // Printed locally instead of sent.
        final ReportBuilder builder = ReportBuilder.warning(new RuntimeException("printed locally") {
            @Override
            public synchronized Throwable fillInStackTrace() {
                return this;
            }
        }).withoutStackTrace();
        // The exception overrides fillInStackTrace to return itself without filling anything in,
        // so it carries no stack trace. The report keeps its WARNING level but records no
        // "reportError" call.
        builder.report.send();

        assertEquals(ReportBuilder.ReportLevel.WARNING, builder.report.code);
        assertFalse(AppFixtures.calls.containsKey("reportError"));
    }
}
