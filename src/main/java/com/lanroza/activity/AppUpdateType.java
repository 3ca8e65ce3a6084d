package com.lanroza.activity;

import com.ralvelin.lanroza.model.AppUpdate;
import com.google.gson.reflect.TypeToken;

/**
 * Gson type token for AppUpdate; the constructor argument is unused.
 */
class AppUpdateType extends TypeToken<AppUpdate> {
    AppUpdateType(HomeActivity.UpdateHandler listener) {}
}
