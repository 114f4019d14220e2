package com.gallevel;

import org.json.JSONObject;

/**
 * What the server answered at sign-in, kept for the activities: the app's settings, the services
 * (service name, then country code, then a list of servers) and the signed-in user.
 */
public class StaticContext {
    public static JSONObject Settings;
    public static JSONObject Services;
    public static JSONObject User;
}
