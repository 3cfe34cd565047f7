/*
 * Lists the player modes. STREAM is the only one, so its ordinal is always 0.
 */
package com.mivorio.dev847049.app961748;

/**
 * How the player plays; sent to AudioService as its ordinal (PLAYER_TYPE).
 */
public enum PlayerType {
    STREAM
}
