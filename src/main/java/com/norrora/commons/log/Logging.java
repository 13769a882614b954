/*
 * Sets process-wide logging policy once: it installs a default handler for uncaught exceptions and
 * decides which logback levels are kept, based on DeltaSpike configuration. The kept levels depend
 * on the project stage. In development they can be chosen through a comma-separated LogLevel
 * property. getEventsToKeep returns null until init has run, so init must come first. A
 * module.name property, if present, is passed to Log.addModule.
 */
package com.norrora.commons.log;

import ch.qos.logback.classic.Level;

import com.norrora.commons.log.enuns.EStages;
import com.norrora.commons.log.handler.UncaughtExceptionHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.deltaspike.core.api.config.ConfigResolver;

/**
 * @see UncaughtExceptionHandler exceções não capturadas
 * 
 */
public class Logging {

    /**
     * Gerenciador de exceções não capturadas
     */
    private static UncaughtExceptionHandler uncaughtExceptionHandler;

    /**
     * Eventos a serem considerados
     */
    private static List<Level> eventsToKeep;

    /**
     * Inicializa o gerenciador de exceções
     */
    public static synchronized void init() {

        // The null check makes init run once; later calls change nothing. Synchronized, so a
        // thread that finds the handler set also finds the levels set.
        if (uncaughtExceptionHandler == null) {
            uncaughtExceptionHandler = new UncaughtExceptionHandler();

            // Becomes the handler for every thread that has no handler of its own.
            Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);

            String logLevel = null;
            String projectStage = null;

            // Properties are resolved for the current project stage; a missing one leaves the
            // variable null, which selects the defaults below.
            if (ConfigResolver.getProjectStageAwarePropertyValue("org.apache.deltaspike.LogLevel") != null) {
                logLevel = ConfigResolver.getProjectStageAwarePropertyValue("org.apache.deltaspike.LogLevel");
            }
            if (ConfigResolver.getProjectStageAwarePropertyValue("org.apache.deltaspike.ProjectStage") != null) {
                projectStage = ConfigResolver.getProjectStageAwarePropertyValue("org.apache.deltaspike.ProjectStage");
            }

            // Default when no stage is set or the stage is not matched below: only ERROR and WARN.
            eventsToKeep = Arrays.asList(Level.ERROR, Level.WARN);

            // Define o(s) nível de aceitabilidade do log
            if (projectStage != null) {
                // The stage is trimmed and upper-cased before it is compared with the EStages
                // value.
                if (projectStage.trim().toUpperCase().equals(EStages.DEVELOPMENT.toString())) {
                    if (logLevel != null) {

                        String[] split;

                        // Example: " info, Debug,foo" splits into INFO and DEBUG, and foo is
                        // ignored; without a comma the whole value is trimmed and treated as one
                        // entry.
                        if (logLevel.contains(",")) {
                            split = logLevel.split(",");
                        } else {
                            split = new String[] { logLevel.trim() };
                        }

                        List<Level> events = new ArrayList<>();

                        for (String log : split) {
                            if (log.trim().toUpperCase().equals(Level.TRACE.toString())) {
                                events.add(Level.TRACE);
                            } else if (log.trim().toUpperCase().equals(Level.INFO.toString())) {
                                events.add(Level.INFO);
                            } else if (log.trim().toUpperCase().equals(Level.WARN.toString())) {
                                events.add(Level.WARN);
                            } else if (log.trim().toUpperCase().equals(Level.ERROR.toString())) {
                                events.add(Level.ERROR);
                            } else if (log.trim().toUpperCase().equals(Level.DEBUG.toString())) {
                                events.add(Level.DEBUG);
                            }
                        }

                        // If no entry names a known level, the ERROR/WARN default stays.
                        if (events.size() > 0) {
                            eventsToKeep = events;
                        }

                    } else {
                        // Development without LogLevel keeps all five levels.
                        eventsToKeep = Arrays.asList(Level.TRACE, Level.INFO, Level.WARN, Level.ERROR, Level.DEBUG);
                    }
                } else if (projectStage.trim().toUpperCase().equals(EStages.UNITTEST.toString())) {
                    // Unit tests drop TRACE, staging also drops DEBUG, and production keeps only
                    // WARN and ERROR.
                    eventsToKeep = Arrays.asList(Level.INFO, Level.WARN, Level.ERROR, Level.DEBUG);
                } else if (projectStage.trim().toUpperCase().equals(EStages.STAGING.toString())) {
                    eventsToKeep = Arrays.asList(Level.INFO, Level.WARN, Level.ERROR);
                } else if (projectStage.trim().toUpperCase().equals(EStages.PRODUCTION.toString())) {
                    eventsToKeep = Arrays.asList(Level.WARN, Level.ERROR);
                }
            }

            /**
             * A propriedade informa o nome do módulo
             */
            if (ConfigResolver.getProjectStageAwarePropertyValue("module.name") != null) {
                // Registers the module name with Log only when the property exists.
                Log.addModule(ConfigResolver.getProjectStageAwarePropertyValue("module.name"));
            }
        }

    }

    /**
     * Lists built with Arrays.asList are fixed-size, so callers that try to add to them get an
     * exception.
     */
    public static List<Level> getEventsToKeep() {
        return eventsToKeep;
    }
}
