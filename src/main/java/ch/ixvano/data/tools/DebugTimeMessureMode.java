/*
 * Lists three constant modes, TOAST, NOTIFICATION and NONE, with no behavior of their own.
 */
package ch.ixvano.data.tools;

public enum DebugTimeMessureMode {
    TOAST, NOTIFICATION, NONE
}
