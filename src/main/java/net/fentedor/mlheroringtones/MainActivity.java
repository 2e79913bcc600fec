/*
 * Shows a list of screen titles built in code and starts the matching activity when a row is
 * tapped. TITLES and SCREENS are parallel arrays: the title at position i opens the class at
 * position i. They must therefore keep the same length and order.
 */
package net.fentedor.mlheroringtones;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: lists the ringtone screens by title and opens the one tapped.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    static final Class<?>[] SCREENS = { Audio320089.class, Audio320092.class, Audio320097.class, Audio320102.class, Audio320105.class };
    static final int[] TITLES = { R.string.Audio320089_activity_title, R.string.Audio320092_activity_title,
            R.string.Audio320097_activity_title, R.string.Audio320102_activity_title,
            R.string.Audio320105_activity_title };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Titles are resolved from resources once, in the order of TITLES.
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
        // The row position indexes SCREENS directly. It stays in range as long as SCREENS has at
        // least as many entries as TITLES.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
