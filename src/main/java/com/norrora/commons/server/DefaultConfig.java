/*
 * Static helpers that give every module the same server host, API base path and Jersey setup.
 * jerseyConfig scans the module's package and then calls configureJersey, which registers JSON
 * mapping, exception mappers for validation, logic, conflict and account errors, Shiro integration
 * and request logging. configureShiro reads ServerProperties and the DeltaSpike project stage, so
 * the CDI container must already be running.
 */
package com.norrora.commons.server;

import com.norrora.commons.ServerProperties;
import com.norrora.commons.server.accesscontrol.AccountExceptionMapper;
import com.norrora.commons.server.accesscontrol.TestLoginRequestFilter;
import com.norrora.commons.server.json.ObjectMapperResolver;
import com.norrora.commons.server.validation.ConstraintViolationExceptionMapper;
import com.norrora.commons.server.validation.ValidationConfigurationContextResolver;
import com.norrora.commons.server.validation.exception.ConflictExceptionMapper;
import com.norrora.commons.server.validation.exception.LogicExceptionMapper;

import org.apache.commons.lang3.Validate;
import org.apache.deltaspike.core.api.projectstage.ProjectStage;
import org.apache.deltaspike.core.api.provider.BeanProvider;
import org.apache.deltaspike.core.util.ProjectStageProducer;
import org.glassfish.jersey.filter.LoggingFilter;
import org.glassfish.jersey.server.ResourceConfig;
import org.secnod.shiro.jaxrs.ShiroExceptionMapper;
import org.secnod.shiro.jersey.AuthInjectionBinder;
import org.secnod.shiro.jersey.AuthorizationFilterFeature;
import org.secnod.shiro.jersey.SubjectFactory;

public class DefaultConfig {

    private static final String DEFAULT_HOST = "0.0.0.0";
    private static final String API_URL = "api";

    public static String host() {
        return DEFAULT_HOST;
    }

    public static String basePath(String moduleName) {
        // For module billing the base path is /api/billing.
        return "/" + API_URL + "/" + moduleName;
    }

    public static void jerseyConfig(ResourceConfig jerseyConfig, String basePackage) {
        Validate.notBlank(basePackage, "basePackage is required");

        jerseyConfig.packages(basePackage);
        configureJersey(jerseyConfig);
    }

    public static void configureJersey(ResourceConfig jerseyConfig) {
        Validate.notNull(jerseyConfig, "jerseyConfig is required");

        jerseyConfig.register(ObjectMapperResolver.class);

        jerseyConfig.register(AccountExceptionMapper.class);

        jerseyConfig.register(ValidationConfigurationContextResolver.class);
        jerseyConfig.register(ConstraintViolationExceptionMapper.class);
        jerseyConfig.register(LogicExceptionMapper.class);
        jerseyConfig.register(ConflictExceptionMapper.class);
        // Lets bean-validation failures return a response entity that describes the violations.
        jerseyConfig.property("jersey.config.beanValidation.enableOutputValidationErrorEntity.server", true);

        configureShiro(jerseyConfig);

        jerseyConfig.register(LoggingFilter.class);

        jerseyConfig.property("jersey.config.server.exception.processResponseErrors", true);
    }

    private static void configureShiro(ResourceConfig jerseyConfig) {
        jerseyConfig.register(new AuthorizationFilterFeature());
        jerseyConfig.register(new SubjectFactory());
        jerseyConfig.register(new AuthInjectionBinder());
        jerseyConfig.register(new ShiroExceptionMapper());

        ServerProperties serverProperties = BeanProvider.getContextualReference(ServerProperties.class);
        ProjectStage stage = ProjectStageProducer.getInstance().getProjectStage();
        // TestLoginRequestFilter is registered only outside the Production stage, and only when
        // ServerProperties asks for a mocked user.
        if (!stage.equals(ProjectStage.Production) && serverProperties.isUserMocked()) {
            jerseyConfig.register(TestLoginRequestFilter.class);
        }
    }
}
