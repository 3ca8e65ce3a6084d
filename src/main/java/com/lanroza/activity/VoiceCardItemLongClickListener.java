/*
 * Long-press handler for a translation row on the voice card screen that shows a styled action
 * dialog and reports that translation. The row id picks a CardTrans from the activity's
 * translations; choosing any dialog entry builds a feedback form for it, stores form and request
 * on the activity and sends them asynchronously through OkHttp. Only a reply that parses with code
 * 0 shows a confirmation sneaker; other replies and failures show nothing.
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

class VoiceCardItemLongClickListener implements AdapterView.OnItemLongClickListener {
    final VoiceCardDetailActivity cardActivity;

    VoiceCardItemLongClickListener(VoiceCardDetailActivity activity) {
        this.cardActivity = activity;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The row id, not the position, indexes translations; a negative id or a null list opens
        // no dialog.
        int index = (int) id;
        if (index > -1) {
            if (this.cardActivity.translations != null) {
                // Kept final because the dialog's item callback runs later and still needs this
                // translation.
                final CardTrans translation = this.cardActivity.translations.get(index);
                String[] items = new String[]{
                        this.cardActivity.getString(R.string.play),
                        this.cardActivity.getString(R.string.forward),
                        this.cardActivity.getString(R.string.report)
                };
                // Each config callback restyles the part set just before it, and nothing appears
                // until show at the end.
                new CircleDialog.Builder()
                        .setTitle(this.cardActivity.getString(R.string.action_report))
                        .configTitle(new ConfigTitle() {
                            @Override
                            public void onConfig(TitleParams params) {
                                params.textColor = cardActivity.getResources().getColor(R.color.text_grey);
                                // Sizes are written in sp and converted with the activity, 14 sp
                                // for the title.
                                params.textSize = AppUtils.spToPx(cardActivity, 14.0F);
                            }
                        })
                        .setSubTitle("")
                        .configSubTitle(new ConfigSubTitle() {
                            @Override
                            public void onConfig(SubTitleParams params) {
                                // An empty subtitle of height 1 filled with the line3 color serves
                                // as a thin divider under the title.
                                params.height = 1;
                                params.backgroundColor = cardActivity.getResources().getColor(R.color.line3);
                            }
                        })
                        .setItems(items, new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int i, long itemId) {
                                // The item id, not the offset i, picks the sub type; every entry
                                // sends the same form apart from sub_type.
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
                                // version come from AppConfig2's static values at send time.
                                builder.add("obj_id", translation.tr_id);
                                builder.add("user_id", AppConfig2.userId);
                                // Form and request are stored in the activity's fields, so each
                                // new report replaces what the previous one left there.
                                cardActivity.formBody = builder.build();
                                cardActivity.request = RequestFactory.buildRequest(new Request.Builder(), cardActivity.formBody, "feedback");
                                Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(cardActivity.request);
                                RequestCallback<String> requestCallback = new RequestCallback<>(new ResultListener() {
                                    @Override
                                    public void onReqSuccess(Object data) {
                                        String jsonString = (String)data;
                                        // A blank body, an unparsed result or a nonzero code ends
                                        // here without any message.
                                        if (!AppUtils.isBlank(jsonString)) {
                                            JSONResult result = JSONCommonResult.fromJsonString(jsonString);
                                            if (result != null && result.code == 0) {
                                                CommonUtils.showSneaker(cardActivity, cardActivity.getString(R.string.translation_reported), R.color.theme_color);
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
                                params.textColor = cardActivity.getResources().getColor(R.color.theme_color);
                                params.textSize = AppUtils.spToPx(cardActivity, 18.0F);
                            }
                        })
                        .setNegative(this.cardActivity.getString(R.string.action_cancel), null)
                        .configNegative(new ConfigButton() {
                            @Override
                            public void onConfig(ButtonParams params) {
                                params.textColor = cardActivity.getResources().getColor(R.color.theme_color);
                                params.textSize = AppUtils.spToPx(cardActivity, 18.0F);
                            }
                        })
                        .show(this.cardActivity.getSupportFragmentManager());
            }
        }
        // Returning false reports the long press as unhandled, so the list may still treat the
        // release as an item click.
        return false;
    }
}
