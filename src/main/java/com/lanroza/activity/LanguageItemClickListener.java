/*
 * Handles a pick in the language list. The chosen language becomes a new Attach entry that is
 * appended to the activity's photos, and the activity is marked dirty.
 */
package com.lanroza.activity;

import android.view.View;
import android.widget.AdapterView;

import com.ralvelin.lanroza.model.Attach;

class LanguageItemClickListener implements AdapterView.OnItemClickListener {

    final CarrotUnionActivity.DetailAdapter.RowClickListener.LanguagesCallback wrapper;

    LanguageItemClickListener(CarrotUnionActivity.DetailAdapter.RowClickListener.LanguagesCallback wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row id, not the position, indexes languages; an id of -1 (no row) is ignored.
        int selected = (int) id;
        if (selected > -1) {
            wrapper.group.adapter.activity.language = wrapper.group.adapter.activity.languages.get(selected);
            // pendingAttach is replaced on every pick, so it always points to the entry added
            // last; earlier entries remain only in photos.
            wrapper.group.adapter.activity.pendingAttach = new Attach();
            wrapper.group.adapter.activity.pendingAttach.lang_id = wrapper.group.adapter.activity.language.lang_id;
            wrapper.group.adapter.activity.pendingAttach.lang_name = wrapper.group.adapter.activity.language.name;
            wrapper.group.adapter.activity.pendingAttach.align = wrapper.group.adapter.activity.language.align;
            wrapper.group.adapter.activity.photos.add(wrapper.group.adapter.activity.pendingAttach);
            // photoCount mirrors photos.size() and has to be updated after each add.
            wrapper.group.adapter.activity.photoCount = wrapper.group.adapter.activity.photos.size();
            wrapper.group.adapter.activity.dirty = true;
            wrapper.group.adapter.notifyDataSetChanged();
        }
    }

}
