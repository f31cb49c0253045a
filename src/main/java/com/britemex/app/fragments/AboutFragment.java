/*
 * Shows the about layout and, once its view exists, asks the host activity to adjust its font
 * scale. The host must be an AMActivity or the cast fails.
 */
package com.britemex.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.britemex.app.R;
import com.britemex.app.superclasses.AMActivity;

public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_about,container,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Skipped when the fragment has no host activity.
        if (getActivity() != null) {
            ((AMActivity) getActivity()).adjustFontScale();
        }
    }
}
