/*
 * Shows the pets of one category, one per page in a ViewPager, and fetches them page by page from
 * the web service using the current ElvoFen search filters. loadPets starts a fresh list and
 * adapter and requests the first page. loadNextPets appends later pages once the user scrolls
 * within six items of the end. The requestInProgress flag allows only one outstanding request, and
 * each callback compares its captured list with petList so that responses for a list replaced by a
 * reload are dropped. An "update-search" local broadcast triggers a reload, and updateInterface
 * switches between the pager and a category-specific "no pets" message.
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
import com.elvofen.elvofen.objects.Pet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PetListFragment extends Fragment {

    private LinearLayout noPetsLayout;
    private TextView noPetsTextView;
    private ImageView noPetsImageView;
    private ViewPager viewPager;
    private WebServiceClient webServiceClient;
    /**
     * Shared with petPagerAdapter by reference. loadNextPets appends to it and the adapter reads
     * from it, so replacing the list also needs a new adapter, as loadPets does.
     */
    private List<Pet> petList;
    private PetPagerAdapter petPagerAdapter;
    private ProgressDialog progressDialog;
    private String category;
    /**
     * The next page number to request. loadPets resets it to 1, and only a successful response
     * advances it.
     */
    private int page;
    /**
     * Taken from the last response's "more" flag and checked only by the scroll trigger. loadPets
     * does not reset it, but its first request runs regardless and that response sets it again.
     */
    private boolean hasMorePages = true;
    /**
     * Set under a lock in loadNextPets and cleared by the current list's callbacks, so repeated
     * scroll events start at most one request.
     */
    private boolean requestInProgress = false;
    private Context context;

    /**
     * The category is stored in the fragment arguments, so it survives recreation of the fragment.
     * onCreateView reads it back under the same "category" key.
     */
    public static PetListFragment newInstance(String category){
        PetListFragment petListFragment = new PetListFragment();

        Bundle args = new Bundle();
        args.putString("category", category);
        petListFragment.setArguments(args);

        return petListFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the application class to be ElvoFenApplication. A screen view hit is
        // sent on every create.
        ElvoFenApplication application = (ElvoFenApplication) getActivity().getApplication();
        Tracker tracker = application.getDefaultTracker();
        tracker.setScreenName("Pet List");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pet_list, container, false);

        // getArguments() must be non-null, so the fragment has to be created through newInstance.
        category = getArguments().getString("category");

        webServiceClient = new WebServiceClient(getActivity());

        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // For example, with 20 pets loaded, any scroll at position 14 or later (20 - 14 =
                // 6) asks for the next page. This callback fires many times during one swipe, and
                // requestInProgress absorbs the repeats.
                if(petList.size() - position <= 6){
                    if(hasMorePages)
                        loadNextPets();
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        noPetsLayout = (LinearLayout) view.findViewById(R.id.noPetsLayout);
        noPetsTextView = (TextView) view.findViewById(R.id.noPetsText);
        noPetsImageView = (ImageView) view.findViewById(R.id.noPetsImage);

        noPetsLayout.setVisibility(View.GONE);

        ImageButton buttonLeft = (ImageButton) view.findViewById(R.id.buttonLeft);
        buttonLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int currentPage = viewPager.getCurrentItem();
                // The left button stops at the first page. The right button passes currentPage + 1
                // even on the last page, and ViewPager clamps that to the last item.
                if(currentPage != 0)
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

        // Kept for the progress dialog in loadPets, which also runs from the broadcast receiver.
        context = getActivity();

        loadPets();

        setHasOptionsMenu(true);

        // Registered here and unregistered in onDestroyView, so reloads triggered by the broadcast
        // happen only while the views that loadPets uses exist.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("update-search"));

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_pet_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == R.id.action_filter) {
            ((MainActivity)getActivity()).toggleFilterDrawer();
            result = true;

        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void updateInterface(){
        // An empty list after a load shows the placeholder and hides the pager. The image is
        // chosen by a case-insensitive match on the category.
        if(petList.size() == 0){
            int noPetsId = 0;
            if(category.equalsIgnoreCase("cat"))
                noPetsId = R.drawable.nopet_cat;
            else if(category.equalsIgnoreCase("dog"))
                noPetsId = R.drawable.nopet_dog;
            else if(category.equalsIgnoreCase("horse"))
                noPetsId = R.drawable.nopet_horse;
            else if(category.equalsIgnoreCase("other"))
                noPetsId = R.drawable.nopet_other;

            noPetsImageView.setImageDrawable(getResources().getDrawable(noPetsId));
            // For example, category "dog" produces "No dogs found. Try adjusting your search and
            // try again.".
            noPetsTextView.setText(String.format("No %ss found. Try adjusting your search and try again.", category));
            noPetsLayout.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.GONE);
        }
        else{
            // The adapter shares petList, so it only needs notifying to pick up the newly appended
            // pets.
            petPagerAdapter.notifyDataSetChanged();
            noPetsLayout.setVisibility(View.GONE);
            viewPager.setVisibility(View.VISIBLE);
        }
    }

    private void loadPets(){
        // A new list is created instead of clearing the old one. A callback still pending for the
        // old list then sees requestList != petList and does nothing.
        page = 1;
        petList = new ArrayList<Pet>();
        petPagerAdapter = new PetPagerAdapter(getFragmentManager(), petList, category);
        viewPager.setAdapter(petPagerAdapter);
        // Only the first page of each load shows a blocking dialog. Later pages load without one.
        progressDialog = ProgressDialog.show(context, "Please wait", "Loading pets...", true);

        // A request still running for the old list is ignored when it returns (see loadNextPets).
        requestInProgress = false;
        loadNextPets();
    }

    private void loadNextPets(){
        // The check and the set happen together under the lock, so only the first of several
        // concurrent callers goes on to make a request.
        synchronized (this){
            if(requestInProgress)
                return;

            requestInProgress = true;
        }

        //set up search parameters based on the filters available

        HashMap<String, String> filterParams = new HashMap<String, String>();
        // Filters are read when each page is requested. Gender is sent only when it is non-empty,
        // and the location and distance are sent only when a location is known.
        filterParams.put("size-min", String.valueOf(ElvoFen.instance().getSizeMin()));
        filterParams.put("size-max", String.valueOf(ElvoFen.instance().getSizeMax()));
        filterParams.put("age-min", String.valueOf(ElvoFen.instance().getAgeMin()));
        filterParams.put("age-max", String.valueOf(ElvoFen.instance().getAgeMax()));

        if(ElvoFen.instance().getGender().length() > 0)
            filterParams.put("gender", ElvoFen.instance().getGender());

        if(ElvoFen.instance().getLocation() != null) {
            filterParams.put("latitude", String.valueOf(ElvoFen.instance().getLocation().getLatitude()));
            filterParams.put("longitude", String.valueOf(ElvoFen.instance().getLocation().getLongitude()));
            filterParams.put("distance", String.valueOf(ElvoFen.instance().getDistance()));
        }

        ElvoFenApplication application = (ElvoFenApplication) getActivity().getApplication();
        Tracker tracker = application.getDefaultTracker();
        // One analytics event is sent per page request, including the first page of a reload.
        tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction("Next Page").setLabel("Pet List").build());

        // Captures the list this request belongs to. Both callbacks compare it with petList by
        // identity.
        final List<Pet> requestList = petList;
        webServiceClient.LoadPets(category, filterParams, page, new WebServiceClient.ArrayLoadCompletionHandler<Pet>() {
            @Override
            public void OnSuccess(List<Pet> objects, boolean more) {

                // A reload since this request started has replaced the list and its request.
                if (requestList != petList)
                    return;

                synchronized (this){
                    requestInProgress = false;
                }

                if(progressDialog != null){
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                // Results are appended before page is advanced. For example, after page 1
                // succeeds, the next request asks for page 2.
                petList.addAll(objects);

                hasMorePages = more;

                page++;

                updateInterface();
            }

            @Override
            public void OnFailure() {

                // A stale failure is also dropped silently, leaving requestInProgress as the
                // reload set it.
                if (requestList != petList)
                    return;

                synchronized (this){
                    requestInProgress = false;
                }

                if(progressDialog != null){
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                // On failure, page and petList stay unchanged, so the next scroll trigger retries
                // the same page.
                UiUtils.showError(getActivity(), "Error", "Failed to load pets. Please check your connection and try again.");
            }
        });
    }

    // Our handler for received Intents. This will be called whenever something else within the app
    // sends a broadcast using the same text as we are waiting for
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent.getAction().equals("update-search")) {
                // Restarts from page 1 with whatever filters are current when the broadcast
                // arrives.
                loadPets();
            }
        }
    };

}
