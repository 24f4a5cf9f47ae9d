/*
 * Shows the calendar layout as a support fragment and reports a screen view to Google Analytics
 * each time it resumes. The analytics tracker is passed in through newInstance and kept in a
 * static field, and the host activity must implement OnFragmentInteractionListener.
 */
package com.galmetra.periodtracker;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class CalendarFragment extends android.support.v4.app.Fragment {
    /**
     * Static, so it is shared by every instance and must be set through newInstance before any
     * instance resumes, because onResume dereferences it without a null check.
     */
    protected static Tracker tracker;
    private OnFragmentInteractionListener listener;

    public CalendarFragment() {
        // Required empty public constructor
    }

    public static CalendarFragment newInstance(Activity activity, Tracker tracker) {
        CalendarFragment fragment = new CalendarFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        CalendarFragment.tracker = tracker;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_calendar, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host does not implement the listener, attaching fails at once with a
        // RuntimeException, so listener is never left null.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference on detach means the fragment no longer refers to a host it has
        // left.
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume sends one screen-view hit under this fixed name.
        tracker.setScreenName("CalendarFragment");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Declares no methods, so the host only has to implement it to pass the onAttach check.
     */
    public interface OnFragmentInteractionListener {
    }
}
