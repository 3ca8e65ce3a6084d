/*
 * Handles a long press on a translation row. It opens a CircleDialog with play, forward and report
 * items plus a cancel button. Tapping any item posts the same feedback form through OkHttp,
 * changing only sub_type by the item's id. When the server answers with code 0, a "reported"
 * message is shown.
 */
package com.ralvelin.lanroza.card;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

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

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.CommonUtils;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import cn.zalnera.RequestFactory;

// Listener, 长按翻译项，弹出对话框，选中一项后提交翻译举报
class TransLongClickListener implements AdapterView.OnItemLongClickListener {
    final CardAdapter owner;

    TransLongClickListener(CardAdapter outer) {
        owner = outer;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The row id, not the position, indexes translations, and an id of -1 fails the check
        // below so no dialog opens.
        final int index = (int)id;
        if (index > -1 && owner.translations != null) {
            // final so the item-click listener inside the dialog can still read the pressed
            // translation later.
            final CardTrans trans = owner.translations.get(index);
            final String[] items = {
                owner.context.getString(R.string.play),
                owner.context.getString(R.string.forward),
                owner.context.getString(R.string.report),
            };

            new CircleDialog.Builder()
                .setTitle(owner.context.getString(R.string.activity_name))
                .configTitle(new ConfigTitle() {
                    @Override
                    public void onConfig(TitleParams params) {
                        params.textColor = owner.context.getResources().getColor(R.color.gray);
                        // Sizes are given in sp and turned into pixels for the dialog parameters.
                        params.textSize = AppUtils.spToPx(owner.context, 14f);
                    }
                })
                .setSubTitle("")
                .configSubTitle(new ConfigSubTitle() {
                    @Override
                    public void onConfig(SubTitleParams params) {
                        // An empty subtitle with height 1 and line3 colour draws a thin divider
                        // under the title.
                        params.height = 1;
                        params.backgroundColor = owner.context.getResources().getColor(R.color.line3);
                    }
                })
                .setItems(items, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // 举报子类型由选中项的id决定
                        owner.formBody = new FormBody.Builder()
                                .add("info", "翻译举报")
                                .add("type", "2")
                                .add("sub_type", "" + ((int) id + 3))
                                .add("obj_type", "3")
                                .add("version", AppConfig2.appVersion)
                                .add("app_type", "2")
                                .add("obj_id", trans.tr_id)
                                .add("user_id", AppConfig2.userId)
                            .build();
                        // The form and request are stored on the owner, and the request goes to
                        // the "feedback" endpoint.
                        owner.request = RequestFactory.newRequest(new Request.Builder(), owner.formBody, "feedback");
                        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(owner.request);
                        final ResultListener feedbackListener = new ResultListener() {
                            @Override
                            public void onReqSuccess(Object result) {
                                String value = (String)result;
                                if (!AppUtils.isBlank(value)) {
                                    // A blank body is ignored before parsing, and anything but
                                    // code 0 gives no message.
                                    JSONResult ret = JSONCommonResult.fromJsonString(value);
                                    if (ret != null && ret.code == 0) {
                                        // The cast requires owner.context to be an Activity.
                                        CommonUtils.showSneaker((Activity)owner.context,
                                                                owner.context.getString(R.string.translation_reported), R.color.mainColor);
                                    }
                                }
                            }

                            @Override
                            public void onReqFailed(Object content) {

                            }
                        };
                        RequestCallback callback = new RequestCallback(feedbackListener);
                        // enqueue sends the request asynchronously, so the dialog does not wait
                        // for the reply.
                        call.enqueue(callback);
                    }
                })
                .configItems(new ConfigItems() {
                    @Override
                    public void onConfig(ItemsParams params) {
                        params.textColor = owner.context.getResources().getColor(R.color.mainColor);
                        params.textSize = AppUtils.spToPx(owner.context, 18f);
                    }
                })
                .setNegative(owner.context.getString(R.string.cancel), null)
                .configNegative(new ConfigButton() {
                    @Override
                    public void onConfig(ButtonParams params) {
                        params.textColor = owner.context.getResources().getColor(R.color.mainColor);
                        params.textSize = AppUtils.spToPx(owner.context, 18f);
                    }
                })
                .show(owner.fragmentManager);
        }
        // false marks the long press as not consumed, so the list can still handle the touch.
        return false;
    }
}
