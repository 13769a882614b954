/*
 * Boots Weld twice in the Development stage: first without db.schema, which must fail with
 * MissingConfigException somewhere in the cause chain, then with it, reading settings and data
 * sources from the running beans. Every setting comes from system properties set once in class
 * setup. The second test depends on the first for the running container.
 */
package com.norrora.commons.persistence;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import com.norrora.commons.DiplomatProperties;
import com.norrora.commons.PersistenceProperties;
import com.norrora.commons.RedisProperties;
import com.norrora.commons.ServerProperties;
import com.norrora.commons.diplomat.exceptions.MissingConfigException;

import javax.enterprise.inject.spi.CDI;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/**
 * DeltaSpike settings as the library's beans read them, in the Development stage.
 */
public class SettingsTest {

    private WeldContainer weld;

    @BeforeClass
    public void container() {
        // Set before any container starts; the refused boot shows these are read at startup.
        System.setProperty("org.apache.deltaspike.ProjectStage", "Development");
        System.setProperty("db.url", "jdbc:postgresql://localhost:5432/shop");
        System.setProperty("db.username", "shop");
        System.setProperty("authorization.db.url", "jdbc:postgresql://localhost:5432/auth");
        System.setProperty("module.name", "orders");
        // The stage-specific key wins over module.name, so the service name comes out as
        // orders-dev.
        System.setProperty("module.name.Development", "orders-dev");
    }

    @AfterClass(alwaysRun = true)
    public void stop() {
        // weld stays null when the first test fails before the second boot.
        if (weld != null) {
            weld.shutdown();
        }
    }

    /**
     * Resolves from whichever Weld container is currently running.
     */
    private static <T> T bean(Class<T> type) {
        return CDI.current().select(type).get();
    }

    @Test
    public void developmentRefusesToStartWithoutSchemaThenPoolsUseTheTenantSchema() {
        // Any exception type is caught because the missing-setting error arrives wrapped;
        // indexOfThrowable searches the whole cause chain.
        Exception missing = expectThrows(Exception.class, () -> new Weld("refused").initialize());
        assertTrue(ExceptionUtils.indexOfThrowable(missing, MissingConfigException.class) >= 0, missing.toString());

        System.setProperty("db.schema", "acme");
        weld = new Weld("started").initialize();
        assertEquals(bean(PersistenceProperties.class).getDatabaseSchema(), "acme");
        // getInstance adds currentSchema with the tenant to db.url, so tenant1 appears rather than
        // the configured schema acme.
        BasicDataSource main = (BasicDataSource) bean(DataSourceConfig.class).getInstance("tenant1");
        assertEquals(main.getUrl(), "jdbc:postgresql://localhost:5432/shop?currentSchema=tenant1");
        assertEquals(main.getUsername(), "shop");
        assertEquals(main.getDriverClassName(), "org.postgresql.Driver");
        // Passing true switches the pool to authorization.db.url with the same tenant schema.
        BasicDataSource authorization = (BasicDataSource) bean(DataSourceConfig.class).getInstance("tenant1", true);
        assertEquals(authorization.getUrl(), "jdbc:postgresql://localhost:5432/auth?currentSchema=tenant1");
    }

    @Test(dependsOnMethods = "developmentRefusesToStartWithoutSchemaThenPoolsUseTheTenantSchema")
    public void settingsAreStageAwareWithTheirDefaults() {
        ServerProperties server = bean(ServerProperties.class);
        assertEquals(server.getServiceName(), "orders-dev");
        assertEquals(server.getPort(), Integer.valueOf(8080));
        assertEquals(server.isUserMocked(), Boolean.FALSE);
        RedisProperties redis = bean(RedisProperties.class);
        assertEquals(redis.getHost() + ":" + redis.getPort() + ":" + redis.getTimeout(), "127.0.0.1:6379:0");
        assertEquals(bean(DiplomatProperties.class).isEnabled(), Boolean.TRUE);
    }
}
