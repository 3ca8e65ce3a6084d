/*
 * Profile and token fields from a WeChat login reply; errcode is kept as a string.
 */
package com.ralvelin.lanroza.model;

public class WechatUser {
    public String errcode;
    public String access_token;
    public String unionid;
    public String headimgurl;
    public String nickname;
    public String openid;
    public String refresh_token;
    public String city;
}
