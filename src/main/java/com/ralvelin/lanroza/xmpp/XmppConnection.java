/*
 * Manages one XMPP client session for the app: login() stores credentials and the application
 * context, then getConnection() runs openConnection() on a background thread, which builds a
 * TLS-required TCP connection, hooks the chat listeners, connects and logs in. Incoming chat
 * messages are stored through DatabaseHelper, announced by a local broadcast and passed to
 * ContactManager, while sendMessage() and the broadcast receiver send outgoing chats. The static
 * connection field is shared by every method and is the only signal of session state:
 * closeConnection() and failed opens reset it to null. When a ping fails or the connection closes
 * on error, one Timer retries connect and login every delay milliseconds until it succeeds or the
 * connection is cleared.
 */
package com.ralvelin.lanroza.xmpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.CommonUtils;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.ContactManager;
import com.ralvelin.lanroza.model.MsgExtension;
import com.lanroza.utils.DatabaseHelper;

import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Localpart;
import org.jxmpp.stringprep.XmppStringprepException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.chat2.IncomingChatMessageListener;
import org.jivesoftware.smack.chat2.OutgoingChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.w3c.dom.Element;

/**
 * xmpp连接管理类
 * 单例设计模式
 */
public class XmppConnection implements PingFailedListener {

    /**
     * Return codes of getNetworkState(); callers compare against NETWORK_NONE to decide whether a
     * reconnect attempt is worth making.
     */
    public static final int NETWORK_NONE = 0;
    public static final int NETWORK_WIFI = 1;
    public static final int NETWORK_MOBILE = 2;
    private int SERVER_PORT = 5222;
    private String SERVER_HOST = AppConfig2.xmppHost;// 服务器地址
    private String SERVER_NAME = AppConfig2.xmppDomain;
    /**
     * Intent action the receiver from setupSendMessageReceiver() filters on; its extras b_body and
     * b_to feed sendPingMessage().
     */
    private static final String SEND_MESSAGE = "com.xmpp.smack.sendmessage";//发送消息广播标记
    private BroadcastReceiver mReceiver;
    private Context mContext;
    private ChatManager mChatManager;

    /**
     * Static, so the session survives replacement of the singleton; null means no usable
     * connection, and ReConnectTimer stops when it finds null.
     */
    private static AbstractXMPPConnection connection;
    private String account;//用户名
    private String password;//登录密码
    private String resource;//终端设备标识

    /**
     * Lazily binds mChatManager to the current connection; openConnection() assigns it directly,
     * so this only matters after closeConnection() has cleared it.
     */
    private void getChatManager() {
        if (mChatManager == null) {
            mChatManager = ChatManager.getInstanceFor(connection);
        }
    }

    /**
     * Starts openConnection() on a new thread only when no connection exists and returns the field
     * without waiting for that thread, so the returned value may still be null.
     */
    private AbstractXMPPConnection getConnection() {
        if (connection == null) {
            // 开线程进行连接
            new Thread(new Runnable() {
                @Override
                public void run() {
                    openConnection();
                }
            }).start();
        }
        return connection;
    }

    /**
     * Lazily creates the shared instance; closeConnection() nulls it, so the next call after a
     * close returns a fresh object.
     */
    public static XmppConnection getInstance() {
        if (xmppConnection == null) {
            xmppConnection = new XmppConnection();
        }
        return xmppConnection;
    }

    private static XmppConnection xmppConnection;

    public static int getNetworkState(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Wifi or mobile data
        NetworkInfo info = connManager.getActiveNetworkInfo();
        // A missing active network, or one that is neither connected nor connecting, counts as no
        // network.
        if (info == null || !info.isConnectedOrConnecting()) {
            return NETWORK_NONE;
        }
        // Anything that is not Wi-Fi, for example mobile data or Ethernet, is reported as
        // NETWORK_MOBILE.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NETWORK_WIFI : NETWORK_MOBILE;

    }

    /**
     * 监听连接
     * 包括连接 断开 连接后登录 连接出错等等
     */
    private class XMConnectionListener implements ConnectionListener {
        @Override
        public void connected(XMPPConnection xmppConnection) {
            Log.d("chat", "connected: ");
        }

        @Override
        public void authenticated(XMPPConnection xmppConnection, boolean b) {
            Log.d("chat", "authenticated: " + connection + "/" + connection.getConnectionCounter() + "/" + b);
        }

        @Override
        public void reconnectionSuccessful() {
        }

        @Override
        public void reconnectingIn(int seconds) {
        }

        @Override
        public void reconnectionFailed(Exception e) {
        }

