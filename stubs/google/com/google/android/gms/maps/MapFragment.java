/*
 * Stand-in for Google Maps' MapFragment (play-services-maps): a map is a renderer on Google's
 * service, which can't be had here, and the served MapFragment has no getMap(). This one shows a
 * plain area and hands out a GoogleMap stand-in that keeps markers, camera and listeners.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public GoogleMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map.context = getActivity();
        View view = new View(getActivity());
        view.setBackgroundColor(Color.rgb(170, 211, 223));
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                map.longClick();
                return true;
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        map.setMyLocationEnabled(false);
    }
}
