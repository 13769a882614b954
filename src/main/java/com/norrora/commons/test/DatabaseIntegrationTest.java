/*
 * Integration test base that starts an application through the main method of the class given as
 * the subclass's type argument, then has DbUnit seed the database before the class's tests run.
 * TestNG calls setUp first and onSetup after it. The inherited DbUnit setup takes a connection
 * from getConnection and seed data from getDataSet, and onTearDown runs after the class.
 * Connection settings come from a PersistenceProperties bean, and the seed data merges the flat
 * XML files the subclass lists.
 */
package com.norrora.commons.test;

import com.norrora.commons.PersistenceProperties;
import com.norrora.commons.log.Log;
import com.norrora.commons.persistence.EbeanFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Optional;
import java.util.Set;

import org.apache.deltaspike.core.api.config.ConfigResolver;
import org.apache.deltaspike.core.api.projectstage.ProjectStage;
import org.apache.deltaspike.core.api.provider.BeanProvider;
import org.apache.deltaspike.core.util.ProjectStageProducer;
import org.dbunit.AbstractDatabaseTester;
import org.dbunit.DatabaseUnitRuntimeException;
import org.dbunit.database.DatabaseConfig;
import org.dbunit.database.DatabaseConnection;
import org.dbunit.database.DefaultMetadataHandler;
import org.dbunit.database.IDatabaseConnection;
import org.dbunit.dataset.CompositeDataSet;
import org.dbunit.dataset.DataSetException;
import org.dbunit.dataset.IDataSet;
import org.dbunit.dataset.xml.FlatXmlDataSetBuilder;
import org.dbunit.ext.postgresql.PostgresqlDataTypeFactory;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;

public abstract class DatabaseIntegrationTest<T> extends AbstractDatabaseTester implements BaseIntegrationTest<T> {
	protected String baseUrl;

	@BeforeClass
	public void setUp() throws Exception {
		ProjectStageProducer.setProjectStage(ProjectStage.IntegrationTest);
		// Requires the concrete test to extend this class directly with a class argument, e.g.
		// OrderTest extends DatabaseIntegrationTest<App>; otherwise a cast fails.
		Class clazz = ((Class)((ParameterizedType)(this.getClass()).getGenericSuperclass()).getActualTypeArguments()[0]);
		// Starts the application under test through its main method
		try {
			String[] methodParameters = { new String() };
			Object[] invokeParameters = { methodParameters };
			Method method = clazz.getDeclaredMethod("main", methodParameters.getClass());
			// main gets a single empty-string argument, and setUp waits until it returns.
			method.invoke(clazz.newInstance(), invokeParameters);
		} catch (Exception e) {
			if (e instanceof NoSuchMethodException) {
				Log.info("There is no main method in class " + clazz.getName());
			}
			// Any failure, including a missing main, is rethrown, so setUp fails.
			throw e;
		}
		final Integer port = Integer.parseInt(ConfigResolver.getProjectStageAwarePropertyValue("port"));
		baseUrl = "http://localhost:"+port+"/api";
	}

	/**
	 * Ordered after setUp so the application is running before DbUnit seeds the database.
	 */
	@BeforeClass(dependsOnMethods = "setUp")
	@Override
	public void onSetup() throws Exception {
		super.onSetup();
	}

	@AfterClass
	@Override
	public void onTearDown() throws Exception {
		super.onTearDown();
	}

	@Override
	public IDatabaseConnection getConnection() throws Exception {
		PersistenceProperties properties = BeanProvider.getContextualReference(PersistenceProperties.class);
		EbeanFactory factory = BeanProvider.getContextualReference(EbeanFactory.class);
		factory.getEbeanServer(properties.getDatabaseSchema());
		Connection conn =
				DriverManager.getConnection(properties.getDatabaseUrl(), properties.getDatabaseUsername(), properties.getDatabasePassword());
		// Binding the schema lets DbUnit resolve data-set table names within it.
		IDatabaseConnection connection = new DatabaseConnection(conn, properties.getDatabaseSchema());
		connection.getConfig().setProperty(DatabaseConfig.PROPERTY_DATATYPE_FACTORY, new PostgresqlDataTypeFactory());
		connection.getConfig().setProperty(DatabaseConfig.PROPERTY_METADATA_HANDLER, new DefaultMetadataHandler());
		return connection;
	}

	public IDataSet getDataSet() {
		// One slot per file, in set iteration order; a file that can't be read or built stops the load.
		final IDataSet[] dataSets = new IDataSet[getDataSetFiles().size()];
		int index = 0;
		for (final String file : getDataSetFiles()) {
			// Names are resolved on the classpath, and the URL path is then opened as a file, so
			// each resource must sit on disk rather than inside a jar.
			try (FileInputStream in = new FileInputStream(Optional.ofNullable(
					Thread.currentThread().getContextClassLoader().getResource(file))
					.orElseThrow(() -> new FileNotFoundException(file)).getPath())) {
				dataSets[index] = new FlatXmlDataSetBuilder().build(in);
				index++;
			} catch (final FileNotFoundException e) {
				Log.warn("File" + file + " not found, check if the file is in test/resources folder.");
				throw new DatabaseUnitRuntimeException(e);
			} catch (final DataSetException | IOException e) {
				throw new DatabaseUnitRuntimeException(e);
			}
		}
		// If the merge fails, the trace is printed and null is returned.
		CompositeDataSet composite = null;
		try {
			composite = new CompositeDataSet(dataSets);
		} catch (final DataSetException e) {
			e.printStackTrace();
		}
		return composite;
	}

	/**
	 * Classpath names of flat XML files; their order follows the set's iteration.
	 */
	protected abstract Set<String> getDataSetFiles();
}