        @Override
        public void connectionClosed() {
            Log.d("chat", "connectionClosed: 关闭连接");
        }

        /**
         * Same recovery path as pingFailed(): drop the broken socket, then let ReConnectTimer
         * retry after delay milliseconds.
         */
        @Override
        public void connectionClosedOnError(Exception e) {
            Log.d("chat", "connectionClosedOnError: " + e.toString());
            if (connection != null && connection.isConnected()) {
                connection.disconnect();
            }

            // Cancelling the old Timer first keeps at most one retry chain alive per instance.
            if (reConnectTimer != null) {
                reConnectTimer.cancel();
            }
            reConnectTimer = new Timer();
            reConnectTimer.schedule(new ReConnectTimer(), delay);
        }
    }

    private XMConnectionListener connectionListener = new XMConnectionListener();

    private class MyOutgoingChatMessageListener implements OutgoingChatMessageListener {

        @Override
        public void newOutgoingMessage(EntityBareJid to, Message message, Chat chat) {
            // Rewrites the recipient to its bare JID, so any resource part added upstream is
            // dropped before the stanza leaves.
            message.setTo(message.getTo().asEntityBareJidIfPossible());
        }
    }

    private class MyIncomingChatMessageListener implements IncomingChatMessageListener {

        @Override
        public void newIncomingMessage(EntityBareJid from, Message message, Chat chat) {
            if (message != null) { //如果message为null 啥都不做
                // Helpers are created on first message because mContext is only available after
                // login(); createTables() runs once per helper here.
                if (msgSQLiteManager == null) {
                    msgSQLiteManager = new DatabaseHelper(mContext, AppConfig2.dbName,
                            null, 1, AppConfig2.getMessageTableName());
                    msgSQLiteManager.createTables();
                }
                if (contactSQLiteManager == null) {
                    contactSQLiteManager = new DatabaseHelper(mContext, AppConfig2.dbName,
                            null, 1, AppConfig2.getContactTableName());
                    contactSQLiteManager.createTables();
                }
                Log.d("chat", "newIncomingMessage: " + message.toString());

                // getLocalpartOrNull() is dereferenced directly, so a recipient address without a
                // local part ends this handler with an exception.
                String toUid = message.getTo().getLocalpartOrNull().toString();
                String fromUid = from.getLocalpart().toString();
                String thread = "";
                if (message.getThread() == null) {
                    thread = "";
                } else {
                    thread = message.getThread();
                }
                String body = message.getBody();
                // Receive time is the default; it is replaced only for delayed messages below.
                Long timeline = System.currentTimeMillis();

                // Only messages to SERVER_UID from another sender that carry an XEP-0203 delay
                // element take the server's original stamp, which is how messages held while
                // offline keep their send time.
                if (toUid.equals(AppConfig2.SERVER_UID) && !fromUid.equals(AppConfig2.SERVER_UID)
                        && message.hasExtension("delay", "urn:xmpp:delay")) {
                    DelayInformation di = (DelayInformation) message.getExtension("delay", "urn:xmpp:delay");
                    if (di.getStamp() != null) {
                        String stamp = di.getStamp().toString();
                        // The stamp is a Date turned into text by Date.toString(), whose pattern
                        // is "EEE MMM dd HH:mm:ss zzz yyyy" with English names, so this format and
                        // Locale.ENGLISH parse it back to the same epoch milliseconds.
                        SimpleDateFormat df = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);
                        try {
                            Date date = df.parse(stamp);
                            timeline = date.getTime();
                        } catch (ParseException e) {
                            e.printStackTrace();
                            // A stamp that cannot be parsed is stored as 0, not as receive time.
                            timeline = 0L;
                        }
                    }
                }

                String media = "";
                if (message.hasExtension("media", "http://www.chatapp.example")) {
                    StandardExtensionElement extension =
                            (StandardExtensionElement) message.getExtension("media", "http://www.chatapp.example");
                    // The extension is serialized to an XML string so it can be stored in the
                    // media column and parsed as a DOM below.
                    media = extension.toXML("http://www.chatapp.example").toString();
                    Log.d("chat", "newIncomingMessage: " + media);
                }
                Map<String, String> actionMap = new HashMap<String, String>();

                String mediaAction = "";
                int state = 0;
                if (!AppUtils.isBlank(media)) {
                    // The root element's type and action attributes drive state and body; an
                    // absent attribute gives an empty string from getAttribute().
                    Element element = CommonUtils.parseXmlDocument(media).getDocumentElement();
                    String mediaType = element.getAttribute("type");
                    mediaAction = element.getAttribute("action");
                    if (!AppUtils.isBlank(mediaType) && mediaType.equals("command")) {
                        //更改收到的上个指令状态为已处理
                        Map<String, Object> contentValues = new HashMap<String, Object>();
                        contentValues.put("state", 0);
                        // Per the comment above, rows for this sender and recipient pair are reset
                        // to state 0 before the new command is stored, so only the latest command
                        // stays pending.
                        msgSQLiteManager.updatePairRow(contentValues, "from_uid", "to_uid", fromUid, toUid);

                        // Commands with a non-blank action other than "open" are saved with state
                        // 1; plain messages and "open" commands keep 0.
                        if (!AppUtils.isBlank(mediaAction) && !mediaAction.equals("open")) {
                            state = 1;
                        }
                        // A "request" command has its body replaced by the localized request_auth
                        // text, which is what gets stored, broadcast and shown as the contact's
                        // last message.
                        if (!AppUtils.isBlank(mediaAction) && mediaAction.equals("request")) {
                            body = mContext.getString(R.string.request_auth);
                        }
                    }
                }

                Map<String, Object> values = new HashMap<String, Object>();
                values.put("from_uid", fromUid);
                values.put("to_uid", toUid);
                values.put("thread", thread);
                values.put("body", body);
                values.put("media", media);
                values.put("timeline", timeline);
                values.put("state", state);
                // Row keys match the message table columns; timeline holds epoch milliseconds, or
                // 0 after a parse failure.
                msgSQLiteManager.insertRow(values);

                Intent intent = new Intent();
                intent.setAction("com.ralvelin.lanroza.RECIVER_MESSAGE");
                intent.putExtra("timeline", timeline);
                intent.putExtra("thread", thread);
                intent.putExtra("user_id", fromUid);
                if (!AppUtils.isBlank(mediaAction)) {
                    intent.putExtra("action", mediaAction);
                }
                // Local broadcast stays inside the app; action is attached only for media
                // commands, so receivers can tell commands from plain chat.
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                // Updates the sender's contact entry with the stored body and time, tagged as a
                // received message.
                ContactManager.getInstance().editContact(mContext, fromUid,
                        body, timeline, "receive");
            }
        }
    }

    private MyOutgoingChatMessageListener mMyOutgoingChatMessageListener =
            new MyOutgoingChatMessageListener();

    private MyIncomingChatMessageListener mMyIncomingChatMessageListener = new MyIncomingChatMessageListener();

    /**
     * 打开连接
     */
    private void openConnection() {
        try {
            // Skips setup when an authenticated connection already exists, so repeated
            // getConnection() or reconnection() calls do not open a second session.
            if (connection == null || !connection.isAuthenticated()) {
                SmackConfiguration.DEBUG = false;
                XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder();
                // 设置xmpp服务端的ip地址：
                builder.setHostAddress(InetAddress.getByName(SERVER_HOST));
                // 设置登录到的xmpp服务器的主机名：
                builder.setXmppDomain(SERVER_NAME);
                builder.setPort(SERVER_PORT);
                // Resource identifies the device, for example
                // "android:(v<appVersion>,<model>,<release>,<millis>)"; the millisecond suffix
                // makes each login's full JID different.
                resource = "android:(v" + AppConfig2.appVersion + ","
                        + Build.MODEL + "," + Build.VERSION.RELEASE + "," + System.currentTimeMillis() + ")";
                builder.setResource(resource);
                // TLS is mandatory: the connection fails instead of falling back to plain text
                // when the server does not offer it.
                builder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
                //设置登陆后用户状态为可接受状态
                builder.setSendPresence(true);
                builder.setCompressionEnabled(true);
                // The server's user name is the bare account: Smack sends it unchanged as the SASL name.
                builder.setUsernameAndPassword(account, password);
                // With no certificate path configured the platform's default trust store decides
                // whether the server certificate is accepted.
                if (!AppUtils.isBlank(AppConfig2.xmppTrustCert)) {
                    builder.setCustomSSLContext(trustContext(AppConfig2.xmppTrustCert));
                }
                connection = new XMPPTCPConnection(builder.build());
                connection.addConnectionListener(connectionListener);
                // listening before login: messages kept for an offline user arrive right at login
                mChatManager = ChatManager.getInstanceFor(connection);
                mChatManager.addIncomingListener(mMyIncomingChatMessageListener);
                mChatManager.addOutgoingListener(mMyOutgoingChatMessageListener);
                // connect() and login() block, which is why this method only runs on the thread
                // started by getConnection().
                connection.connect();
                connection.login();
                if (connection.isAuthenticated()) {
                    // PingManager sends a ping every 10 seconds; a failure calls pingFailed() on
                    // this object.
                    PingManager.setDefaultPingInterval(10); // ping interval in seconds
                    PingManager pingManager = PingManager.getInstanceFor(connection);
                    pingManager.registerPingFailedListener(this);
                } else {
                    // An unauthenticated result tears down the session, which also discards this
                    // singleton.
                    closeConnection();
                }
            }
        } catch (XMPPException | SmackException | IOException | InterruptedException | GeneralSecurityException e) {
            e.printStackTrace();
            if (connection != null) {
                connection.disconnect();
            }
            // Clearing the field lets the next getConnection() start a full new attempt.
            connection = null;
        }
    }

    /** A TLS context that trusts the one certificate in the PEM file (the chat server's own). */
    private static SSLContext trustContext(String certFile) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty keystore, so only the certificate added next is
        // trusted.
        store.load(null, null);
        try (InputStream in = new FileInputStream(certFile)) {
            store.setCertificateEntry("chat", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers are passed, so the client presents no certificate of its own; null also
        // selects the default random source.
        context.init(null, trust.getTrustManagers(), null);
        return context;
    }

    private void sendPingMessage(String body, String toUid) {
        getChatManager();
        try {
            // Unlike sendMessage(), this addresses toUid@SERVER_NAME with a "/Smack" suffix and
            // sends an untyped message.
            Chat chat = mChatManager.chatWith(JidCreate.entityBareFrom(toUid + "@" + SERVER_NAME + "/Smack"));
            Message mMessage = new Message();
            mMessage.setBody(body);
            chat.send(mMessage);
        } catch (XmppStringprepException | SmackException.NotConnectedException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    // 注册发送消息广播
    private void setupSendMessageReceiver() {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.d("chat", "onReceive: " + action + "/" + intent.getStringExtra("b_body")
                        + "/" + intent.getStringExtra("b_to"));
                // The filter admits only SEND_MESSAGE, so this check only guards against a null
                // action.
                if (action.equals(SEND_MESSAGE)) {
                    sendPingMessage(intent.getStringExtra("b_body"), intent.getStringExtra("b_to"));
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(SEND_MESSAGE);
        // Registered on the application context; unreg() must be called to remove it.
        mContext.registerReceiver(mReceiver, filter);
    }

    @Override
    public void pingFailed() {
        // Disconnect first so ReConnectTimer's connect() starts from a closed socket.
        if (connection != null && connection.isConnected()) {
            connection.disconnect();
        }

        if (reConnectTimer != null) {
            reConnectTimer.cancel();
        }
        reConnectTimer = new Timer();
        reConnectTimer.schedule(new ReConnectTimer(), delay);
    }

    /**
     * Milliseconds between reconnect attempts: 10000 gives one attempt every 10 seconds.
     */
    private int delay = 10000; //reconnect timer delay.
    private Timer reConnectTimer;

    class ReConnectTimer extends TimerTask {

        @Override
        public void run() {
            // A null connection means closeConnection() ran or openConnection() failed, so
            // retrying stops.
            if (connection == null) {
                reConnectTimer.cancel();
                return;
            }
            // With no network the attempt is skipped and another task is queued on the same Timer.
            if (getNetworkState(mContext) == NETWORK_NONE) {
                //没网络啦，稍后重新连接
                reConnectTimer.schedule(new ReConnectTimer(), delay);
            } else {
                try {
                    connection.connect();
                    // login() is skipped when the resumed connection is already authenticated.
                    if (!connection.isAuthenticated()) {
                        connection.login();//Authenticate user
                    }
                    // Success ends the chain by cancelling the Timer, so no further tasks run.
                    reConnectTimer.cancel();
                } catch (Exception e) {
                    // 重连失败，稍后重新连接
                    e.printStackTrace();
                    // Any failure queues another attempt after delay, so retries continue until
                    // success or until connection becomes null.
                    reConnectTimer.schedule(new ReConnectTimer(), delay);
                }
            }
        }

    }

    public void reconnection() {
        // Nothing happens before login() has stored non-blank credentials.
        if (!AppUtils.isBlank(account) && !AppUtils.isBlank(password)) {
            // With a live socket only authentication is repeated, on a new thread because login
            // blocks.
            if (checkConnection()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            connection.login(account, password);
                        } catch (XMPPException | SmackException | IOException | InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } else {
                // Opens a new session only when connection is null; a non-null but disconnected
                // connection is left to ReConnectTimer.
                getConnection();
            }
        }
    }

    // 登陆
    public void login(final String account, final String password, Context context) {
        this.account = account;
        this.password = password;
        // The application context is kept so the singleton does not hold an Activity.
        mContext = context.getApplicationContext();
        getConnection();
    }

    /**
     * 关闭连接
     */
    public void closeConnection() {
        // The next login (maybe of another user) gets a new instance and connection at once.
        final AbstractXMPPConnection closing = connection;
        // Cancelling before clearing connection stops any pending ReConnectTimer from running on a
        // closing session.
        if (reConnectTimer != null) {
            reConnectTimer.cancel();
        }
        // Fields are cleared at once on the calling thread; the socket itself is closed on the
        // background thread through the captured reference.
        connection = null;
        xmppConnection = null;
        // 开线程进行断开连接
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 如果connection不为null则进行断开操作
                if (closing != null) {
                    // 如果当前连接没有断开，则进行断开操作
                    if (closing.isConnected()) {
                        closing.disconnect();
                    }
                    if (connectionListener != null) {
                        closing.removeConnectionListener(connectionListener);
                    }
                    // Credentials are wiped only when there was a connection to close.
                    account = "";
                    password = "";
                }
                // Listeners are removed so a later ChatManager for the same connection does not
                // deliver messages twice.
                if (mChatManager != null) {
                    mChatManager.removeOutgoingListener(mMyOutgoingChatMessageListener);
                    mChatManager.removeIncomingListener(mMyIncomingChatMessageListener);
                    mChatManager = null;
                }
            }
        }).start();

    }

    // 注册
    public String register(String account, String password) {
        // Returns "0" when no connection exists yet; because getConnection() does not wait, the
        // first call before login usually fails this way.
        if (getConnection() == null) {
            return "0";
        }
        try {
            // Creates the account through in-band registration on the current connection; "1"
            // means the server accepted it.
            AccountManager.getInstance(connection).createAccount(Localpart.from(account), password);
            return "1";
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (XMPPException e) {
            e.printStackTrace();
            return "0";
        } catch (SmackException e) {
            e.printStackTrace();
        }
        // Every exception path ends with "0", so callers only distinguish success from failure.
        return "0";
    }

    public void sendMessage(String toUid, String text, String thread, MsgExtension extension) {
        // Sending is silently dropped without a connection; the message is not queued.
        if (connection == null) {
            return;
        }
        getChatManager();
        try {
            // Recipients get a bare JID toUid@SERVER_NAME, so the server routes to whichever
            // resource it chooses.
            EntityBareJid jid = JidCreate.entityBareFrom(toUid + "@" + SERVER_NAME);
            Chat chat = mChatManager.chatWith(jid);
            // The message is typed chat and addressed explicitly; thread and the optional
            // extension travel with it.
            Message mMessage = new Message(jid,Message.Type.chat);
            mMessage.setBody(text);
            mMessage.setThread(thread);
            if (extension != null) {
                mMessage.addExtension(extension);
            }
            chat.send(mMessage);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置上下线状态
     *
     * @param statusMode Presence 状态
     */
    public void setPresence(Presence.Type statusMode) {
        // Presence is sent only over a connected socket; otherwise the call does nothing.
        if (connection != null && connection.isConnected()) {
            Presence presence = new Presence(statusMode);
            try {
                connection.sendStanza(presence);
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True only for a non-null, connected socket; authentication is not checked, see
     * isAuthenticated().
     */
    public boolean checkConnection() {
        if (connection == null || !connection.isConnected()) //连接断开
            return false;
        return true;
    }

    /**
     * 判断此人是否在线
     *
     * @return boolean
     */
    public boolean isAvailable() {
        if (connection != null) {
            //获取联系人列表的实例
            Roster roster = Roster.getInstanceFor(connection);
            //得到这个联系人的状态,例如available,unavailable，away acceple unacceple 在线状态的信息
            EntityBareJid toJID;
            try {
                // Checks the roster presence of this user's own bare JID, not of a contact.
                toJID = JidCreate.entityBareFrom(account + "@" + SERVER_NAME);
                Presence presence = roster.getPresence(toJID);
                // Any type other than available, including a roster with no presence for the JID,
                // returns false.
                if (presence.getType() == Presence.Type.available) {
                    return true;
                }
            } catch (XmppStringprepException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean isAuthenticated() {
        // Requires all three conditions, so a connected but not yet logged-in session reports
        // false.
        return (connection != null && connection.isConnected() && connection.isAuthenticated());
    }

    /**
     * Created lazily by the incoming message listener and kept for the life of this instance.
     */
    private DatabaseHelper msgSQLiteManager;
    private DatabaseHelper contactSQLiteManager;

    /**
     * Removes the receiver registered by setupSendMessageReceiver(); calling it again is harmless
     * because mReceiver is cleared.
     */
    public void unreg() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }
}
