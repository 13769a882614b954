/*
 * Boots the application server. create bridges logging, starts Weld, adds the BouncyCastle
 * security provider and builds a Jetty server with one web application on the configured port,
 * plus a JVM shutdown hook. start then starts that server and, when Diplomat is enabled,
 * configures Diplomat once the server is running. The shutdown hook deregisters the service before
 * shutting Weld down, because the deregistration looks up beans through CDI.
 */
package com.norrora.commons.server;

import com.norrora.commons.DiplomatProperties;
import com.norrora.commons.ServerProperties;
import com.norrora.commons.diplomat.Diplomat;
import com.norrora.commons.log.Log;

import java.net.ServerSocket;
import java.security.Security;

import javax.enterprise.inject.spi.CDI;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.WebAppContext;
import org.jboss.weld.environment.se.Weld;
import org.slf4j.bridge.SLF4JBridgeHandler;

public class JettyServer {
    
    public static Server start() throws Exception{
        Server server = create();
        server.start();
        Log.info("Server started");
        // Looked up after server.start, so Diplomat is configured only once the server has
        // started.
        DiplomatProperties diplomatProperties = CDI.current().select(DiplomatProperties.class).get();
        if (diplomatProperties.isEnabled()) {
            Diplomat diplomat = CDI.current().select(Diplomat.class).get();
            diplomat.configureDiplomat();
        }
        return server;
    }
    
    public static Server create() throws Exception {
        // Removing the root JUL handlers before installing the bridge keeps java.util.logging
        // records from being printed twice.
        SLF4JBridgeHandler.removeHandlersForRootLogger();
        SLF4JBridgeHandler.install();
        
        Weld weld = new Weld().skipShutdownHook(); // the hook below shuts Weld down after the deregistration
        // Weld must be initialized before CDI.current() is used to get ServerProperties below.
        weld.initialize();
        Security.addProvider(new BouncyCastleProvider());

        ServerProperties properties = CDI.current().select(ServerProperties.class).get();

        
        WebAppContext webAppContext = new WebAppContext();
        // Makes a failing web application stop server startup instead of leaving the server
        // running but unavailable.
        webAppContext.setThrowUnavailableOnStartupException(true);
        webAppContext.setContextPath("/");
        webAppContext.setBaseResource(Resource.newClassPathResource("web"));
        // false lets classes in the web application take precedence over those of the server's
        // classloader.
        webAppContext.setParentLoaderPriority(false);

        HandlerCollection handlers = new HandlerCollection();
        handlers.setHandlers(new Handler[]{ webAppContext });

        Server server = new Server(properties.getPort());
        server.setHandler(handlers);
        // Allows a graceful stop up to 5000 ms.
        server.setStopTimeout(5000);

        Runtime.getRuntime().addShutdownHook(new Thread("Server-ShutdownHook") {
            @Override
            public void run() {
                try {
                    System.out.println("JVM shutdown.");
                    DiplomatProperties diplomatProperties = CDI.current().select(DiplomatProperties.class).get();
                    if (diplomatProperties.isEnabled()) {
                        Diplomat diplomat = CDI.current().select(Diplomat.class).get();
                        diplomat.getConsul().agentClient().deregister(diplomat.getServiceId());
                    }

                    weld.shutdown();
                } catch (IllegalStateException e) {
                    Log.warn("Weld shutdown more then once, this is common in tests");
                }
            }
        });

        return server;
	}

    public static int findFreePort() {
        // Port 0 lets the operating system choose a free port. The socket is closed on return, so
        // the port is only known to have been free at that moment.
        try(ServerSocket socket = new ServerSocket(0)) {
            socket.setReuseAddress(true);
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
