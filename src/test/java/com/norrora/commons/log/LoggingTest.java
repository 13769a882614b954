/*
 * Exercises how Logging picks the levels to keep from the DeltaSpike stage and LogLevel system
 * properties, how OutFilterStd applies them, the module prefix added by Log, logging of uncaught
 * exceptions, and where AppenderLogstashTcpSocket sends events. Logging keeps static state, the
 * uncaught exception handler and the kept levels, which the helpers clear by reflection so the
 * next init or first decide computes them anew. The tests change JVM-wide system properties and
 * the shared logback context, so each can affect the others.
 */
package com.norrora.commons.log;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import ch.qos.logback.core.spi.FilterReply;

import com.norrora.commons.log.appender.AppenderLogstashTcpSocket;
import com.norrora.commons.log.filter.OutFilterStd;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.logstash.logback.encoder.LogstashEncoder;

import org.slf4j.LoggerFactory;
import org.testng.annotations.Test;

public class LoggingTest {

    /**
     * The logback context behind SLF4J; the cast holds only while logback is the bound
     * implementation.
     */
    private static final LoggerContext CONTEXT = (LoggerContext) LoggerFactory.getILoggerFactory();

    /**
     * Clears the static handler, sets both properties and reruns init, returning the kept levels
     * in their stored order.
     */
    private static List<Level> levels(String stage, String logLevel) throws Exception {
        Field handler = Logging.class.getDeclaredField("uncaughtExceptionHandler");
        handler.setAccessible(true);
        handler.set(null, null);
        set("org.apache.deltaspike.ProjectStage", stage);
        set("org.apache.deltaspike.LogLevel", logLevel);
        Logging.init();
        return Logging.getEventsToKeep();
    }

