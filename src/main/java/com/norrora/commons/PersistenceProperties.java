/*
 * Reads the main and authorization database connection settings from configuration into one
 * application-wide bean and exposes them through getters. Once the bean is built, the
 * post-construct check logs both URLs and the schema, and rejects a missing schema in the
 * Development stage. The startup observer below makes that check run while the container starts.
 * The public key constants let other code look up the same settings by name.
 */
package com.norrora.commons;

import com.norrora.commons.diplomat.exceptions.MissingConfigException;
import com.norrora.commons.log.Log;

import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.context.Initialized;
import javax.enterprise.event.Observes;
import javax.inject.Inject;

import org.apache.deltaspike.core.api.config.ConfigProperty;
import org.apache.deltaspike.core.api.projectstage.ProjectStage;

@ApplicationScoped
public class PersistenceProperties {

    /**
     * Current project stage, compared in validateConfiguration to decide whether a missing schema
     * is fatal.
     */
    @Inject
    ProjectStage stage;

    /**
     * Keys without a default value are left null when the setting is absent; only the schema key
     * is checked for that below.
     */
    public static final String DB_URL = "db.url";

    public static final String DB_USERNAME = "db.username";

    public static final String DB_PASSWORD = "db.password";

    public static final String DB_SCHEMA = "db.schema";

    public static final String DB_DRIVER = "db.driver";

    public static final String AUTHORIZATION_DB_URL = "authorization.db.url";

    public static final String AUTHORIZATION_DB_USERNAME = "authorization.db.username";

    public static final String AUTHORIZATION_DB_PASSWORD = "authorization.db.password";

    public static final String AUTHORIZATION_DB_DRIVER = "authorization.db.driver";


    @Inject
    @ConfigProperty(name = DB_URL)
    private String databaseUrl;

    @Inject
    @ConfigProperty(name = DB_USERNAME)
    private String databaseUsername;

    @Inject
    @ConfigProperty(name = DB_PASSWORD)
    private String databasePassword;

    @Inject
    @ConfigProperty(name = DB_SCHEMA)
    private String databaseSchema;

    /**
     * Both driver settings fall back to the PostgreSQL JDBC driver class name when they are not
     * configured.
     */
    @Inject
    @ConfigProperty(name = DB_DRIVER, defaultValue = "org.postgresql.Driver")
    private String dbDriver;

    @Inject
    @ConfigProperty(name = AUTHORIZATION_DB_URL)
    private String authorizationDatabaseUrl;

    @Inject
    @ConfigProperty(name = AUTHORIZATION_DB_USERNAME)
    private String authorizationDatabaseUsername;

    @Inject
    @ConfigProperty(name = AUTHORIZATION_DB_PASSWORD)
    private String authorizationDatabasePassword;

    @Inject
    @ConfigProperty(name = AUTHORIZATION_DB_DRIVER, defaultValue = "org.postgresql.Driver")
    private String authorizationDbDriver;

    public String getDatabaseUrl() {
        return databaseUrl;
    }

    public String getDatabaseUsername() {
        return databaseUsername;
    }

    public String getDatabasePassword() {
        return databasePassword;
    }

    public String getDatabaseSchema() {
        return databaseSchema;
    }

    public String getDbDriver() {
        return dbDriver;
    }

    public String getAuthorizationDatabaseUrl() {
        return authorizationDatabaseUrl;
    }

    public String getAuthorizationDatabaseUsername() {
        return authorizationDatabaseUsername;
    }

    public String getAuthorizationDatabasePassword() {
        return authorizationDatabasePassword;
    }

    public String getAuthorizationDbDriver() {
        return authorizationDbDriver;
    }

    /**
     * Created when the container starts, so that the check below can abort the start.
     */
    void onStart(@Observes @Initialized(ApplicationScoped.class) Object event) {
    }

    /**
     * Runs once after injection, so every field and the stage are already set when it reads them;
     * an exception thrown here stops creation of the bean.
     */
    @PostConstruct
    private void validateConfiguration() {
        Log.info("Parameter " + DB_URL + " = " + getDatabaseUrl());
        Log.info("Parameter " + AUTHORIZATION_DB_URL + " = " + getAuthorizationDatabaseUrl());
        Log.info("Parameter " + DB_SCHEMA + " = " + getDatabaseSchema());


        // A null schema fails only in Development; in any other stage it passes here, and
        // getDatabaseSchema then returns null.
        if (getDatabaseSchema() == null && stage.equals(ProjectStage.Development)) {
            throw new MissingConfigException("db.schema needs to be set in stage " + stage.toString() + ". See commons lib documentation.\n");
        }
    }
}
