/*
 * Wires up to four menu buttons found under a source view to actions on a CircularMenu, and later
 * undoes that wiring. The constructor looks up each button by id, and only buttons that exist get
 * a click listener and a stored reference. unbind clears the target and then detaches each stored
 * listener. unbind may run only once per instance, because a second call finds the target null and
 * throws.
 */
package com.prirebex.auto.floating;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;

import com.prirebex.auto.R;

public class CircularMenu_ViewBinding implements Unbinder {
    /**
     * Set by the constructor and nulled by unbind; a null value here marks the bindings as already
     * cleared.
     */
    private CircularMenu target;

    /**
     * These are kept only so unbind can remove the listeners, and each stays null when its id is
     * absent from the source view.
     */
    private View btnMenuExitView;
    private View btnMenuBackView;
    private View btnMenuStartView;
    private View btnMenuStopView;

    public CircularMenu_ViewBinding(CircularMenu target, View source) {
        this.target = target;

        // A missing button is skipped rather than treated as an error, so a layout may omit any of
        // the four.
        View view = source.findViewById(R.id.btnMenuStart);
        if (null != view) {
            this.btnMenuStartView = view;
            // ButterKnife's DebouncingOnClickListener suppresses rapid repeat clicks, so a double
            // tap calls startScripts once rather than twice.
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.startScripts();
                }
            });
        }
        view = source.findViewById(R.id.btnMenuStop);
        if (null != view) {
            this.btnMenuStopView = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.stopAllScripts();
                }
            });
        }
        view = source.findViewById(R.id.btnMenuBack);
        if (null != view) {
            this.btnMenuBackView = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.backHome();
                }
            });
        }
        view = source.findViewById(R.id.btnMenuExit);
        if (null != view) {
            this.btnMenuExitView = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.close();
                }
            });
        }
    }

    @Override
    public void unbind() {
        CircularMenu target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Each view is unhooked by setting a null listener and then dropped, so the binding no
        // longer holds a reference to it.
        if (null != this.btnMenuStartView) {
            this.btnMenuStartView.setOnClickListener(null);
            this.btnMenuStartView = null;
        }
        if (null != this.btnMenuStopView) {
            this.btnMenuStopView.setOnClickListener(null);
            this.btnMenuStopView = null;
        }
        if (null != this.btnMenuBackView) {
            this.btnMenuBackView.setOnClickListener(null);
            this.btnMenuBackView = null;
        }
        if (null != this.btnMenuExitView) {
            this.btnMenuExitView.setOnClickListener(null);
            this.btnMenuExitView = null;
        }
    }
}
