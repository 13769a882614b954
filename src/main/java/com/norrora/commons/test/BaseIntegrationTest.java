/*
 * Common contract for integration test bases: a single setUp step that may throw.
 */
package com.norrora.commons.test;

public interface BaseIntegrationTest<T> {
    void setUp() throws Exception;
}
