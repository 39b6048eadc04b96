package net.daldelix.qlib.utils;

/**
 * Stand-in for qLib's Messages: the network's name and website, from the system properties
 * qlib.name and qlib.website.
 */
public class Messages {

    public static String getName() {
        return System.getProperty("qlib.name", "Network");
    }

    public static String getWebsite() {
        return System.getProperty("qlib.website", "https://network.example");
    }
}
