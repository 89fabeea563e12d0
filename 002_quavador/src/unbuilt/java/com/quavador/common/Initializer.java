/*
 * Loading the class runs its static block once, and init builds an InitRecord and keeps no result.
 */
package com.quavador.common;

import java.util.ArrayList;

public class Initializer {
    static {
        Initializer.class.getName();
        new ArrayList<>();
    }

    public static void init() {
        System.currentTimeMillis();
        new InitRecord();
    }
}
