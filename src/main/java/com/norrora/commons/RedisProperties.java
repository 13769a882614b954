/*
 * Carries Redis connection and session settings from configuration, each with a default, so every
 * getter returns a value even when nothing is configured. The text values are converted to the
 * field types on injection, for example redis.port "6379" to the Integer 6379, while the timeout
 * stays a String.
 */
package com.norrora.commons;

import javax.inject.Inject;

import org.apache.deltaspike.core.api.config.ConfigProperty;

public class RedisProperties {

    @Inject
    @ConfigProperty(name = "redis.host", defaultValue = "127.0.0.1")
    private String host;

    @Inject
    @ConfigProperty(name = "redis.port", defaultValue = "6379")
    private Integer port;

    @Inject
    @ConfigProperty(name = "redis.expire", defaultValue = "0")
    private Integer expire;

    @Inject
    @ConfigProperty(name = "redis.timeout", defaultValue = "0")
    private String timeout;

    @Inject
    @ConfigProperty(name = "redis.session.enabled", defaultValue = "true")
    private Boolean sessionEnabled;

    public String getHost() {
        return host;
    }

    public Integer getPort() {
        return port;
    }

    public Integer getExpire() {
        return expire;
    }

    public String getTimeout() {
        return timeout;
    }

    public Boolean isSessionEnabled() {
        return sessionEnabled;
    }
}
