/*
 * Minimal contract for something a player can load: a URL and a duration.
 */
package com.allera.vsportoframework.models;

public interface Playable {

    String getUniqueUrl();

    double getDuration();
}