    /**
     * A null value removes the property, so a stage can be checked with no LogLevel at all.
     */
    private static void set(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    private static ListAppender<ILoggingEvent> listen(String loggerName) {
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        // Logback appenders drop events until started, so the list would stay empty without this.
        appender.start();
        CONTEXT.getLogger(loggerName).addAppender(appender);
        return appender;
    }

    private static LoggingEvent event(Level level, Throwable throwable) {
        return new LoggingEvent("test", CONTEXT.getLogger("test"), level, "message", throwable, null);
    }

    @Test
    public void keptLevelsFollowTheStageAndLogLevel() throws Exception {
        // Stage names match in any case; in Development a comma list such as 'info, DEBUG' is
        // trimmed and keeps only those levels, while an unknown name such as verbose falls back to
        // ERROR and WARN. UnitTest and Production ignore the trace and debug asked for, and an
        // unknown stage such as Lab keeps ERROR and WARN. Lists compare in order.
        assertEquals(levels("development", "info, DEBUG"), Arrays.asList(Level.INFO, Level.DEBUG));
        assertEquals(levels("Development", "verbose"), Arrays.asList(Level.ERROR, Level.WARN));
        assertEquals(levels("Development", null), Arrays.asList(Level.TRACE, Level.INFO, Level.WARN, Level.ERROR, Level.DEBUG));
        assertEquals(levels("UnitTest", "trace"), Arrays.asList(Level.INFO, Level.WARN, Level.ERROR, Level.DEBUG));
        assertEquals(levels("Staging", null), Arrays.asList(Level.INFO, Level.WARN, Level.ERROR));
        assertEquals(levels("Production", "debug"), Arrays.asList(Level.WARN, Level.ERROR));
        assertEquals(levels("Lab", null), Arrays.asList(Level.ERROR, Level.WARN));
    }

    @Test
    public void filterLetsThroughKeptLevelsAndLowEventsWithThrowable() throws Exception {
        // Production keeps only WARN and ERROR.
        levels("Production", null);
        OutFilterStd filter = new OutFilterStd();
        // Before start the filter answers NEUTRAL; once started, INFO is denied, WARN passes, and
        // DEBUG passes too when it carries a throwable.
        assertEquals(filter.decide(event(Level.INFO, null)), FilterReply.NEUTRAL);
        filter.start();
        assertEquals(filter.decide(event(Level.INFO, null)), FilterReply.DENY);
        assertEquals(filter.decide(event(Level.WARN, null)), FilterReply.NEUTRAL);
        assertEquals(filter.decide(event(Level.DEBUG, new IllegalStateException())), FilterReply.NEUTRAL);

        // threads logging their first events together
        for (int round = 0; round < 20; round++) {
            // Clearing both statics each round makes the four concurrent first decide calls race
            // to compute the kept levels again.
            for (String name : new String[] { "uncaughtExceptionHandler", "eventsToKeep" }) {
                Field field = Logging.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
            ExecutorService threads = Executors.newFixedThreadPool(4);
            // The latch holds every task until countDown, so all call decide at nearly the same
            // moment; each must still see WARN as kept.
            CountDownLatch start = new CountDownLatch(1);
            List<Future<FilterReply>> replies = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                replies.add(threads.submit(() -> {
                    start.await();
                    return filter.decide(event(Level.WARN, null));
                }));
            }
            start.countDown();
            for (Future<FilterReply> reply : replies) {
                // get waits for the task and rethrows any failure inside it wrapped in
                // ExecutionException, failing the test.
                assertEquals(reply.get(), FilterReply.NEUTRAL);
            }
            threads.shutdown();
        }
    }

    @Test
    public void moduleNameAndUncaughtExceptionsAreLogged() throws Exception {
        // Set before init so the Log facade prefixes messages with [orders].
        System.setProperty("module.name", "orders");
        levels("Staging", null);
        ListAppender<ILoggingEvent> facade = listen("com.norrora.commons");
        Log.warn("low stock");
        assertEquals(facade.list.get(0).getFormattedMessage(), "[orders] low stock");

        // The uncaught exception is expected under a logger named after its class, at ERROR, with
        // its message as text.
        ListAppender<ILoggingEvent> uncaught = listen(IllegalStateException.class.getName());
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        // join returns only after the thread, including its uncaught exception handling, has
        // finished, so the event is already recorded.
        thread.join();
        assertEquals(uncaught.list.get(0).getLevel(), Level.ERROR);
        assertEquals(uncaught.list.get(0).getFormattedMessage(), "boom");
    }

    @Test
    public void logstashAppenderSendsToTheDiscoveryHostOnTheDefaultPort() throws Exception {
        // Port 0 lets the system pick a free port; this socket stands in for the Logstash server.
        try (ServerSocket logstash = new ServerSocket(0)) {
            System.setProperty("discovery.server.Production", "10.0.0.1:4560");
            AppenderLogstashTcpSocket production = new AppenderLogstashTcpSocket();
            production.setDefaultPort("5000");
            production.setRequestEnvironment(true);
            assertEquals(production.getDestinations().get(0).getHostString() + ":" + production.getDestinations().get(0).getPort(), "10.0.0.1:5000");

            System.setProperty("discovery.server.Development", "127.0.0.1:4560");
            AppenderLogstashTcpSocket appender = new AppenderLogstashTcpSocket();
            // This appender resolves to the local host and the listening socket's port, so the
            // event actually arrives.
            appender.setDefaultPort(String.valueOf(logstash.getLocalPort()));
            appender.setRequestEnvironment(true);
            appender.setContext(CONTEXT);
            LogstashEncoder encoder = new LogstashEncoder();
            encoder.setContext(CONTEXT);
            // The encoder shares the logback context and is started before the appender receives
            // it.
            encoder.start();
            appender.setEncoder(encoder);
            appender.start();
            appender.doAppend(new LoggingEvent("test", CONTEXT.getLogger("shop"), Level.WARN, "shipped", null, null));

            // Sending may happen after doAppend returns, so accept waits up to 20 seconds for the
            // connection.
            logstash.setSoTimeout(20000);
            try (Socket socket = logstash.accept();
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                // The encoder writes one JSON object per line, so the first line holds the event.
                assertTrue(in.readLine().contains("\"message\":\"shipped\""));
            } finally {
                // Stopping in finally releases the appender's connection even when the assertion
                // fails.
                appender.stop();
            }
        }
    }
}
