/*
 * The four log actions: Added, Cleared, Deleted and NoteChanged.
 */
package dk.velvatec.bct.shared.enums;

public enum LogAction {
    Added,
    Cleared,
    Deleted,
    NoteChanged
}
