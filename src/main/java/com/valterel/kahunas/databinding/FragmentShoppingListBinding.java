/*
 * Wraps the shopping-list fragment layout, whose root is a LinearLayout, and holds six of its
 * child views as final fields. Both inflate overloads build the view tree from that layout and
 * pass it to bind, which looks up each required view by id in a fixed order and either builds the
 * binding or throws. getRoot returns the same root given to bind, so callers can use it as the
 * fragment's content view.
 */
package com.valterel.kahunas.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valterel.kahunas.R;

/**
 * Fields are set only in the private constructor, so a binding's view references never change once
 * bind has returned.
 */
public final class FragmentShoppingListBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final RecyclerView daysRecyclerView;

    @NonNull
    public final TextView descriptionTxt;

    @NonNull
    public final TextView foodAmount;

    @NonNull
    public final LinearLayout foodAmountTitleContainer;

    @NonNull
    public final RecyclerView foodDataRecyclerView;

    @NonNull
    public final TextView foodName;

    private FragmentShoppingListBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView daysRecyclerView,
            @NonNull TextView descriptionTxt, @NonNull TextView foodAmount,
            @NonNull LinearLayout foodAmountTitleContainer, @NonNull RecyclerView foodDataRecyclerView,
            @NonNull TextView foodName) {
        this.rootView = rootView;
        this.daysRecyclerView = daysRecyclerView;
        this.descriptionTxt = descriptionTxt;
        this.foodAmount = foodAmount;
        this.foodAmountTitleContainer = foodAmountTitleContainer;
        this.foodDataRecyclerView = foodDataRecyclerView;
        this.foodName = foodName;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentShoppingListBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root gets no layout params from a container until something later
        // adds it.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentShoppingListBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The parent is passed only so the inflater can create matching layout params for the
        // root; attaching is always done separately below, so the view is added at most once.
        View root = inflater.inflate(R.layout.fragment_shopping_list, parent, false);
        // When attachToParent is true, parent must be non-null, since addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentShoppingListBinding bind(@NonNull View rootView) {
        // A missing view breaks out with its id kept for the error message.
        int id;
        missingId: {
            id = R.id.days_recycler_view;
            // Lookups run in declaration order and stop at the first miss, so if both
            // description_txt and food_name are absent the error names description_txt.
            RecyclerView daysRecyclerView = ViewBindings.findChildViewById(rootView, id);
            if (daysRecyclerView == null) {
                break missingId;
            }

            id = R.id.description_txt;
            TextView descriptionTxt = ViewBindings.findChildViewById(rootView, id);
            if (descriptionTxt == null) {
                break missingId;
            }

            id = R.id.food_amount;
            TextView foodAmount = ViewBindings.findChildViewById(rootView, id);
            if (foodAmount == null) {
                break missingId;
            }

            id = R.id.food_amount_title_container;
            LinearLayout foodAmountTitleContainer = ViewBindings.findChildViewById(rootView, id);
            if (foodAmountTitleContainer == null) {
                break missingId;
            }

            id = R.id.food_data_recycler_view;
            RecyclerView foodDataRecyclerView = ViewBindings.findChildViewById(rootView, id);
            if (foodDataRecyclerView == null) {
                break missingId;
            }

            id = R.id.food_name;
            TextView foodName = ViewBindings.findChildViewById(rootView, id);
            if (foodName == null) {
                break missingId;
            }

            // rootView must itself be a LinearLayout, or this cast throws ClassCastException even
            // after all six lookups have succeeded.
            return new FragmentShoppingListBinding((LinearLayout) rootView, daysRecyclerView, descriptionTxt,
                    foodAmount, foodAmountTitleContainer, foodDataRecyclerView, foodName);
        }
        // id still holds the value assigned just before the break, and getResourceName turns it
        // into its full "package:id/name" form for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
