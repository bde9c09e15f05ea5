package com.valterel.kahunasDraft;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valterel.kahunas.SAMPLECOACH";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "SAMPLECOACH";
  public static final int VERSION_CODE = 263;
  public static final String VERSION_NAME = "1.16.3";
}
