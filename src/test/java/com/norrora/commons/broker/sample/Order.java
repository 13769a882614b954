/*
 * Test fixture marked as a root entity, carrying a code and an amount.
 */
package com.norrora.commons.broker.sample;

import com.norrora.commons.broker.annotations.RootEntity;

@RootEntity
public class Order {
    String code;
    int amount;
}
