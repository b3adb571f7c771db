/*
 * Shows one pet as a card page built from the arguments set in newInstance: the pet as a JSON
 * string and a category. onCreateView parses them, fills in the name, age and distance, and loads
 * the first media image or the category's default image. Tapping the image area opens
 * PetDetailsActivity with the same pet JSON and category.
 */
package com.elvofen.elvofen.ui;

import android.content.Intent;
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
import com.elvofen.elvofen.objects.Pet;
import com.squareup.picasso.Picasso;

public class PetFragment extends Fragment {
    private Pet pet;

    private TextView petNameView;
    private TextView ageTextView;
    private ImageView imageView;
    private TextView distanceTextView;
    private RelativeLayout petImageLayout;

    private String category;

    /**
     * Data goes into the arguments Bundle instead of fields, so a fragment the framework recreates
     * still has its pet and category; the pet travels as a JSON string.
     */
    public static PetFragment newInstance(Pet pet, String category) {
        PetFragment fragment = new PetFragment();
        Bundle args = new Bundle();
        args.putString("category", category);
        args.putString("pet", pet.asJsonObject().toString());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through this public no-argument constructor, which is why
     * the data lives in the arguments.
     */
    public PetFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_pet, container, false);

        Bundle args = getArguments();

        JsonParser parser = new JsonParser();
        // The pet is re-parsed from the arguments each time the view is created, so a recreated
        // view starts from the same data.
        JsonObject petObject = (JsonObject)parser.parse(args.getString("pet"));
        category = args.getString("category");

        pet = new Pet(petObject);

        petNameView = (TextView)rootView.findViewById(R.id.petNameView);
        petNameView.setText(pet.getName());

        ageTextView = (TextView)rootView.findViewById(R.id.ageTextView);
        ageTextView.setText(String.format("%d years old", pet.getAge()));

        distanceTextView = (TextView)rootView.findViewById(R.id.distanceTextView);

        double distance = ElvoFen.instance().getDistance(pet.getBreeder().getLatitude(),
                                                          pet.getBreeder().getLongitude());

        // A distance above zero is shown to two decimals; zero or below shows "Unknown".
        if(distance > 0) {
            distanceTextView.setText(String.format("%.2f miles", distance));
        } else {
            distanceTextView.setText("Unknown");
        }

        petImageLayout = (RelativeLayout)rootView.findViewById(R.id.petImageLayout);
        petImageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PetFragment.this.getActivity(), PetDetailsActivity.class);
                intent.putExtra("pet", pet.asJsonObject().toString());
                // Passing the category on lets the detail screen pick the same fallback image when
                // the pet has no media.
                intent.putExtra("category", category);
                startActivity(intent);
            }
        });

        imageView = (ImageView)rootView.findViewById(R.id.imageView);

        // Only the first media item is shown, loaded from the 600/600 form of its URL; with no
        // media the category default is used.
        if(pet.getMedia().size() > 0) {
            Media media = pet.getMedia().get(0);

            Picasso
                    .with(PetFragment.this.getActivity())
                    .load(WebServiceClient.GetUrlForEndPoint(String.format("media/%d/600/600", media.getId())))
                    .into(imageView);
        } else {
            imageView.setImageDrawable(ImageUtils.getDefaultImage(PetFragment.this.getActivity(), category));
        }

        return rootView;
    }
}
