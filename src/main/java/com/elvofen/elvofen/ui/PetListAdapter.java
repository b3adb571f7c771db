/*
 * Builds each row of a pet list from a Pet. It reuses or inflates a row view, shows the pet's
 * first media item as a rounded thumbnail that Picasso loads from a web service URL, sets the
 * pet's name, and wires a favourite toggle button. Row taps go to an optional PetClickListener.
 * Favourite state is read and written through the ElvoFen singleton, so the button icon is redrawn
 * from the stored state each time the row is bound and after each toggle.
 */
package com.elvofen.elvofen.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvofen.elvofen.ElvoFen;
import com.elvofen.elvofen.R;
import com.elvofen.elvofen.communication.WebServiceClient;
import com.elvofen.elvofen.objects.Media;
import com.elvofen.elvofen.objects.Pet;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.List;

/**
 * Populates elements of the pet list
 *
 */
public class PetListAdapter extends ArrayAdapter<Pet> {

    /**
     * Receives row taps. It may stay null, and then taps do nothing.
     */
    private PetClickListener onClickListener;

    /**
     * Implemented by the owner to react to a row tap. It receives the Pet bound to the tapped row
     * at the time of its last bind.
     */
    public static abstract class PetClickListener{
        public abstract void OnPetClicked(Pet pet);
    }

    public PetListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public PetListAdapter(Context context, int resource, List<Pet> items) {
        super(context, resource, items);
    }

    /**
     * Can be set or replaced at any time. The field is read when a tap happens rather than when
     * the row is bound, so rows already on screen use the newest listener.
     */
    public void setOnClickListener(PetClickListener onClickListener){
        this.onClickListener = onClickListener;
    }

    @Override
     public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        // convertView is a recycled row offered by the list, so inflation happens only when none
        // is available. Inflating with a null parent means the layout root's layout parameters are
        // not applied.
        if (v == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            v = inflater.inflate(R.layout.favourite_list_item, null);
        }

        final Pet pet = getItem(position);

        // A new listener is attached on every bind and replaces the one left from the row's
        // previous pet, so a recycled row reports the pet it now shows.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(onClickListener != null)
                    onClickListener.OnPetClicked(pet);
            }
        });

        if (pet != null) {
            ImageView imageView = (ImageView) v.findViewById(R.id.imageView);
            TextView nameTextView = (TextView) v.findViewById(R.id.nameTextView);
            final ImageButton favouriteButton = (ImageButton) v.findViewById(R.id.buttonFavourite);

            // Only the first media item is used, and a pet with an empty media list triggers no
            // image request. getMedia() must return a non-null list.
            if(imageView != null && pet.getMedia().size() > 0){
                Media media = pet.getMedia().get(0);

                Transformation transformation = new RoundedTransformationBuilder()
                        .borderColor(getContext().getResources().getColor(R.color.border_grey))
                        .borderWidthDp(4)
                        .cornerRadiusDp(6)
                        .oval(false)
                        .build();

                // The media id is formatted into the endpoint path, for example id 42 gives
                // "media/42/200/200", and GetUrlForEndPoint turns that path into the URL Picasso
                // loads.
                Picasso.with(getContext()).load(WebServiceClient.GetUrlForEndPoint(String.format("media/%d/200/200", media.getId()))).transform(transformation).into(imageView);
            }
            if(nameTextView != null){
                nameTextView.setText(pet.getName());
            }
            if(favouriteButton != null){
                // The icon is set from the stored state on every bind, so a recycled button never
                // keeps the previous pet's icon.
                if(ElvoFen.instance().isFavourited(getContext(), pet))
                    favouriteButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.button_favourite_small_selected));
                else
                    favouriteButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.button_favourite_small_unselected));

                favouriteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Flips the stored state, then reads it back instead of reusing the
                        // negated local value, so the icon follows whatever setFavourited actually
                        // stored.
                        ElvoFen.instance().setFavourited(getContext(), pet, !ElvoFen.instance().isFavourited(getContext(), pet));
                        if(ElvoFen.instance().isFavourited(getContext(), pet))
                            favouriteButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.button_favourite_small_selected));
                        else
                            favouriteButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.button_favourite_small_unselected));
                    }
                });
            }
        }

        // When the pet is null, the row is returned with only its click listener updated and its
        // child views unchanged.
        return v;
    }

}
