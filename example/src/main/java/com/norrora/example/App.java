/*
 * Starts the example service by calling JettyServer.start; any exception it throws ends main.
 */
package com.norrora.example;

import com.norrora.commons.server.JettyServer;

public class App {

    public static void main(String[] args) throws Exception {
        JettyServer.start();
    }
}
