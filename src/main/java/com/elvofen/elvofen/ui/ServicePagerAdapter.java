/*
 * Supplies a pager with one ServiceFragment per Service in the list, built on demand for the
 * requested position, and every page receives the same category string.
 */
package com.elvofen.elvofen.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.elvofen.elvofen.objects.Service;

import java.util.List;

public class ServicePagerAdapter extends FragmentStatePagerAdapter {

    private List<Service> serviceList;
    private String category;

    public ServicePagerAdapter(FragmentManager fm, List<Service> services, String category) {
        super(fm);
        this.serviceList = services;
        this.category = category;

    }

    @Override
    public Fragment getItem(int position) {

        Service service = serviceList.get(position);

        return ServiceFragment.newInstance(service, category);

    }

    @Override
    public int getCount() {
        // Read on each call, so the page count follows the list's current size.
        return serviceList.size();
    }
}
