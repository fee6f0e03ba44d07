package object.p2pipcam.utils;

import androidx.fragment.app.Fragment;

/**
 * Base of the home tab pages.
 */
public class FzFragment extends Fragment {

    public FzFragment() {
    }
}
