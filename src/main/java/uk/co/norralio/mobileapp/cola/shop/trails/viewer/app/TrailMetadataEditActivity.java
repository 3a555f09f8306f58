package uk.co.norralio.mobileapp.cola.shop.trails.viewer.app;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import uk.co.norralio.mobileapp.cola.R;
import uk.co.norralio.mobileapp.cola.shop.app.UpActivity;

/**
 * Edits the name of the trail of the intent's data Uri. Saving stores it in the provider and
 * opens the trail.
 */
public class TrailMetadataEditActivity extends UpActivity {

    private Uri mTrail;
    private EditText mName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The trail Uri comes as the intent's data. The query, the update and the viewer intent
        // all use it.
        mTrail = getIntent().getData();
        getLayoutInflater().inflate(R.layout.trails_metadata_edit, (ViewGroup) findViewById(R.id.activity_upnav_content));
        mName = (EditText) findViewById(R.id.trails_metadata_name);
        // After recreation the field keeps what was typed.
        if (savedInstanceState == null) {
            // Only the name column is read. If there is no row, the field stays empty.
            Cursor cursor = getContentResolver().query(mTrail, new String[] {"name"}, null, null, null);
            if (cursor.moveToFirst()) {
                mName.setText(cursor.getString(0));
            }
            cursor.close();
        }
        findViewById(R.id.trails_metadata_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentValues values = new ContentValues();
                // The name is stored as typed, including an empty one.
                values.put("name", mName.getText().toString());
                getContentResolver().update(mTrail, values, null, null);
                // Subclasses hook in here after the update. For example, the planner finishes its
                // editor before calling super.
                onSaved();
            }
        });
    }

    /**
     * Called once the name is stored.
     */
    protected void onSaved() {
        startActivity(getViewerIntent());
        finish();
    }

    @Override
    protected Intent getUpIntent() {
        // Up also goes to the viewer, without saving.
        return getViewerIntent();
    }

    /**
     * CLEAR_TOP replaces a viewer this screen was opened from, so the trail is not shown twice.
     */
    private Intent getViewerIntent() {
        Intent intent = new Intent(this, TrailViewerActivity.class);
        intent.setData(mTrail);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
}
