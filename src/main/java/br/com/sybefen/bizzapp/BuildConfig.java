package br.com.sybefen.bizzapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "br.com.sybefen.bizzapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prd";
  public static final int VERSION_CODE = 2002004;
  public static final String VERSION_NAME = "2.2.4";
  public static final String URL_ENDPOINTS = System.getProperty("bizzapp.endpoint", "https://backend.example/");
}
