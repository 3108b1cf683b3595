/*
 * Declares an empty abstract class with no fields, methods or constructors.
 */
package be.pelmenex.pwa;

public abstract class PwaBase {}
