/*
 * Shared names for the web bundle (zip file, unpacked folder, cache folder) and a loopback HTTP
 * address with its port.
 */
package com.prirebex.auto;

public class Constants {
    public static String WEB_ZIP_NAME = "/webapp.zip";
    public static String WEB_NAME = "/webapp";
    public static String WEB_FILE_NAME = "webapp.zip";
    public static String FILE_CACHE_APP = "app_cache";
    /**
     * The port in this URL repeats FILE_HTTP_PORT, so the two must be changed together.
     */
    public static String FILE_HTTP = "http://127.0.0.1:6666/";
    public static int FILE_HTTP_PORT = 6666;
}
