/*
 * Sets the calibration screen's layout and makes its toolbar the action bar, with an up arrow and
 * the launcher icon.
 */
package br.com.syterex.syterex;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * Calibration screen. Its layout hosts RegulagemFragment, which does all the work.
 */
public class RegulagemActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regulagem);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar() is only non-null once the toolbar has been set as the action bar
        // on the line above, so the order matters.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.mipmap.ic_launcher);
    }
}
