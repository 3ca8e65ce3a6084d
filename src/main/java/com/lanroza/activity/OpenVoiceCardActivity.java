/*
 * Shows a one-time guide screen for the voice card feature that closes on the close button, on the
 * action text, or when a local "ADDTO_ALBUM" broadcast arrives. onCreate registers a
 * WytBroadcastReceiver, built with this activity as its SessionRestartListener, on the app-local
 * broadcast manager, and onDestroy unregisters it. Tapping the action text marks the guide as seen
 * in per-user preferences, broadcasts "CLICK_CARD_GUIDE", opens VoiceCardActivity and then closes.
 */
package com.lanroza.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralvelin.lanroza.R;

import cn.zalnera.AppConfig2;

public class OpenVoiceCardActivity extends AppCompatActivity implements View.OnClickListener, WytBroadcastReceiver.SessionRestartListener {
    private ImageButton backButton;
    private Button skipButton;
    private View guideView;
    private TextView headerText;
    private TextView subHeaderText;
    private TextView actionText;
    /**
     * Kept as fields so onDestroy can unregister the same receiver from the same manager.
     */
    private WytBroadcastReceiver receiver;
    private LocalBroadcastManager broadcastManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_voice_card);

        receiver = new WytBroadcastReceiver(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ralvelin.lanroza.ADDTO_ALBUM");
        // Only the "ADDTO_ALBUM" action passes the filter, so onSessionRestart sees no other
        // action from this registration.
        broadcastManager.registerReceiver(receiver,filter);

        backButton = (ImageButton)findViewById(R.id.back_btn);
        backButton.setImageResource(R.drawable.ic_close_white_24dp);
        backButton.setOnClickListener(this);
        skipButton = (Button)findViewById(R.id.skip_btn);
        // The skip button and guide arrow from the shared layout are hidden on this screen.
        skipButton.setVisibility(View.GONE);
        guideView = findViewById(R.id.guide_arrow);
        guideView.setVisibility(View.GONE);

        headerText = (TextView)findViewById(R.id.header_text);
        headerText.getPaint().setFakeBoldText(true);
        subHeaderText = (TextView)findViewById(R.id.subheader_text);
        subHeaderText.getPaint().setFakeBoldText(true);
        actionText = (TextView)findViewById(R.id.action_text);
        actionText.getPaint().setFakeBoldText(true);
        actionText.setOnClickListener(this);
    }

    @Override
    public void onSessionRestart(Context context, Intent intent) {
        String action = intent.getAction();
        // An intent without an action is ignored; without this check the switch on a null string
        // would throw.
        if (action == null) {
            return;
        }
        switch (action) {
            case "com.ralvelin.lanroza.ADDTO_ALBUM":
                finish();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_text:
                SharedPreferences firstPref =
                        getSharedPreferences(AppConfig2.userId+"_"+"user_info", Context.MODE_PRIVATE);
                SharedPreferences.Editor firstPrefEditor = firstPref.edit();
                // apply() writes in the background, so the flag may land on disk after the next
                // screen starts.
                firstPrefEditor.putInt("post_first", 1);
                firstPrefEditor.apply();
                String action="com.ralvelin.lanroza.CLICK_CARD_GUIDE";
                Intent dataIntent = new Intent();
                dataIntent.setAction(action);
                // Sent through LocalBroadcastManager, so only receivers inside this app get it.
                LocalBroadcastManager.getInstance(this).sendBroadcast(dataIntent);
                Intent requestIntent = new Intent(this, VoiceCardActivity.class);
                startActivity(requestIntent);
                // falls through: the guide closes after opening the voice card screen
            case R.id.back_btn:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both are set in onCreate, so the checks only matter if onCreate stopped before
        // registering.
        if (receiver != null && broadcastManager != null) {
            broadcastManager.unregisterReceiver(receiver);
        }
    }
}
