/*
 * Gson TypeToken subclass that keeps JSONResult<Map<String, String>> at runtime so a response
 * parses with its generic types intact.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

class BackupRecordResultType extends TypeToken<JSONResult<Map<String, String>>> {
    BackupRecordResultType(BackupRecordActivity.BackupHandler listener) {}
}
