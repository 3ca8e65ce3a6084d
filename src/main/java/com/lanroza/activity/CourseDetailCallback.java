/*
 * OkHttp callback that throws away the course detail reply: a failure is ignored, and a successful
 * reply only has its body closed.
 */
package com.lanroza.activity;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.Callback;
import okhttp3.Call;

class CourseDetailCallback implements Callback {

    CourseDetailCallback(CourseDetailActivity courseDetailActivity) {
    }

    @Override
    public void onFailure(Call call, IOException e) {

    }

    @Override
    public void onResponse(Call call, Response response) {
        // Closing the body releases the underlying connection.
        response.body().close();
    }

}
