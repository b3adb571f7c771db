/*
 * Inflates the home menu and routes each tile. Cats and dogs open a pet list for that category,
 * vets and other services open a service list, and favourites starts FavouritesActivity. The two
 * list screens replace the container fragment, add the change to the back stack and unlock the
 * host's filter drawer.
 */
package com.elvofen.elvofen.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.elvofen.elvofen.MainActivity;
import com.elvofen.elvofen.R;

/**
 * Fragment to show the main menu
 */
public class MainFragment extends Fragment {

    private LinearLayout catButton;
    private LinearLayout dogButton;
    private LinearLayout vetsButton;
    private LinearLayout otherButton;
    private LinearLayout favouriteButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        catButton = (LinearLayout) rootView.findViewById(R.id.catsLayout);
        dogButton = (LinearLayout) rootView.findViewById(R.id.dogsLayout);
        vetsButton = (LinearLayout) rootView.findViewById(R.id.vetsLayout);
        otherButton = (LinearLayout) rootView.findViewById(R.id.otherLayout);
        favouriteButton = (LinearLayout) rootView.findViewById(R.id.favouritesLayout);

        // The strings passed from these handlers are the category values the list fragments
        // receive; the other-services tile passes "services".
        catButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCategory("cat");
            }
        });
        dogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCategory("dog");
            }
        });
        vetsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showServices("vets");
            }
        });
        otherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showServices("services");
            }
        });
        // Favourites opens a separate activity rather than a fragment, so the drawer is not
        // unlocked on this path.
        favouriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), FavouritesActivity.class);
                startActivity(intent);
            }
        });

        return rootView;
    }

    /**
     * addToBackStack("Home") lets Back restore this menu. The cast requires the host to be
     * MainActivity, and any other host throws ClassCastException. commit is asynchronous, so the
     * drawer may be unlocked before the list actually appears.
     */
    private void showCategory(String category) {
        PetListFragment fragment = PetListFragment.newInstance(category);
        getFragmentManager().beginTransaction()
                .addToBackStack("Home")
                .replace(R.id.container, fragment)
                .commit();
        ((MainActivity) getActivity()).unlockFilterDrawer();
    }

    /**
     * Uses the same transaction and drawer unlock as showCategory, with the service list in place
     * of the pet list.
     */
    private void showServices(String category) {
        ServiceListFragment fragment = ServiceListFragment.newInstance(category);
        getFragmentManager().beginTransaction()
                .addToBackStack("Home")
                .replace(R.id.container, fragment)
                .commit();
        ((MainActivity) getActivity()).unlockFilterDrawer();
    }
}
