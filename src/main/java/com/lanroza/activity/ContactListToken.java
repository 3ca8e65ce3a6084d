/*
 * Gson type token for JSONResult<List<Contact>>, passed to RequestFactory.parseJson by
 * PrivateChatContactCallback.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.Contact;
import com.ralvelin.lanroza.model.JSONResult;
import com.google.gson.reflect.TypeToken;

import java.util.List;

class ContactListToken extends TypeToken<JSONResult<List<Contact>>> {

    ContactListToken(PrivateChatContactCallback privateChatContactCallback) {
        super();
    }

}
