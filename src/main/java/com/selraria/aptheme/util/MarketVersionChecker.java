package com.selraria.aptheme.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MarketVersionChecker {
    /** Setting: the store's details page, to which the package id is appended. */
    public static final String STORE_URL_PROPERTY = "aptheme.store.url";
    private static final String STORE_URL = "https://play.google.com/store/apps/details?id=";

    /**
     * Skips from "softwareVersion" over any text except digits and "<", then takes the dotted
     * number. For example, softwareVersion"> 1.3 </div> gives "1.3".
     */
    private static final Pattern SOFTWARE_VERSION = Pattern.compile("softwareVersion[^0-9<]*([0-9]+(?:\\.[0-9]+)*)");

    /**
     * The version the store's page lists for the package (its softwareVersion), digits and dots
     * only; null when the page can't be read or lists none.
     */
    public static String getMarketVersion(String packageName) {
        try {
            // When the system property is set, it replaces the store address. The package id is
            // appended in both cases.
            URL url = new URL(System.getProperty(STORE_URL_PROPERTY, STORE_URL) + packageName);
            InputStream in = url.openStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1)
                    page.write(buffer, 0, n);
            } finally {
                in.close();
            }

            // The page is decoded as UTF-8, and only the first match counts.
            Matcher matcher = SOFTWARE_VERSION.matcher(page.toString("UTF-8"));
            return matcher.find() ? matcher.group(1) : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
