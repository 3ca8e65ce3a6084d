package com.lanroza.activity;

import java.io.IOException;

/**
 * The constructor argument is not kept, and neither callback acts on its result.
 */
class CourseDetailCallback implements f.f_2 {

    CourseDetailCallback(CourseDetailActivity courseDetailActivity) {
    }

    @Override
    public void onFailure(f.e_2 call, IOException e) {

    }

    @Override
    public void onResponse(f.e_2 call, f.f0 response) {

    }

}
