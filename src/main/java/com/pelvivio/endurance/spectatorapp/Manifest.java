package com.pelvivio.endurance.spectatorapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  /**
   * The permission name carries the application id prefix, not this Java package name.
   */
  public static final class permission {
    public static final String C2D_MESSAGE = "com.pelvivio.endurance.samplerunner.permission.C2D_MESSAGE";
  }
}
