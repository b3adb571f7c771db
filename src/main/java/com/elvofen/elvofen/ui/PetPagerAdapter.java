/*
 * Supplies one PetFragment per pet to the ViewPager, using the list and category given at
 * construction. The list is held by reference, so pets the owner appends appear once it calls
 * notifyDataSetChanged.
 */
package com.elvofen.elvofen.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.elvofen.elvofen.objects.Pet;

import java.util.List;

/**
 * Pager adapter (used for displaying individual pets)
 *
 */
public class PetPagerAdapter extends FragmentStatePagerAdapter {

    private List<Pet> petList;
    private String category;

    public PetPagerAdapter(FragmentManager fm, List<Pet> pets, String category) {
        super(fm);
        this.petList = pets;
        this.category = category;
    }

    @Override
    public Fragment getItem(int position) {
        // The pager asks only for positions below getCount(). Fragments are created on demand and
        // may be destroyed and recreated as the user pages.
        Pet pet = petList.get(position);
        return PetFragment.newInstance(pet, category);
    }

    @Override
    public int getCount() {
        return petList.size();
    }
}
