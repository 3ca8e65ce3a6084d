/*
 * Gson TypeToken subclass that keeps the AppUpdate type available at runtime for parsing.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.AppUpdate;
import com.google.gson.reflect.TypeToken;
import com.lanroza.utils.ResultListener;

class AppUpdateType extends TypeToken<AppUpdate> {
    AppUpdateType(ResultListener listener) {}
}
