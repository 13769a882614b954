/*
 * Integration test base for REST tests that starts the application under test by reflectively
 * calling main on the class given as the subclass's type argument, then builds baseUrl from the
 * stage-aware port property.
 */
package com.norrora.commons.test;

import com.norrora.commons.log.Log;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;

import org.apache.deltaspike.core.api.config.ConfigResolver;
import org.apache.deltaspike.core.api.projectstage.ProjectStage;
import org.apache.deltaspike.core.util.ProjectStageProducer;
import org.eclipse.jetty.server.Server;
import org.testng.annotations.BeforeClass;

public class RestIntegrationTest<T> implements BaseIntegrationTest<T> {
	private Server server;
	protected String baseUrl;

	@BeforeClass
	@Override
	public void setUp() throws Exception {
		ProjectStageProducer.setProjectStage(ProjectStage.IntegrationTest);

		// Subclasses must extend this class directly with a concrete type argument, such as
		// RestIntegrationTest<App>; otherwise a cast fails.
		Class clazz = ((Class)((ParameterizedType)(this.getClass()).getGenericSuperclass()).getActualTypeArguments()[0]);
		// Starts the application under test through its main method
		try {
			String[] methodParameters = { new String() };
			Object[] invokeParameters = { methodParameters };
			Method method = clazz.getDeclaredMethod("main", methodParameters.getClass());
			method.invoke(clazz.newInstance(), invokeParameters);
		} catch (Exception e) {
			if (e instanceof NoSuchMethodException) {
				Log.info("There is no main method in class " + clazz.getName());
			}
			throw e;
		}
		final Integer port = Integer.parseInt(ConfigResolver.getProjectStageAwarePropertyValue("port"));
		baseUrl = "http://localhost:"+port+"/api";
	}
}
