/*
 * Command-line entry point that generates Ebean database migration scripts into a dbmigration
 * directory under the working directory, for PostgreSQL and SQLite. The optional first argument is
 * the migration version. If it contains a pre-release suffix, the suffix is cut off and files
 * already generated for that base version are deleted first, so rerunning a snapshot build
 * replaces its migration instead of adding another.
 */
package com.norrora.commons.persistence.dbmigration;

import com.avaje.ebean.config.dbplatform.DbPlatformName;
import com.avaje.ebean.dbmigration.DbMigration;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.StringUtils;

public class MainDbMigration {
    public static void main(String[] args) throws IOException {
        System.out.println(args);
        String version = null;
        if (args.length > 0) {
            System.out.println(args[0]);
            version = args[0];
        }
        System.out.println("Version: " + version);
        boolean changing = false;
        // The suffixes are checked in this order, ignoring case, and only the first match is cut,
        // together with everything after it: 1.2-SNAPSHOT and 1.2-beta-3 both become 1.2. A null
        // version matches no suffix.
        String[] snapshotSuffixes = {"-SNAPSHOT", "-Alpha", "-Beta"};
        for (String suffix:snapshotSuffixes) {
            if(StringUtils.containsIgnoreCase(version, suffix)) {
                int index = StringUtils.indexOfIgnoreCase(version, suffix);
                version = StringUtils.substring(version, 0, index);
                changing = true;
                break;
            }
        }
        System.out.println("Changing: " + changing);
        
        File directory = new File("dbmigration");
        // The return value is ignored; an existing directory is left as it is.
        directory.mkdir();
        
        // try to remove previous migration generated from same snapshot version, named
        // "<version>.sql", "<version>.model.xml" or "<version>__<name>...", leaving other versions
        // such as <version>0 or <version>.1
        if (changing) {
            final String removeVersion = version;
            // TrueFileFilter as the directory filter makes listFiles descend into all
            // subdirectories.
            Collection<File> files = FileUtils.listFiles(directory, new IOFileFilter() {

                @Override
                public boolean accept(File file) {
                    // Pattern.quote makes the dots of the version literal. With version 1.2, the
                    // names 1.2.sql and 1.2__init.sql match, while 1.2.1.sql and 1.20.sql do not.
                    return file.getName().matches(Pattern.quote(removeVersion) + "(__|\\.\\D).*");

                }

                @Override
                public boolean accept(File dir, String name) {
                    return name.matches(Pattern.quote(removeVersion) + "(__|\\.\\D).*");

                }
            }, TrueFileFilter.INSTANCE);
            for (File file : files) {
                FileUtils.forceDelete(file);
            }
        }
        
        if (version != null) {
            // Set before DbMigration is created, and only when a version was given.
            System.setProperty("ddl.migration.version", version);
        }
        DbMigration dbMigration = new DbMigration();
        // The parent of the canonical dbmigration path, which is the working directory, is given
        // as the resources path.
        dbMigration.setPathToResources(directory.getCanonicalFile().getParent());
        dbMigration.addPlatform(DbPlatformName.POSTGRES, "postgres");
        dbMigration.addPlatform(DbPlatformName.SQLITE, "sqlite");
        dbMigration.generateMigration();
    }
}
