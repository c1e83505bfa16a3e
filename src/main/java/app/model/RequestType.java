/*
 * Enumerates four request kinds; ModeHolder carries one of them as its mode.
 */
package app.model;

public enum RequestType {
    SERVER,
    SETTING,
    GET_MORE_TIME,
    CONNECT
}
