/*
 * Hosts a navigation drawer and one fragment container, swapping the fragment shown in
 * R.id.frame_layout as drawer rows are tapped. onCreate installs StartFragment, then wires the
 * menu button to open the drawer and each row to loadFragment. loadFragment replaces the fragment,
 * closes the drawer and sets the header title. The drawer and title views are looked up once in
 * onCreate and reused by every later loadFragment call.
 */
package com.britemex.app.activities;

import android.os.Bundle;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.britemex.app.R;
import com.britemex.app.fragments.AboutFragment;
import com.britemex.app.fragments.SettingsFragment;
import com.britemex.app.fragments.ShopFragment;
import com.britemex.app.fragments.StartFragment;
import com.britemex.app.superclasses.AMActivity;

public class MainActivity extends AMActivity {
    private DrawerLayout drawerLayout;
    private TextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        drawerLayout = findViewById(R.id.drawer_layout);
        title = findViewById(R.id.title);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // No title is set here, so the header keeps its layout text until a row is tapped.
        fragmentTransaction.replace(R.id.frame_layout, new StartFragment());
        fragmentTransaction.commit();

        findViewById(R.id.menu).setOnClickListener(v -> {
            drawerLayout.openDrawer(GravityCompat.START);
        });

        findViewById(R.id.layout_start).setOnClickListener(v -> {
            // Start and Shop pass an empty string, which clears the header, while Settings and
            // About show a localized tab name.
            loadFragment("", new StartFragment());
        });

        findViewById(R.id.layout_shop).setOnClickListener(v -> {
            loadFragment("", new ShopFragment());
        });

        findViewById(R.id.layout_settings).setOnClickListener(v -> {
            loadFragment(getResources().getString(R.string.text_main_tab_3), new SettingsFragment());
        });

        findViewById(R.id.layout_about).setOnClickListener(v -> {
            loadFragment(getResources().getString(R.string.text_main_tab_4), new AboutFragment());
        });
    }

    /**
     * Each call builds a fresh transaction using replace, so the previous fragment is removed
     * rather than stacked, and nothing is added to the back stack.
     */
    private void loadFragment(String title_text, Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.frame_layout, fragment);
        fragmentTransaction.commit();

        // Closing the drawer only when it is open lets this method also serve calls made while the
        // drawer is shut, such as returnToStart.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }

        title.setText(title_text);
    }

    /**
     * Resets the screen to StartFragment with a blank title and closes the drawer if it is open,
     * the same result as tapping the Start row.
     */
    public void returnToStart() {
        loadFragment("", new StartFragment());
    }
}
