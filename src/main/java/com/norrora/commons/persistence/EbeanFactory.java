/*
 * Builds and caches Ebean servers per tenant id, with separate caches for the main and the
 * authorization database. getEbeanServer reads the chosen cache, and a miss runs loadEbeanServer.
 * That loader combines a tenant naming schema, a properties file and a new pool from
 * DataSourceConfig. Servers leaving a cache go through shutdown, which also closes that pool.
 */
package com.norrora.commons.persistence;

import com.avaje.ebean.EbeanServer;
import com.avaje.ebean.EbeanServerFactory;
import com.avaje.ebean.config.ServerConfig;
import com.avaje.ebean.config.UnderscoreNamingConvention;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalNotification;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.sql.DataSource;

import org.apache.deltaspike.core.api.projectstage.ProjectStage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class EbeanFactory {

	@Inject
	private DataSourceConfig dataSource;

	@Inject
	private ProjectStage stage;

	private LoadingCache<String, EbeanServer> ebeanCache;
	private LoadingCache<String, EbeanServer> authorizationEbeanCache;
	private Logger logger = LoggerFactory.getLogger("ROOT");

	/**
	 * One server per tenant id, at most 300 per cache, dropped five days after creation and then
	 * shut down with its pool. Main and authorization servers are cached separately for the same id.
	 */
	public EbeanFactory() {
		// Guava makes concurrent gets for one missing id wait on a single load. It evicts expired
		// or surplus entries during later cache calls rather than on a timer, so shutdown runs on
		// a caller's thread.
		ebeanCache = CacheBuilder.newBuilder().maximumSize(300).expireAfterWrite(5, TimeUnit.DAYS)
				.removalListener(this::shutdown).build(new CacheLoader<String, EbeanServer>() {
					@Override
					public EbeanServer load(final String tenantId) throws ExecutionException {
						return loadEbeanServer(tenantId);
					}
				});
		authorizationEbeanCache = CacheBuilder.newBuilder().maximumSize(300).expireAfterWrite(5, TimeUnit.DAYS)
				.removalListener(this::shutdown).build(new CacheLoader<String, EbeanServer>() {
					@Override
					public EbeanServer load(final String tenantId) throws ExecutionException {
						return loadEbeanServer(tenantId, true);
					}
				});
	}

	private void shutdown(final RemovalNotification<String, EbeanServer> removal) {
		// shutdown(false, false) leaves the data source open, so the pool fetched beforehand is
		// closed here; a failed close only logs a warning.
		final DataSource pool = removal.getValue().getPluginApi().getDataSource();
		removal.getValue().shutdown(false, false);
		try {
			((AutoCloseable) pool).close();
		} catch (final Exception e) {
			logger.warn("Pool of tenant " + removal.getKey() + " not closed.", e);
		}
	}

	private EbeanServer loadEbeanServer(final String tenantId) throws ExecutionException {
		return loadEbeanServer(tenantId, false);
	}

	/**
	 * Tables resolve in the tenant's schema with underscore names and no foreign-key prefix. Only
	 * changed properties go into updates, and auto-commit is off to match the pool. Keys in the
	 * properties file are applied afterwards and can replace these values.
	 */
	private EbeanServer loadEbeanServer(final String tenantId, boolean authorization) throws ExecutionException {
		final ServerConfig config = new ServerConfig();
		config.setName("norrora");

		final UnderscoreNamingConvention namingConvention = new UnderscoreNamingConvention();
		namingConvention.setSchema(tenantId);
		namingConvention.setUseForeignKeyPrefix(false);
		config.setNamingConvention(namingConvention);
		config.setUpdateChangesOnly(true);
		config.setAutoCommitMode(false);

		final Properties properties = new Properties();
		try {
			InputStream resourceAsStream;
			if (stage.equals(ProjectStage.IntegrationTest)) {
				resourceAsStream = Thread.currentThread().getContextClassLoader()
						.getResourceAsStream("test-ebean.properties");
			} else {
				resourceAsStream = Thread.currentThread().getContextClassLoader()
						.getResourceAsStream("ebean.properties");
			}
			// A missing resource yields null rather than an exception.
			if (resourceAsStream == null) {
				throw new FileNotFoundException();
			}
			properties.load(resourceAsStream);
			config.loadFromProperties(properties);
			resourceAsStream.close();
		} catch (final IOException e) {
			// A missing file only logs a warning, and the server is built with the settings above;
			// other read errors are printed and ignored the same way.
			if (e instanceof FileNotFoundException) {
				logger.warn("File ebean.properties not found on root directory. "
						+ "All configurations will be set by default.");
			} else {
				e.printStackTrace();
			}
		}
		// Each server gets its own new pool, which shutdown closes when the server leaves the
		// cache.
		config.setDataSource(dataSource.getInstance(tenantId, authorization));
		final EbeanServer ebeanServer = EbeanServerFactory.create(config);
		logger.info("EbeanServer configured.");

		return ebeanServer;
	}

	public EbeanServer getEbeanServer(final String tenantId) {
		return getEbeanServer(tenantId, false);
	}

	/**
	 * Loader failures wrapped in Guava's checked ExecutionException are rethrown unchecked. A
	 * RuntimeException from loading, such as one from DataSourceConfig, arrives as
	 * UncheckedExecutionException instead.
	 */
	public EbeanServer getEbeanServer(final String tenantId, boolean authorization) {
		try {
			if (authorization) {
				return authorizationEbeanCache.get(tenantId);
			} else {
				return ebeanCache.get(tenantId);
			}
		} catch (ExecutionException e) {
			throw new RuntimeException(e);
		}
	}
}
