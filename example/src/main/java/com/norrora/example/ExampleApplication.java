/*
 * Jersey resource configuration for the example service, built entirely by
 * DefaultConfig.jerseyConfig with this example package's name passed in.
 */
package com.norrora.example;

import com.norrora.commons.server.DefaultConfig;

import org.glassfish.jersey.server.ResourceConfig;

public class ExampleApplication extends ResourceConfig {

    public ExampleApplication() {
        DefaultConfig.jerseyConfig(this, "com.norrora.example");
    }
}
