/*
 * Shows an amount and a reference text passed as string extras, with a toolbar whose up arrow
 * closes the screen.
 */
package com.wellano.android.solomo.app.Activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.wellano.android.solomo.app.R;

public class OxxoTicketActivity extends AppCompatActivity {

    /**
     * Both extras are read as strings; EXTRA_TOTAL must parse as a float, e.g. "150.5" becomes
     * 150.5f and is formatted through R.string.text_credits.
     */
    public static final String EXTRA_TOTAL = "OxxoTicketActivity.total";
    public static final String EXTRA_OXXO = "OxxoTicketActivity.oxxo";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oxxo_ticket);

        // Without extras the activity finishes at once; finish() does not stop the rest of
        // onCreate, so the else keeps the views from reading an absent bundle.
        if(getIntent().getExtras() == null)
            finish();
        else {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            TextView txtAmount = (TextView) findViewById(R.id.label_amount);
            TextView txtOxxo = (TextView) findViewById(R.id.label_oxxo);

            Bundle extras = getIntent().getExtras();
            txtAmount.setText(getString(R.string.text_credits, Float.parseFloat(extras.getString(EXTRA_TOTAL))));
            txtOxxo.setText(extras.getString(EXTRA_OXXO));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;

        }
        return result;
    }

}
