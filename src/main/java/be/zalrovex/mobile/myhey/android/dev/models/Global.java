package be.zalrovex.mobile.myhey.android.dev.models;

/** The settings that the web part hands over through the setValues plugin, for this process. */
public class Global {
    public static String token;
    public static String refreshToken;
    public static String apiKey;
    public static String lang;
    public static String envCms;
    public static String envApigee;
}
