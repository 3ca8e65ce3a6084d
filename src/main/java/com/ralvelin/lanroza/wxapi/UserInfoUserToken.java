/*
 * Gson type token that reads the userinfo reply as a WechatUser.
 */
package com.ralvelin.lanroza.wxapi;

import com.ralvelin.lanroza.model.WechatUser;
import com.google.gson.reflect.TypeToken;

class UserInfoUserToken extends TypeToken<WechatUser> {
}
