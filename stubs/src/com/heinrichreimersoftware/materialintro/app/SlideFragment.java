/*
 * Stand-in for the intro library's slide (com.heinrichreimersoftware.materialintro), which no
 * registry here serves: a support Fragment that lets the intro move on unless a slide says no.
 */
package com.heinrichreimersoftware.materialintro.app;

import android.support.v4.app.Fragment;

public class SlideFragment extends Fragment {
    public boolean canGoForward() {
        return true;
    }
}
