/*
 * Fills in the chat peer's avatar and nickname from a contact lookup reply, and shows the nickname
 * in bold as PrivateChatActivity's title.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.model.Contact;
import com.ralvelin.lanroza.model.JSONResult;

import java.util.List;

import cn.zalnera.AppUtils;

import com.lanroza.utils.ResultListener;

import cn.zalnera.RequestFactory;

class PrivateChatContactCallback implements ResultListener {

    final PrivateChatActivity activity;

    PrivateChatContactCallback(PrivateChatActivity privateChatActivity) {
        activity = privateChatActivity;
    }

    @Override
    public void onReqSuccess(Object data) {
        String json = (String) data;
        if (!AppUtils.isBlank(json)) {
            // parseJson returns an Object typed by the token, so this unchecked cast depends on
            // ContactListToken describing the same type.
            JSONResult<List<Contact>> jr = (JSONResult<List<Contact>>) RequestFactory.parseJson(json, new ContactListToken(this).getType());
            if (jr != null && jr.code == 0) {
                if (jr.data != null && !jr.data.isEmpty()) {
                    // Only the first contact is read; any further entries are ignored.
                    Contact contact = jr.data.get(0);
                    activity.peerAvatar = contact.avatar;
                    activity.peerNickname = contact.nickname;
                    // The avatar and nickname are stored even when blank, but the title changes
                    // only for a non-blank nickname, so otherwise the previous title stays.
                    if (!AppUtils.isBlank(activity.peerNickname)) {
                        activity.titleView.setText(activity.peerNickname);
                        activity.titleView.getPaint().setFakeBoldText(true);
                    }
                }
            }
        }
    }

    @Override
    public void onReqFailed(Object data) {
        String json = (String) data;
    }

}
