/*
 * Runs MainDbMigration in a separate JVM with a temporary project folder as its working directory,
 * then inspects the SQL it writes under dbmigration, grouped by platform folder. The test expects
 * one Postgres file and one SQLite file for version 1.2, with the Postgres DDL creating the item
 * and users tables. It also checks that running a snapshot version again replaces earlier files of
 * that version while leaving files of a different version, such as 1.20, in place.
 */
package com.norrora.example;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

import com.norrora.commons.persistence.dbmigration.MainDbMigration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.testng.annotations.Test;

public class MigrationTest {

    /** Runs MainDbMigration as a service runs it: in the project's folder, its entities on the classpath. */
    private static void migrate(File project, String version) throws Exception {
        // The child JVM reuses this JVM's java binary and classpath, so the example's entities and
        // the library are visible to it; inheritIO sends its output to the test log.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), MainDbMigration.class.getName(), version)
                .directory(project).inheritIO().start();
        // A nonzero exit code from the migration run fails the test.
        assertEquals(process.waitFor(), 0);
    }

    /** The migration files of one version and platform, wherever Ebean's layout puts them. */
    private static List<File> sql(File project, String platform, String version) throws Exception {
        try (Stream<Path> files = Files.walk(new File(project, "dbmigration").toPath())) {
            // The parent folder must equal the platform, and the name must start with the version,
            // quoted so that its dots are literal, followed by __ or a dot and a non-digit. For
            // version 1.2, "1.2__init.sql" matches, while "1.20__released.sql" and "1.2.3.sql" do
            // not.
            return files.map(Path::toFile).filter(file -> file.getParentFile().getName().equals(platform)
                    && file.getName().matches(Pattern.quote(version) + "(__|\\.\\D).*") && file.getName().endsWith(".sql")).collect(Collectors.toList());
        }
    }

    @Test
    public void writesPostgresAndSqliteMigrationsAndReplacesASnapshot() throws Exception {
        File project = Files.createTempDirectory("service").toFile();
        // A -SNAPSHOT version produces files named by its base version 1.2, as the lookups below
        // show.
        migrate(project, "1.2-SNAPSHOT");
        List<File> postgres = sql(project, "postgres", "1.2");
        assertEquals(postgres.size(), 1);
        String ddl = new String(Files.readAllBytes(postgres.get(0).toPath()), StandardCharsets.UTF_8);
        assertTrue(ddl.contains("create table item ("), ddl);
        assertTrue(ddl.contains("create table users ("), ddl);
        assertEquals(sql(project, "sqlite", "1.2").size(), 1);

        // Plants a second file of version 1.2 and one of version 1.20 beside the generated
        // Postgres file.
        File stale = new File(postgres.get(0).getParentFile(), "1.2__stale.sql");
        Files.write(stale.toPath(), "select 1;".getBytes(StandardCharsets.UTF_8));
        File released = new File(postgres.get(0).getParentFile(), "1.20__released.sql");
        Files.write(released.toPath(), "select 1;".getBytes(StandardCharsets.UTF_8));
        // The second snapshot run deletes the stale 1.2 file but keeps 1.20, whose name only
        // shares a prefix with 1.2, and leaves exactly one 1.2 file.
        migrate(project, "1.2-SNAPSHOT");
        assertFalse(stale.exists());
        assertTrue(released.exists());
        assertEquals(sql(project, "postgres", "1.2").size(), 1);
    }
}
