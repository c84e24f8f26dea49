/*
 * Builds a picker: the items extra fills a ListView created in code and added to the simple
 * layout's content frame, a tap ends the screen with the chosen entry, and the title is applied
 * once the action bar is built.
 */
package com.raltalix.digivents.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raltalix.digivents.R;
import com.raltalix.digivents.domain.models.ListItem;

import java.util.ArrayList;

/**
 * A list to pick one entry from: extras "items" (ArrayList of ListItem) and "title" (a string
 * resource id). The tapped ListItem comes back as "data" with RESULT_OK; back cancels.
 */
public class PopupListActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_simple);

        ArrayList<ListItem> items = getIntent().getParcelableArrayListExtra("items");
        ListView list = new ListView(this);
        // Rows show each ListItem's toString through simple_list_item_1; a missing items extra
        // yields an empty list instead of a null source.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                items != null ? items : new ArrayList<ListItem>()));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // The item comes from the adapter at the tapped position, so it is the same ListItem
            // that was passed in the extra.
            setResult(RESULT_OK, new Intent().putExtra("data", (ListItem) parent.getItemAtPosition(position)));
            finish();
        });
        ((ViewGroup) findViewById(R.id.content_frame)).addView(list);
    }

    @Override
    protected void onActionBarBuildComplete(ViewGroup actionBar) {
        // 0 means no title extra was given, so the action bar title stays as the base layout set
        // it.
        int title = getIntent().getIntExtra("title", 0);
        if (title != 0)
            ((TextView) actionBar.findViewById(R.id.app_title)).setText(title);
    }
}
