/*
 * Empty class with no fields or methods of its own.
 */
package app.value;

public class Unused {}
