/*
 * Declares the string name of the app's own message permission.
 */
package com.melrito.ludo;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.melrito.ludo.permission.C2D_MESSAGE";
    }
}
