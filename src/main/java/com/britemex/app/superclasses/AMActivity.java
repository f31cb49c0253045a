package com.britemex.app.superclasses;

import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.britemex.app.helpers.RequestHelper;

/**
 * Base of every activity: hands the application context to RequestHelper and keeps text from
 * growing past the normal font size.
 */
public class AMActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RequestHelper.get().setContext(getApplicationContext());
    }

    /**
     * A system font scale above 1.0 is set back to 1.0 on this activity's resources.
     */
    public void adjustFontScale() {
        Configuration configuration = getResources().getConfiguration();
        if (configuration.fontScale > 1.0f) {
            configuration.fontScale = 1.0f;
            getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
        }
    }
}
