/*
 * Wraps the main activity's layout in one object that holds typed references to its five buttons
 * and three status texts. The inflate methods build the layout from its resource and optionally
 * add it to a parent, then hand the root to bind. bind looks up each required child by resource id
 * in a fixed order and builds the object only when all eight are found. The first missing view
 * stops the lookup with a NullPointerException naming that view's resource. Callers reach the
 * inflated tree through getRoot.
 */
package net.tw111.typevoice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.tw111.typevoice.R;

/**
 * View binding for res/layout/activity_main.xml.
 */
@SuppressWarnings("PMD.CommentRequired")
public final class ActivityMainBinding implements ViewBinding {
    /**
     * Holds the view given to bind after it is cast to LinearLayout. Every child field below was
     * found inside this view.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull public final Button btnAccessibility;
    @NonNull public final Button btnMic;
    @NonNull public final Button btnOverlay;
    @NonNull public final Button btnStart;
    @NonNull public final Button btnStop;
    @NonNull public final TextView step1Status;
    @NonNull public final TextView step2Status;
    @NonNull public final TextView step3Status;

    private ActivityMainBinding(@NonNull LinearLayout rootView,
                                @NonNull Button btnAccessibility,
                                @NonNull Button btnMic,
                                @NonNull Button btnOverlay,
                                @NonNull Button btnStart,
                                @NonNull Button btnStop,
                                @NonNull TextView step1Status,
                                @NonNull TextView step2Status,
                                @NonNull TextView step3Status) {
        this.rootView = rootView;
        this.btnAccessibility = btnAccessibility;
        this.btnMic = btnMic;
        this.btnOverlay = btnOverlay;
        this.btnStart = btnStart;
        this.btnStop = btnStop;
        this.step1Status = step1Status;
        this.step2Status = step2Status;
        this.step3Status = step3Status;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent and without attaching. The layout's root layout parameters
        // therefore come from no parent.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
                                              @Nullable ViewGroup parent,
                                              boolean attachToParent) {
        // Inflating with attach set to false makes inflate return the layout's own root rather
        // than the parent. That root is what bind needs, so attaching is done as a separate step.
        // When attachToParent is true, parent must be non-null, or addView throws a
        // NullPointerException.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View view) {
        // id always holds the id of the most recent lookup. When a lookup returns null, control
        // falls through to the throw with that id still set. For example, if btnStart is missing,
        // id is still R.id.btnStart, and the message names that resource.
        int id = R.id.btnAccessibility;
        // Each lookup runs only after the previous one succeeded. So the order btnAccessibility,
        // btnMic, btnOverlay, btnStart, btnStop, step1Status, step2Status, step3Status decides
        // which missing view gets reported first.
        Button btnAccessibility = ViewBindings.findChildViewById(view, id);
        if (btnAccessibility != null) {
            id = R.id.btnMic;
            Button btnMic = ViewBindings.findChildViewById(view, id);
            if (btnMic != null) {
                id = R.id.btnOverlay;
                Button btnOverlay = ViewBindings.findChildViewById(view, id);
                if (btnOverlay != null) {
                    id = R.id.btnStart;
                    Button btnStart = ViewBindings.findChildViewById(view, id);
                    if (btnStart != null) {
                        id = R.id.btnStop;
                        Button btnStop = ViewBindings.findChildViewById(view, id);
                        if (btnStop != null) {
                            id = R.id.step1Status;
                            TextView step1Status = ViewBindings.findChildViewById(view, id);
                            if (step1Status != null) {
                                id = R.id.step2Status;
                                TextView step2Status = ViewBindings.findChildViewById(view, id);
                                if (step2Status != null) {
                                    id = R.id.step3Status;
                                    TextView step3Status = ViewBindings.findChildViewById(view, id);
                                    if (step3Status != null) {
                                        // The cast requires the bound view to be a LinearLayout.
                                        // Any other root type throws a ClassCastException here,
                                        // even after all eight children were found.
                                        return new ActivityMainBinding(
                                                (LinearLayout) view,
                                                btnAccessibility,
                                                btnMic,
                                                btnOverlay,
                                                btnStart,
                                                btnStop,
                                                step1Status,
                                                step2Status,
                                                step3Status);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // This line runs only when some lookup returned null. The view's resources turn the
        // remembered id into its full resource name for the message.
        throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
    }
}
