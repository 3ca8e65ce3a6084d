/*
 * Captures the generic type List of string-to-string maps for Gson; the constructor argument is
 * ignored.
 */
package com.lanroza.activity;

import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

class BackupRecordListTypeToken extends TypeToken<List<Map<String, String>>> {
        BackupRecordListTypeToken(BackupRecordActivity.RecordLoader recordLoader) {
        }
}
