/*
 * Keeps one process-wide instance, created when the nested holder class is first used;
 * setPlayService stores the given service on it, replacing any earlier one.
 */
package com.lanroza.utils;

public class PlayServiceManager {

    private PlayService playService;

    private PlayServiceManager() {
    }

    private static class SingletonHolder {

        private static PlayServiceManager INSTANCE = new PlayServiceManager();
    }

    public static void setPlayService(PlayService playService) {
        PlayServiceManager.SingletonHolder.INSTANCE.playService = playService;
    }
}
