/*
 * Enumerates five ad categories: INTER, BANNER, NATIVE, REWARD and APP.
 */
package app.model;

public enum AdType {
    INTER,
    BANNER,
    NATIVE,
    REWARD,
    APP
}
