/*
 * Test fixture: a plain class with one package-private name field and no annotation.
 */
package com.norrora.commons.broker.sample;

public class Customer {
    String name;
}
