/*
 * Pages through the services of one category in a ViewPager, loading them from the web service in
 * numbered pages. loadServices resets to page 1 with a fresh list and adapter and shows a progress
 * dialog. loadNextServices then requests the next page with location filters, and its callbacks
 * append the results, advance the page and refresh either the empty view or the pager. Scrolling
 * near the end of the loaded list and a local "update-search" broadcast drive these loads. The
 * requestInProgress flag, together with a check on which list a response belongs to, keeps a
 * single request active for the current list.
 */
package com.elvofen.elvofen.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.elvofen.elvofen.ElvoFen;
import com.elvofen.elvofen.ElvoFenApplication;
import com.elvofen.elvofen.MainActivity;
import com.elvofen.elvofen.R;
import com.elvofen.elvofen.UiUtils;
import com.elvofen.elvofen.communication.WebServiceClient;
import com.elvofen.elvofen.objects.Service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ServiceListFragment extends Fragment {

    /**
     * Replaced rather than cleared on each reload. The callbacks compare against it by identity to
     * drop responses meant for an earlier list.
     */
    private List<Service> serviceList;

    private ViewPager viewPager;
    private ServicePagerAdapter servicePagerAdapter;
    private Context context;
    private String category;

    /**
     * Next page number to request. It starts at 1 on reload and advances only after a successful
     * load, so a failure retries the same page.
     */
    private int page;
    private WebServiceClient webServiceClient;
    private ProgressDialog progressDialog;
    private LinearLayout noServicesLayout;
    private TextView noServicesTextView;
    private ImageView noServicesImageView;

    /**
     * Set from each successful response. Once it is false, the scroll listener stops requesting
     * more pages.
     */
    private boolean hasMorePages = true;
    /**
     * True while a page request for the current list is outstanding. It stops repeated scroll
     * events from starting duplicate requests.
     */
    private boolean requestInProgress = false;

    public static ServiceListFragment newInstance(String category) {
        ServiceListFragment fragment = new ServiceListFragment();

        Bundle args = new Bundle();
        args.putString("category", category);

        fragment.setArguments(args);
        return fragment;
    }

    public ServiceListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ElvoFenApplication application = (ElvoFenApplication) getActivity().getApplication();
        Tracker tracker = application.getDefaultTracker();
        tracker.setScreenName("Service List");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_service_list, container, false);

        Bundle bundle = getArguments();
        category = bundle.getString("category");

        webServiceClient = new WebServiceClient(getActivity());

        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // Prefetches when six or fewer loaded pages remain past the current position: with
                // 20 services, position 14 gives 6 and triggers a load. This check runs on every
                // scroll callback, so the in-progress flag absorbs the repeats.
                if (serviceList.size() - position <= 6 && hasMorePages) {
                    loadNextServices();
                }
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        noServicesLayout = (LinearLayout) view.findViewById(R.id.noServicesLayout);
        noServicesTextView = (TextView) view.findViewById(R.id.noServicesText);
        noServicesImageView = (ImageView) view.findViewById(R.id.noServicesImage);
        noServicesLayout.setVisibility(View.GONE);

        ImageButton buttonLeft = (ImageButton) view.findViewById(R.id.buttonLeft);
        buttonLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                int currentPage = viewPager.getCurrentItem();
                // Stops at the first page instead of stepping to -1.
                if (currentPage == 0) return;

                viewPager.setCurrentItem(currentPage - 1);
            }
        });

        ImageButton buttonRight = (ImageButton) view.findViewById(R.id.buttonRight);
        buttonRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                int currentPage = viewPager.getCurrentItem();
                viewPager.setCurrentItem(currentPage + 1);
            }
        });

        context = getActivity();

        // Runs after context and viewPager are assigned, because loadServices uses both.
        loadServices();

        setHasOptionsMenu(true);

        // Registered together with the view and unregistered in onDestroyView, so a
        // broadcast-driven reload only runs while the pager exists.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("update-search"));

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A search update rebuilds the list from page 1 using the current filters.
            if (intent.getAction().equals("update-search")) {
                loadServices();
            }
        }
    };


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_service_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;

        // Handle item selection
        switch (item.getItemId()) {
            // The host activity must be MainActivity. The filter action toggles its drawer and
            // reports the item as handled.
            case R.id.action_filter:

                ((MainActivity) getActivity()).toggleFilterDrawer();

                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    private void updateInterface() {

        // An empty list after a load shows the no-results view with an image picked by category:
        // "horse" in any case gets the horse image, and everything else gets the other image.
        if (serviceList.size() == 0) {
            int resId = R.drawable.nopet_other;
            if (category.equalsIgnoreCase("horse")) {
                resId = R.drawable.nopet_horse;
            } else if (category.equalsIgnoreCase("other")) {
                resId = R.drawable.nopet_other;
            }

            noServicesImageView.setImageDrawable(getResources().getDrawable(resId));
            noServicesTextView.setText(String.format("No %s found. Try adjusting your search and try again.", category));
            noServicesLayout.setVisibility(View.VISIBLE);

            viewPager.setVisibility(View.GONE);

        } else {
            // New items were appended to serviceList, so the adapter is told to refresh its pages.
            servicePagerAdapter.notifyDataSetChanged();

            noServicesLayout.setVisibility(View.GONE);
            viewPager.setVisibility(View.VISIBLE);
        }
    }

    private void loadServices() {

        page = 1;
        serviceList = new ArrayList<Service>();
        // A fresh adapter over the new list replaces the old one, so pages from the previous
        // results disappear.
        servicePagerAdapter = new ServicePagerAdapter(getFragmentManager(), serviceList, category);

        viewPager.setAdapter(servicePagerAdapter);

        // Dismissed by whichever callback of the new request arrives first. Responses for a
        // replaced list return before reaching that step.
        progressDialog = ProgressDialog.show(
                context,
                "Please wait",
                "Loading services...",
                true);

        // A request still running for the old list is ignored when it returns (see
        // loadNextServices).
        requestInProgress = false;
        loadNextServices();
    }

    private void loadNextServices() {

        // Checks and sets the flag in one step so a single request is in flight for the list. Both
        // callbacks clear it, so a failure does not block later loads.
        synchronized (this) {
            if (requestInProgress) {
                return;
            }

            requestInProgress = true;
        }

        // Location filters are sent only when a location is known. Otherwise the request carries
        // just the category and page.
        HashMap<String, String> filterParams = new HashMap<String, String>();

        if (ElvoFen.instance().getLocation() != null) {
            filterParams.put("latitude", String.valueOf(ElvoFen.instance().getLocation().getLatitude()));
            filterParams.put("longitude", String.valueOf(ElvoFen.instance().getLocation().getLongitude()));
            filterParams.put("distance", String.valueOf(ElvoFen.instance().getDistance()));
        }

        ElvoFenApplication application = (ElvoFenApplication) getActivity().getApplication();
        Tracker tracker = application.getDefaultTracker();

        // Each page request, including the first, is logged as a Next Page event under the
        // category.
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction("Next Page")
                .setLabel("Service List")
                .build());

        // Captures the list this request belongs to. A reload swaps serviceList, so the identity
        // check in both callbacks tells stale responses apart.
        final List<Service> requestList = serviceList;
        webServiceClient.LoadServices(category, filterParams, page, new WebServiceClient.ArrayLoadCompletionHandler<Service>() {
            @Override
            public void OnSuccess(List<Service> services, boolean hasMorePages) {

                // A reload since this request started has replaced the list and its request.
                if (requestList != serviceList) {
                    return;
                }

                synchronized (this) {
                    requestInProgress = false;
                }

                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                // Appending keeps earlier pages in place, so the current pager positions stay
                // valid.
                serviceList.addAll(services);

                ServiceListFragment.this.hasMorePages = hasMorePages;
                // Advanced only here, so page N+1 is requested only after page N has arrived.
                page++;

                updateInterface();
            }

            @Override
            public void OnFailure() {

                // A failure for a replaced list is dropped without touching the flag, dialog or
                // error message of the current load.
                if (requestList != serviceList) {
                    return;
                }

                synchronized (this) {
                    requestInProgress = false;
                }

                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                // The page number and list stay unchanged, so the next scroll-triggered load
                // retries the same page.
                UiUtils.showError(getActivity(), "Error", "Failed to load services. Please check your connection and try again.");
            }
        });
    }
}
