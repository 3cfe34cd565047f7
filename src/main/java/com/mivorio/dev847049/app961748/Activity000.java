/*
 * Builds a list of album screens in code, with no layout file. onCreate turns each title string id
 * into text, puts the texts in a single-line ArrayAdapter on a new ListView, and registers the
 * activity itself as the click listener. A tap uses the row position as an index into SCREENS and
 * starts that activity by class name.
 */
package com.mivorio.dev847049.app961748;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen ("activity_000"): lists the album screens by title and opens the one picked.
 */
public class Activity000 extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Fully qualified class names for setClassName. Row i opens SCREENS[i], so this array and
     * TITLES must keep the same order, and SCREENS must be at least as long.
     */
    private static final String[] SCREENS = {
        "com.mivorio.dev847049.app961748.Audio522557",
        "com.mivorio.dev847049.app961748.Audio522559",
        "com.mivorio.dev847049.app961748.Audio522574",
        "com.mivorio.dev847049.app961748.Audio522576",
        "com.mivorio.dev847049.app961748.Audio523533",
        "com.mivorio.dev847049.app961748.Audio523537",
        "com.mivorio.dev847049.app961748.Audio523541",
        "com.mivorio.dev847049.app961748.Audio523546"
    };
    private static final int[] TITLES = {
        R.string.Audio522557_activity_title,
        R.string.Audio522559_activity_title,
        R.string.Audio522574_activity_title,
        R.string.Audio522576_activity_title,
        R.string.Audio523533_activity_title,
        R.string.Audio523537_activity_title,
        R.string.Audio523541_activity_title,
        R.string.Audio523546_activity_title
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter position indexes SCREENS directly. For example, the third row (position 2)
        // opens Audio522574.
        startActivity(new Intent().setClassName(this, SCREENS[position]));
    }
}
