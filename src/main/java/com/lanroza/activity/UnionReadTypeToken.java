/*
 * Supplies the Gson runtime type for a JSONResult wrapping a single UnionRead. The constructor
 * ignores its callback.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.UnionRead;
import com.google.gson.reflect.TypeToken;

class UnionReadTypeToken extends TypeToken<JSONResult<UnionRead>> {

    UnionReadTypeToken(UnionReadCallback callback) {
    }
}
