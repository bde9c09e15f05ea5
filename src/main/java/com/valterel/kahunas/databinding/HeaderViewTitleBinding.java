/*
 * Wraps the header title layout, whose root is a ConstraintLayout, and holds its back, cancel and
 * next text buttons, download image button, main title and progress bar as final fields. Every
 * inflate path ends in bind, which resolves the views by id one after another; a binding is only
 * created when all six are found, so no field is ever null. Callers inflate or bind once, then
 * read the fields and getRoot for the header's root.
 */
package com.valterel.kahunas.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valterel.kahunas.R;

/**
 * Instances come only from bind, through inflate or directly on an existing view tree, since the
 * constructor is private.
 */
public final class HeaderViewTitleBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final TextView headerBackBtn;

    @NonNull
    public final TextView headerCancelBtn;

    @NonNull
    public final ImageButton headerDownloadListBtn;

    @NonNull
    public final TextView headerMainTitle;

    @NonNull
    public final TextView headerNextBtn;

    @NonNull
    public final ProgressBar headerProgressBar;

    private HeaderViewTitleBinding(@NonNull ConstraintLayout rootView, @NonNull TextView headerBackBtn,
            @NonNull TextView headerCancelBtn, @NonNull ImageButton headerDownloadListBtn,
            @NonNull TextView headerMainTitle, @NonNull TextView headerNextBtn,
            @NonNull ProgressBar headerProgressBar) {
        this.rootView = rootView;
        this.headerBackBtn = headerBackBtn;
        this.headerCancelBtn = headerCancelBtn;
        this.headerDownloadListBtn = headerDownloadListBtn;
        this.headerMainTitle = headerMainTitle;
        this.headerNextBtn = headerNextBtn;
        this.headerProgressBar = headerProgressBar;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static HeaderViewTitleBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent and without attaching, so the root keeps no container layout
        // params until added elsewhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static HeaderViewTitleBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is always false here; the parent only supplies layout params, and the
        // addView below does the attaching, so the root is never added twice.
        View root = inflater.inflate(R.layout.header_view_title, parent, false);
        // A true attachToParent needs a non-null parent, because addView is called on it without a
        // check.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static HeaderViewTitleBinding bind(@NonNull View rootView) {
        // A missing view breaks out with its id kept for the error message.
        int id;
        missingId: {
            id = R.id.header_back_btn;
            // Views are checked in field order and the first missing one ends the search, so a
            // layout lacking both header_cancel_btn and header_progress_bar reports
            // header_cancel_btn.
            TextView headerBackBtn = ViewBindings.findChildViewById(rootView, id);
            if (headerBackBtn == null) {
                break missingId;
            }

            id = R.id.header_cancel_btn;
            TextView headerCancelBtn = ViewBindings.findChildViewById(rootView, id);
            if (headerCancelBtn == null) {
                break missingId;
            }

            id = R.id.header_download_list_btn;
            ImageButton headerDownloadListBtn = ViewBindings.findChildViewById(rootView, id);
            if (headerDownloadListBtn == null) {
                break missingId;
            }

            id = R.id.header_main_title;
            TextView headerMainTitle = ViewBindings.findChildViewById(rootView, id);
            if (headerMainTitle == null) {
                break missingId;
            }

            id = R.id.header_next_btn;
            TextView headerNextBtn = ViewBindings.findChildViewById(rootView, id);
            if (headerNextBtn == null) {
                break missingId;
            }

            id = R.id.header_progress_bar;
            ProgressBar headerProgressBar = ViewBindings.findChildViewById(rootView, id);
            if (headerProgressBar == null) {
                break missingId;
            }

            // The root must be a ConstraintLayout; otherwise this cast throws ClassCastException
            // after every lookup has passed.
            return new HeaderViewTitleBinding((ConstraintLayout) rootView, headerBackBtn, headerCancelBtn,
                    headerDownloadListBtn, headerMainTitle, headerNextBtn, headerProgressBar);
        }
        // The id left from the failed step becomes its full resource name, such as
        // "package:id/header_next_btn", for the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
