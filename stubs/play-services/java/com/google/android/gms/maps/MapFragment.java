/*
 * Stand-in for the Google Play services client library (com.google.android.gms),
 * written from the calls this app makes. Here MapFragment is a platform
 * android.app.Fragment whose view is an empty FrameLayout (no map tiles are
 * drawn); getMapAsync posts the callback to the main looper and always hands
 * over the same GoogleMap for this fragment.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(getMap());
            }
        });
    }

    /** Test helper (the real library's old, removed getMap()): this fragment's GoogleMap, made on first use. */
    public GoogleMap getMap() {
        if (map == null) {
            Context context = getActivity() != null ? getActivity().getApplicationContext() : null;
            map = new GoogleMap(context);
        }
        return map;
    }
}
