/*
 * Holds the names of two custom permissions as string constants for code that checks or requests
 * them.
 */
package ru.welsavia.channelone;

public final class Manifest {
  public final static class permission {
    public static final String BROADCAST_LOCALLY = "ru.inventos.apps.ort.evening_urgant.permission.BROADCAST_LOCALLY";
    public static final String C2D_MESSAGE = "ru.inventos.apps.ort.evening_urgant.permission.C2D_MESSAGE";
  }
}
