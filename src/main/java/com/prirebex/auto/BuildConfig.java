package com.prirebex.auto;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.qyt.autody";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 20230329;
  public static final String VERSION_NAME = "1.0.20230329";
  public static final String BASE_URL = "http://beta-api.webapp.example";
  public static final String PRODUCT_NAME = "qytyl";
  public static final String UI_BASE_URL = "http://webapp-assets.example/app/debug/resource/webapp.zip";
  public static final String AGENT_USER_ID = "0";
}
