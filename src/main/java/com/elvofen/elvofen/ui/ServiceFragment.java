/*
 * Shows one service as a page card. newInstance stores the service as JSON and the category in the
 * fragment arguments, and onCreateView rebuilds the Service from them and fills in the name,
 * category, distance, optional title colour and first image. Tapping the image area opens the
 * details screen with the same two extras that screen reads.
 */
package com.elvofen.elvofen.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elvofen.elvofen.ElvoFen;
import com.elvofen.elvofen.ImageUtils;
import com.elvofen.elvofen.R;
import com.elvofen.elvofen.communication.WebServiceClient;
import com.elvofen.elvofen.objects.Media;
import com.elvofen.elvofen.objects.Service;
import com.squareup.picasso.Picasso;

public class ServiceFragment extends Fragment {
    private RelativeLayout titleBackgroundView;
    private TextView categoryTextView;
    private TextView serviceNameView;
    private RelativeLayout serviceImageLayout;
    private TextView distanceTextView;
    private Service service;
    private ImageView imageView;
    private String category;

    /**
     * Serialising into the arguments bundle lets the framework recreate the fragment with its data
     * through the empty constructor.
     */
    public static ServiceFragment newInstance(Service service, String category) {
        ServiceFragment fragment = new ServiceFragment();

        Bundle args = new Bundle();
        args.putString("category", category);
        args.putString("service", service.asJsonObject().toString());
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The framework uses this no-argument constructor when it recreates the fragment, so data
     * arrives only through the arguments set by newInstance.
     */
    public ServiceFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_service, container, false);

        Bundle bundle = getArguments();

        JsonParser parser = new JsonParser();
        // Arguments must come from newInstance, and the stored string must be a JSON object or the
        // cast fails.
        JsonObject serviceObject = (JsonObject) parser.parse(bundle.getString("service"));
        category = bundle.getString("category");
        service = new Service(serviceObject);

        serviceNameView = (TextView) view.findViewById(R.id.serviceNameView);
        serviceNameView.setText(service.getName());

        categoryTextView = (TextView) view.findViewById(R.id.categoryTextView);
        categoryTextView.setText(service.getCategory());

        distanceTextView = (TextView) view.findViewById(R.id.distanceTextView);
        // Positive distances get two decimals, so 12.3 shows "12.30 miles". Zero or negative shows
        // N/A.
        double distance = ElvoFen.instance().getDistance(service.getLatitude(), service.getLongitude());
        if (distance > 0) {
            distanceTextView.setText(String.format("%.2f miles", distance));
        } else {
            distanceTextView.setText("N/A");
        }

        titleBackgroundView = (RelativeLayout) view.findViewById(R.id.titleBackgroundView);
        // An empty colour keeps the layout's own background. Otherwise the value is read as hex
        // without the hash, so "ff0000" becomes "#ff0000". A value parseColor rejects throws
        // IllegalArgumentException.
        if (service.getColour().length() > 0) {
            int color = Color.parseColor("#" + service.getColour());
            titleBackgroundView.setBackgroundColor(color);
        }

        serviceImageLayout = (RelativeLayout) view.findViewById(R.id.serviceImageLayout);
        serviceImageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ServiceDetailsActivity.class);
                intent.putExtra("service", service.asJsonObject().toString());
                // These extra keys match what ServiceDetailsActivity reads in onCreate.
                intent.putExtra("category", category);
                startActivity(intent);

            }
        });

        imageView = (ImageView) view.findViewById(R.id.imageView);
        // Without media, the category placeholder is shown instead of a web image.
        if (service.getMedia().size() > 0) {
            Media media = service.getMedia().get(0);

            Picasso.with(getActivity())
                    .load(WebServiceClient.GetUrlForEndPoint(
                            String.format("media/%d/600/600", media.getId())))
                    .into(imageView);

        } else {
            imageView.setImageDrawable(ImageUtils.getDefaultImage(getActivity(), category));
        }

        return view;
    }
}
