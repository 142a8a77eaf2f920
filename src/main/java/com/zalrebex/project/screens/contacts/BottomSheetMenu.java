/*
 * Builds its view in code: a vertical LinearLayout with a centred title above a ListView on the
 * given adapter. The adapter, listeners and title are read only when the view is created, so they
 * must be set before the sheet is shown. A row tap calls onClick with the row's position and then
 * dismisses. Every dismissal, whether by a tap or not, calls onBottomSheetDismiss on the click
 * listener and on the dismiss listener, whichever of them are set.
 */
package com.zalrebex.project.screens.contacts;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.zalrebex.project.interfaces.BottomSheetClickListener;
import com.zalrebex.project.utils.ProjectUtils;

/**
 * A menu that slides up from the bottom: an optional title over the rows of the adapter. A tap
 * on a row reports its position to the listener and closes the menu. With the argument
 * "DimAmountMinValue" the screen behind is not darkened.
 */
public class BottomSheetMenu extends BottomSheetDialogFragment {

    /** The menu was closed, by a choice or otherwise. */
    public interface BottomSheetDismissListener {
        void onBottomSheetDismiss();
    }

    /**
     * Held only in this field and not in the arguments, so it is not kept when the fragment is
     * re-created.
     */
    private ListAdapter adapter;
    private BottomSheetClickListener onItemClickListener;
    private BottomSheetDismissListener onDismissListener;
    private String title;
    /**
     * On by default; the title still shows only when setTitle has given one.
     */
    private boolean hasTitle = true;

    public ListAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
    }

    public void setOnItemClickListener(BottomSheetClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void setOnDismissListener(BottomSheetDismissListener listener) {
        this.onDismissListener = listener;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setHasTitle(boolean hasTitle) {
        this.hasTitle = hasTitle;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        if (hasTitle && title != null) {
            TextView titleView = new TextView(getContext());
            titleView.setText(title);
            titleView.setGravity(Gravity.CENTER);
            titleView.setTextSize(16f);
            // 16 dp on every side, converted to pixels for the screen's density.
            int padding = ProjectUtils.dpToPx(16);
            titleView.setPadding(padding, padding, padding, padding);
            root.addView(titleView);
        }
        ListView list = new ListView(getContext());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (onItemClickListener != null) {
                // The position counts from 0 in the adapter's order, since the list has no header
                // rows.
                onItemClickListener.onClick(position);
            }
            // Allowing state loss lets a tap close the sheet even after the host has saved its
            // state, where a plain dismiss would throw.
            dismissAllowingStateLoss();
        });
        root.addView(list);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // The flag comes from the arguments, so it survives re-creation, unlike the fields set
        // through the setters.
        if (dialog != null && dialog.getWindow() != null && getArguments() != null
                && getArguments().getBoolean("DimAmountMinValue", false)) {
            // A dim amount of zero leaves the screen behind at full brightness.
            dialog.getWindow().setDimAmount(0f);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // The click listener also hears of the dismissal, so a choice produces onClick first and
        // onBottomSheetDismiss after it.
        if (onItemClickListener != null) {
            onItemClickListener.onBottomSheetDismiss();
        }
        if (onDismissListener != null) {
            onDismissListener.onBottomSheetDismiss();
        }
    }
}
