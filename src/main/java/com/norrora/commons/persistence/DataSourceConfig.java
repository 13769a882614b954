/*
 * Builds a new DBCP connection pool on each request for a tenant, aimed at either the main or the
 * authorization database with the tenant as current schema.
 */
package com.norrora.commons.persistence;

import com.norrora.commons.PersistenceProperties;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.deltaspike.core.api.projectstage.ProjectStage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class DataSourceConfig {

	@Inject
	PersistenceProperties properties;

	@Inject
	private ProjectStage stage;

	private Logger logger = LoggerFactory.getLogger("ROOT");

	@Inject
	public DataSourceConfig() {
		// CDI
	}

	private BasicDataSource getDataSource(String tenant) throws Exception {
		return getDataSource(tenant, false);
	}

	/**
	 * The tenant is appended as a currentSchema URL parameter, so base URL U and tenant t1 give
	 * U?currentSchema=t1. Auto-commit is off both on new connections and when they return to the
	 * pool, so work must be committed explicitly.
	 */
	private BasicDataSource getDataSource(String tenant, boolean authorization) throws Exception {
		BasicDataSource ds = new BasicDataSource();
		try {

			if (authorization) {
				ds.setDriverClassName(this.properties.getAuthorizationDbDriver());
				ds.setUsername(this.properties.getAuthorizationDatabaseUsername());
				ds.setPassword(this.properties.getAuthorizationDatabasePassword());
				ds.setUrl(this.properties.getAuthorizationDatabaseUrl() + "?currentSchema=" + tenant);
			}
			else {
				ds.setDriverClassName(this.properties.getDbDriver());
				ds.setUsername(this.properties.getDatabaseUsername());
				ds.setPassword(this.properties.getDatabasePassword());
				ds.setUrl(this.properties.getDatabaseUrl() + "?currentSchema=" + tenant);
			}

			ds.setDefaultAutoCommit(false);
			ds.setEnableAutoCommitOnReturn(false);
			logger.info("Apache ebean configured.");
			return ds;
		} catch (Exception e) {
			if (tenant == null) {
				throw new Exception("Tenant is null, it couldn't be recovered from Consul.");
			} else {
				e.printStackTrace();
			}
		}
		return null;

	}

	public DataSource getInstance(String tenantId) {
		return getInstance(tenantId, false);
	}

	/**
	 * Checked failures come back as RuntimeException.
	 */
	public DataSource getInstance(String tenantId, boolean authorization) {
		try {
			return getDataSource(tenantId, authorization);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
