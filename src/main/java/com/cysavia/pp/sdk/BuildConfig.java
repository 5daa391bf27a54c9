package com.cysavia.pp.sdk;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.cysavia.pp.sdk";
  public static final String BUILD_TYPE = "release";
}
