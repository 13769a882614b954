/*
 * Produces Avro schema text from Java classes by reflection and either prints it or writes it to
 * .avsc files. generateSchema builds the text and renames the root record. The console and file
 * methods both go through it, and the package method finds every class marked RootEntity under a
 * package and writes one file for each.
 */
package com.norrora.commons.broker;

import com.norrora.commons.broker.annotations.RootEntity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Set;

import org.apache.avro.reflect.ReflectData;
import org.apache.commons.lang3.StringUtils;
import org.reflections.Reflections;

public class SchemaGenerator {

    // Record names in the generated schema get an "Avro" suffix
    private static <T> String generateSchema(Class<T> type) {
        // The argument true makes the schema JSON pretty-printed across several lines.
        String schema = ReflectData.get().getSchema(type).toString(true);
        // Every whole-word occurrence of the simple name is replaced. For Order, "Order" becomes
        // "OrderAvro", while a nested "OrderLine" stays as it is.
        schema = schema.replaceAll("\\b" + type.getSimpleName() + "\\b", type.getSimpleName() + "Avro");
        return schema;
    }

    public static <T> void generateSchemaToConsole(Class<T> type) {
        System.out.println(generateSchema(type));
    }

    public static <T> void generateSchemaFile(Class<T> type, String sourceFolder) {
        // For com.acme.Order and folder src/main/avro this gives com/acme, so the file is
        // src/main/avro/com/acme/OrderAvro.avsc, matching the renamed record.
        String packageDir = StringUtils.replaceChars(type.getPackage().getName(), '.', '/');
        File file = new File(sourceFolder + '/' + packageDir + '/' + type.getSimpleName() + "Avro.avsc");
        System.out.println("Generating " + file.getPath());
        // Creates any missing package directories so the writer can open the file; an existing
        // file at that path is overwritten.
        file.getParentFile().mkdirs();

        String schema = generateSchema(type);

        try(FileWriter writer = new FileWriter(file)) {
            writer.write(schema);
            System.out.println("Succeeded.");
        } catch (IOException ex) {
            // Write failures are rethrown unchecked, which ends a package run at the first file
            // that fails.
            throw new RuntimeException(ex);
        }
    }

    public static <T> void generateSchemaFilesForPackage(String sourceFolder,String packageName) {
        Reflections reflect = new Reflections(packageName);
        // Types are found by scanning the given package prefix; the set's iteration order decides
        // the order in which files are written.
        Set<Class<?>> roots = reflect.getTypesAnnotatedWith(RootEntity.class);
        for (Class<?> root : roots) {
            generateSchemaFile(root, sourceFolder);
        }
        System.out.println("Finished.");
    }
}
