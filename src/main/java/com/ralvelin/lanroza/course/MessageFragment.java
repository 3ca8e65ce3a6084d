package com.ralvelin.lanroza.course;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanroza.activity.NotificationActivity;
import com.lanroza.activity.PrivateChatActivity;
import com.lanroza.activity.WytBroadcastReceiver;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.ContactManager;
import com.zalnera.handmark.pulltorefresh.library.PullToRefreshBase;
import com.zalnera.handmark.pulltorefresh.library.PullToRefreshListView;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 消息：会话列表。The conversations of the Contact table, newest first, with their unread counts.
 * The row of the system account "1" opens the notifications, any other row the private chat.
 */
public class MessageFragment extends Fragment implements AdapterView.OnItemClickListener,
        WytBroadcastReceiver.SessionRestartListener {

    private PullToRefreshListView refreshListView;              // 顶端刷新
    private ListView listView;                                  // 会话列表
    private ContactAdapter contactAdapter;
    private List<Map<String, Object>> contacts = new ArrayList<>();
    private WytBroadcastReceiver receiver;
    private LocalBroadcastManager broadcastManager;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_message, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        refreshListView = (PullToRefreshListView) view.findViewById(R.id.msgRefreshListView);
        listView = refreshListView.getRefreshableView();
        contactAdapter = new ContactAdapter(getActivity());
        listView.setAdapter(contactAdapter);
        listView.setOnItemClickListener(this);
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadContacts(true);
                refreshListView.onRefreshComplete();
            }
        });

        // A new message (XmppConnection) or a changed unread count (ContactManager) redraws the list.
        receiver = new WytBroadcastReceiver(this);
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ralvelin.lanroza.RECIVER_MESSAGE");
        intentFilter.addAction("com.ralvelin.lanroza.CONTACT_UNREAD");
        broadcastManager.registerReceiver(receiver, intentFilter);

        loadContacts(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from a chat or the notifications: their messages are read now.
        if (!isHidden() && contactAdapter != null) {
            loadContacts(true);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && contactAdapter != null) {
            loadContacts(true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (receiver != null && broadcastManager != null) {
            broadcastManager.unregisterReceiver(receiver);
        }
    }

    /**
     * Reads the conversations again. With notify the tab badge of HomeActivity gets the number of
     * unread messages (CONTACT_UNREAD); the receiver reloads without it, as ContactManager has sent
     * that number already.
     */
    void loadContacts(boolean notify) {
        if (getActivity() == null) {
            return;
        }
        contacts = ContactManager.getInstance().getContacts(getActivity());
        contactAdapter.notifyDataSetChanged();

        if (notify) {
            Intent intent = new Intent("com.ralvelin.lanroza.CONTACT_UNREAD");
            intent.putExtra("unread_count", ContactManager.getInstance().getUnread_cnt(getActivity()));
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
    }

    @Override
    public void onSessionRestart(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.ralvelin.lanroza.RECIVER_MESSAGE".equals(action)
                || "com.ralvelin.lanroza.CONTACT_UNREAD".equals(action)) {
            loadContacts(false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Map<String, Object> contact = (Map<String, Object>) parent.getItemAtPosition(position);
        if (contact == null) {
            return;
        }
        String uid = String.valueOf(contact.get("user_id"));
        Intent intent;
        if (AppConfig2.SERVER_UID.equals(uid)) {
            // The system thread: NotificationActivity lists it and marks it read.
            intent = new Intent(getActivity(), NotificationActivity.class);
        } else {
            // from 2 opens the conversation without an opening message.
            intent = new Intent(getActivity(), PrivateChatActivity.class);
            intent.putExtra("from", 2);
            intent.putExtra("user_id", uid);
            intent.putExtra("nickname", contact.get("nickname") == null ? "" : contact.get("nickname").toString());
            intent.putExtra("avatar", contact.get("avatar") == null ? "" : contact.get("avatar").toString());
        }
        startActivity(intent);
    }

    class ContactAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        ContactAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return contacts.size();
        }

        @Override
        public Object getItem(int position) {
            return contacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.fragment_message_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Map<String, Object> contact = contacts.get(position);
            String uid = String.valueOf(contact.get("user_id"));
            String nickname = contact.get("nickname") == null ? "" : contact.get("nickname").toString();
            String avatar = contact.get("avatar") == null ? "" : contact.get("avatar").toString();

            if (AppConfig2.SERVER_UID.equals(uid)) {
                holder.nameView.setText(R.string.notifications);
                holder.avatarView.setImageResource(R.mipmap.logo_app);
            } else {
                // The nickname is known only once the chat has looked the user up.
                holder.nameView.setText(AppUtils.isBlank(nickname) ? uid : nickname);
                if (AppUtils.isBlank(avatar)) {
                    holder.avatarView.setImageResource(R.drawable.placeholder);
                } else {
                    ImageLoader.getInstance().displayImage(avatar, holder.avatarView);
                }
            }

            holder.textView.setText(contact.get("last_text") == null ? "" : contact.get("last_text").toString());

            // last_time is in ms; 0 means no message yet.
            double lastTime = contact.get("last_time") == null ? 0 : Double.parseDouble(contact.get("last_time").toString());
            holder.timeView.setText(lastTime > 0 ? AppUtils.formatEpochString(String.valueOf(lastTime)) : "");

            int unread = Integer.parseInt(String.valueOf(contact.get("unread_count")));
            if (unread > 0) {
                holder.unreadView.setVisibility(View.VISIBLE);
                holder.unreadView.setText(unread > 99 ? "99+" : String.valueOf(unread));
            } else {
                holder.unreadView.setVisibility(View.GONE);
            }
            return convertView;
        }

        class ViewHolder {
            ImageView avatarView;
            TextView nameView;
            TextView textView;
            TextView timeView;
            TextView unreadView;

            ViewHolder(View convertView) {
                avatarView = (ImageView) convertView.findViewById(R.id.contact_avatar);
                nameView = (TextView) convertView.findViewById(R.id.contact_name);
                textView = (TextView) convertView.findViewById(R.id.contact_last_text);
                timeView = (TextView) convertView.findViewById(R.id.contact_time);
                unreadView = (TextView) convertView.findViewById(R.id.private_msg_cnt);
            }
        }
    }
}
