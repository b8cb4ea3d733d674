/*
 * An empty Fragment subclass with no members or behaviour of its own.
 */
package com.ixnozo.momentummobile;

import android.app.Fragment;

public class HomeFragment extends Fragment {
}
