/*
 * Logstash TCP appender whose destination can be picked from JVM system properties, with a
 * configured default port.
 */
package com.norrora.commons.log.appender;

import net.logstash.logback.appender.LogstashTcpSocketAppender;

public class AppenderLogstashTcpSocket extends LogstashTcpSocketAppender {

	private boolean requestEnvironment;
	private String defaultPort;

	/**
	 * With the flag true, one destination is added: the development property if non-empty, else
	 * the production one, else 127.0.0.1. A property is used only once defaultPort is non-null, so
	 * setDefaultPort must be called first.
	 */
	public void setRequestEnvironment(final boolean requestEnvironment) {
		this.requestEnvironment = requestEnvironment;
		if (this.requestEnvironment) {
			final String development = System.getProperties().getProperty("discovery.server.Development");
			final String production = System.getProperties().getProperty("discovery.server.Production");
			if (development == null || development.equals("")) {
				if (production == null || production.equals("") || getDefaultPort() == null) {
					super.addDestination(replaceDefaultPort("127.0.0.1"));
				} else
					super.addDestination(replaceDefaultPort(production));
			} else if (getDefaultPort() == null)
				super.addDestination(replaceDefaultPort("127.0.0.1"));
			else
				super.addDestination(replaceDefaultPort(development));
		}
	}

	/**
	 * Keeps text up to the first colon and appends defaultPort: "logs:5000" with port "4560"
	 * becomes "logs:4560". Text without a colon, like the loopback address, comes back unchanged.
	 */
	private String replaceDefaultPort(String destination) {
		if (destination.contains(":")) {
			destination = destination.substring(0, destination.indexOf(":") + 1);
			destination += getDefaultPort();
		}
		return destination;
	}

	public boolean isRequestEnvironment() {
		return requestEnvironment;
	}

	public void setDefaultPort(String defaultPort) {
		this.defaultPort = defaultPort;
	}

	public String getDefaultPort() {
		return defaultPort;
	}
}
