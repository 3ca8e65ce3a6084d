package com.ralvelin.lanroza.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The app settings the server hands out at start (MainActivity loads them). post_first 1 asks a
 * user without cards to post a first one; languages are the course languages.
 */
public class AppConfig {
    public int post_first;
    public List<Languages> languages = new ArrayList<>();

    private static AppConfig appConfig;

    /** Never null: an empty config stands until the load has answered. */
    public static AppConfig getAppConfig() {
        if (appConfig == null) {
            appConfig = new AppConfig();
        }
        return appConfig;
    }

    public static void setAppConfig(AppConfig config) {
        appConfig = config;
    }

    public int getPost_first() {
        return post_first;
    }

    public List<Languages> getLanguages() {
        return languages;
    }
}
