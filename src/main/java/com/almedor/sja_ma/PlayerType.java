package com.almedor.sja_ma;

/**
 * How the audio is played; the app plays through its own streaming service.
 */
public enum PlayerType {
    STREAM
}
