package com.wellano.android.solomo.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.wellano.android.solomo.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 77;
  public static final String VERSION_NAME = "2.3.1";
  // Fields from product flavor: production
  public static final boolean FLAG_MISTRANSLATE = false;
}
