/*
 * Long-press handler for a row in the voice wall's translation list that offers a styled action
 * dialog and reports the pressed translation. All state comes from the shared VoiceWallState: its
 * translations supply the row's CardTrans, its activity builds strings, hosts the dialog and keeps
 * the last form and request, and its context sizes the text. Any dialog entry posts a feedback
 * form through OkHttp; only a reply that parses with code 0 produces a confirmation sneaker.
 */
package com.lanroza.activity;

import android.view.View;
import android.widget.AdapterView;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.CommonUtils;
import cn.zalnera.RequestFactory;
import com.ralvelin.lanroza.model.CardTrans;
import com.ralvelin.lanroza.model.JSONCommonResult;
import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.OKHttpClientFactory;
import com.lanroza.utils.RequestCallback;
import com.lanroza.utils.ResultListener;
import com.mylhyl.circledialog.CircleDialog;
import com.mylhyl.circledialog.callback.ConfigButton;
import com.mylhyl.circledialog.callback.ConfigItems;
import com.mylhyl.circledialog.callback.ConfigSubTitle;
import com.mylhyl.circledialog.callback.ConfigTitle;
import com.mylhyl.circledialog.params.ButtonParams;
import com.mylhyl.circledialog.params.ItemsParams;
import com.mylhyl.circledialog.params.SubTitleParams;
import com.mylhyl.circledialog.params.TitleParams;
import com.shadow.lib.R;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.FormBody;

class VoiceWallItemLongClickListener implements AdapterView.OnItemLongClickListener {
    final VoiceWallActivity.VoiceWallState wallState;

    VoiceWallItemLongClickListener(VoiceWallActivity.VoiceWallState wallState) {
        this.wallState = wallState;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The pressed row's id, not its position, indexes translations, so a negative id or a
        // missing list shows nothing.
        int index = (int) id;
        if (index > -1) {
            if (this.wallState.translations != null) {
                // Held final because the item callback runs after this method returns and still
                // needs this translation.
                final CardTrans translation = this.wallState.translations.get(index);
                String[] items = new String[]{
                        this.wallState.activity.getString(R.string.play),
                        this.wallState.activity.getString(R.string.forward),
                        this.wallState.activity.getString(R.string.report)
                };
                // Each config callback tunes the part set just before it, and the dialog appears
                // only at the final show.
                new CircleDialog.Builder()
                        .setTitle(this.wallState.activity.getString(R.string.action_report))
                        .configTitle(new ConfigTitle() {
                            @Override
                            public void onConfig(TitleParams params) {
                                params.textColor = wallState.activity.getResources().getColor(R.color.text_grey);
                                // Sizes are written in sp and converted with the state's context,
                                // 14 sp for the title.
                                params.textSize = AppUtils.spToPx(wallState.context, 14.0F);
                            }
                        })
                        .setSubTitle("")
                        .configSubTitle(new ConfigSubTitle() {
                            @Override
                            public void onConfig(SubTitleParams params) {
                                // An empty subtitle of height 1 filled with the line3 color draws
                                // a thin rule beneath the title.
                                params.height = 1;
                                params.backgroundColor = wallState.activity.getResources().getColor(R.color.line3);
                            }
                        })
                        .setItems(items, new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int i, long itemId) {
                                // itemId, not the offset i, drives the sub type; all three entries
                                // send one identical form apart from sub_type.
                                int index = (int) itemId;
                                FormBody.Builder builder = new FormBody.Builder();
                                builder.add("info", "翻译举报");
                                builder.add("type", "2");
                                // report sub types start at 3
                                builder.add("sub_type", "" + (3 + index));
                                builder.add("obj_type", "3");
                                builder.add("version", AppConfig2.appVersion);
                                builder.add("app_type", "2");
                                // obj_id names the reported translation by its tr_id; user_id and
                                // version are read from AppConfig2 at send time.
                                builder.add("obj_id", translation.tr_id);
                                builder.add("user_id", AppConfig2.userId);
                                // Form and request are kept on the activity's fields, so each
                                // report overwrites what the previous one left there.
                                wallState.activity.formBody = builder.build();
                                wallState.activity.request = RequestFactory.postRequest(new Request.Builder(), wallState.activity.formBody, "feedback");
                                Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(wallState.activity.request);
                                RequestCallback<String> requestCallback = new RequestCallback<>(new ResultListener() {
                                    @Override
                                    public void onReqSuccess(Object data) {
                                        String jsonString = (String)data;
                                        // A blank body, an unparsed result or a nonzero code ends
                                        // here without any message.
                                        if (!AppUtils.isBlank(jsonString)) {
                                            JSONResult result = JSONCommonResult.fromJsonString(jsonString);
                                            if (result != null && result.code == 0) {
                                                CommonUtils.showSneaker(wallState.activity, wallState.activity.getString(R.string.translation_reported), R.color.theme_color);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onReqFailed(Object data) {
                                        String message = (String)data;
                                    }
                                });
                                // enqueue runs the call asynchronously, so this click handler
                                // returns before any reply arrives.
                                call.enqueue(requestCallback);
                            }
                        })
                        .configItems(new ConfigItems() {
                            @Override
                            public void onConfig(ItemsParams params) {
                                params.textColor = wallState.activity.getResources().getColor(R.color.theme_color);
                                params.textSize = AppUtils.spToPx(wallState.context, 18.0F);
                            }
                        })
                        .setNegative(this.wallState.activity.getString(R.string.action_cancel), null)
                        .configNegative(new ConfigButton() {
                            @Override
                            public void onConfig(ButtonParams params) {
                                params.textColor = wallState.activity.getResources().getColor(R.color.theme_color);
                                params.textSize = AppUtils.spToPx(wallState.context, 18.0F);
                            }
                        })
                        .show(this.wallState.activity.getSupportFragmentManager());
            }
        }
        // Returning false reports the long press as unhandled, so the list may also treat the
        // release as an item click.
        return false;
    }
}
