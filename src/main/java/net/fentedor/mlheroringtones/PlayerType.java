/*
 * Lists the ways the player can handle remote tracks; STREAM is the only one.
 */
package net.fentedor.mlheroringtones;

/**
 * How the player gets its remote tracks: streamed as they play.
 */
public enum PlayerType {
    STREAM
}
