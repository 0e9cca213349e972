/*
 * Has a single value, so STREAM is the only way tracks play.
 */
package com.ixtato.innossbyopesept;

/**
 * How the app plays the tracks: it streams them.
 */
public enum PlayerType {
    STREAM
}
