/*
 * Covers loading, expanding and saving with their outcomes; a renamed constant no longer matches
 * names already stored.
 */
package com.ixtato.innossbyopesept;

/**
 * The playlist managers' last status, kept in their preferences by name().
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
