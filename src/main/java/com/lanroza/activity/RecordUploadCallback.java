/*
 * Handles the reply that says whether the user may back up recordings. If can_upload is not "1",
 * it disables the upload button and opens PayActivity for a VIP backup payment. Otherwise it
 * enables the button and uploads one sentence's recorded mp3 as a multipart record_upload request,
 * passing the reply to BackupRecordCallback. The sentence and its row position come from the
 * constructor, and every request object is stored in a field of listener.activity.
 */
package com.lanroza.activity;

import android.content.Intent;
import android.support.v4.content.ContextCompat;

import com.ralvelin.lanroza.R;
import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.OKHttpClientFactory;
import com.ralvelin.lanroza.model.Sentence;
import com.lanroza.utils.RequestCallback;
import com.lanroza.utils.ResultListener;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.lang.reflect.Type;
import java.util.Map;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.TextHelper;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Request;

class RecordUploadCallback implements ResultListener {

    final BackupRecordActivity.UploadListener listener;

    /**
     * Row index passed to itemAdapter.setProgress for this sentence's upload.
     */
    final int position;

    final Sentence sentence;

    RecordUploadCallback(BackupRecordActivity.UploadListener listener, Sentence sentence, int position) {
        this.listener = listener;
        this.sentence = sentence;
        this.position = position;
    }

    @Override
    public void onReqSuccess(Object result) {
        String content = (String) result;
        // A blank reply leaves the button and the row as they are.
        if (AppUtils.isBlank(content)) {
            return;
        }
        try {
            Type type = new RecordUploadMapTypeToken(this).getType();
            Gson gson = new Gson();
            JSONResult<Map<String, Object>> jsonResult = gson.fromJson(content, type);
            // A null parse or a non-zero code ends handling with no visible change.
            if (jsonResult == null || jsonResult.code != 0) {
                return;
            }
            if (jsonResult.data == null) {
                return;
            }
            // The value must be a JSON string, and only exactly "1" allows the upload.
            String can_upload = (String) jsonResult.data.get("can_upload");
            if (!can_upload.equals("1")) {
                // Clears the button's click listener and sends the user to the VIP payment screen
                // for the backup action.
                listener.activity.uploadButton.setTextColor(ContextCompat.getColor(listener.context, R.color.colorWhite));
                listener.activity.uploadButton.setOnClickListener(null);
                listener.activity.payIntent = new Intent(listener.activity, PayActivity.class);
                listener.activity.payIntent.putExtra("pay_step", 1);
                listener.activity.payIntent.putExtra("pay_type", "vip");
                listener.activity.payIntent.putExtra("pay_action", "backup");
                listener.activity.startActivity(listener.activity.payIntent);
                return;
            }
            listener.activity.uploadButton.setTextColor(ContextCompat.getColor(listener.context, R.color.colorPrimary));
            listener.activity.uploadButton.setOnClickListener(listener.activity);
            // For sentence_id 42, the file is Sentence_42.mp3 inside the user's folder and then
            // the lesson's folder under AppConfig2.audioPath.
            listener.activity.audioPath = AppConfig2.audioPath + AppConfig2.userId + "/" + listener.activity.lessonKey + "/Sentence_" + sentence.sentence_id + ".mp3";
            listener.activity.audioFile = new File(listener.activity.audioPath);
            // With no recording on disk, handling stops silently, but the button has already been
            // enabled.
            if (!listener.activity.audioFile.exists()) {
                return;
            }
            // Resets the row's progress to 0 before the upload starts.
            listener.activity.itemAdapter.setProgress(position, 0);
            // Sends the user and token, the lesson and sentence ids, the mp3 file with its own
            // name, and the sentence's record_audio as "recorder".
            listener.activity.multipartBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("user_id", AppConfig2.userId)
                    .addFormDataPart("access_token", AppConfig2.accessToken)
                    .addFormDataPart("lesson_id", listener.activity.lessonId)
                    .addFormDataPart("sentence_id", sentence.sentence_id)
                    .addFormDataPart("file", listener.activity.audioFile.getName(), RequestBody.create(AppConfig2.mediaType, listener.activity.audioFile))
                    .addFormDataPart("recorder", sentence.record_audio)
                    .build();
            listener.activity.uploadRequest = new Request.Builder()
                    .url(TextHelper.wrap("record_upload"))
                    .post(listener.activity.multipartBody)
                    .build();
            Call asyncCall = OKHttpClientFactory.getAsyncHttpClient().newCall(listener.activity.uploadRequest);
            // BackupRecordCallback receives this object, so it can reach the sentence, the
            // position and the listener.
            RequestCallback requestCallback = new RequestCallback(new BackupRecordCallback(this));
            asyncCall.enqueue(requestCallback);
        } catch (JsonParseException e) {
            // A malformed reply is only logged, and no upload is sent.
            e.printStackTrace();
        }
    }

    @Override
    public void onReqFailed(Object result) {
        // The failure text is read but nothing is shown, and the button keeps its state.
        String errorInfo = (String) result;

    }
}
