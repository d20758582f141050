/*
 * Gives typed access to the main screen's views. inflate loads activity_main without attaching it,
 * adds it to the parent when asked, and then calls bind. bind passes each id to findViewById in a
 * fixed order and takes a null result as a missing view. It builds the binding only when all ten are
 * found, with the root cast to ScrollView, and otherwise throws naming the first view that is
 * missing.
 */
package com.norberia.bridge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norberia.bridge.R;

/**
 * View binding for the activity_main layout: the main screen's root and the views on it.
 */
public final class ActivityMainBinding {
    /**
     * Filled from the view passed to bind, so bind needs a ScrollView root.
     */
    private final ScrollView rootView;

    public final TextView addressText;

    public final Button batteryButton;

    public final TextView codeText;

    public final Button copyCodeButton;

    public final Button libraryButton;

    public final Button newCodeButton;

    public final Button startButton;

    public final TextView stateText;

    public final Button stopButton;

    public final TextView versionText;

    private ActivityMainBinding(ScrollView rootView, TextView addressText, Button batteryButton, TextView codeText,
                                Button copyCodeButton, Button libraryButton, Button newCodeButton, Button startButton, TextView stateText,
                                Button stopButton, TextView versionText) {
        this.rootView = rootView;
        this.addressText = addressText;
        this.batteryButton = batteryButton;
        this.codeText = codeText;
        this.copyCodeButton = copyCodeButton;
        this.libraryButton = libraryButton;
        this.newCodeButton = newCodeButton;
        this.startButton = startButton;
        this.stateText = stateText;
        this.stopButton = stopButton;
        this.versionText = versionText;
    }

    /**
     * The lookups run from addressText to versionText, and the first missing view stops the chain.
     */
    public static ActivityMainBinding bind(View view) {
        // Holds the id of the view being looked up, so a missing one can be named.
        int id = R.id.addressText;
        TextView addressTextView = view.findViewById(id);
        if (addressTextView != null) {
            id = R.id.batteryButton;
            Button batteryButtonView = view.findViewById(id);
            if (batteryButtonView != null) {
                id = R.id.codeText;
                TextView codeTextView = view.findViewById(id);
                if (codeTextView != null) {
                    id = R.id.copyCodeButton;
                    Button copyCodeButtonView = view.findViewById(id);
                    if (copyCodeButtonView != null) {
                        id = R.id.libraryButton;
                        Button libraryButtonView = view.findViewById(id);
                        if (libraryButtonView != null) {
                            id = R.id.newCodeButton;
                            Button newCodeButtonView = view.findViewById(id);
                            if (newCodeButtonView != null) {
                                id = R.id.startButton;
                                Button startButtonView = view.findViewById(id);
                                if (startButtonView != null) {
                                    id = R.id.stateText;
                                    TextView stateTextView = view.findViewById(id);
                                    if (stateTextView != null) {
                                        id = R.id.stopButton;
                                        Button stopButtonView = view.findViewById(id);
                                        if (stopButtonView != null) {
                                            id = R.id.versionText;
                                            TextView versionTextView = view.findViewById(id);
                                            if (versionTextView != null) {
                                                // The root is cast only after all ten views are
                                                // found, so a root that is not a ScrollView throws
                                                // ClassCastException here.
                                                return new ActivityMainBinding((ScrollView) view, addressTextView,
                                                        batteryButtonView, codeTextView, copyCodeButtonView,
                                                        libraryButtonView, newCodeButtonView, startButtonView,
                                                        stateTextView, stopButtonView, versionTextView);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached after any null lookup; id then holds that view's id, so a missing
        // stateText gives a message with stateText's resource name.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    /**
     * Builds a root with no parent, which the caller must attach itself.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The view is always inflated unattached, and this method adds it; attachToParent true
        // with a null parent would throw at addView.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after the root has been added, so a missing view throws with the root already
        // in the parent.
        return bind(root);
    }

    public ScrollView getRoot() {
        return rootView;
    }
}
