/*
 * Shows one help page inside a pager, choosing one of four layouts from a page number kept in the
 * fragment's arguments. The number is written by the one-argument constructor and read back when
 * the view is created, so a fragment rebuilt through the empty constructor still shows the same
 * page.
 */
package com.ixsavo.control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.vallavo.p2pclient.R;

public class YjHelpOneFragment extends Fragment {

    private  View view;
    private int helpFragment;
    /**
     * Odd values are portrait and even values are landscape; 1 and 2 are the first page, 3 and 4
     * the second.
     */
    public final static int helpFragmentOne_portrait = 1;
    public final static int helpFragmentOne_landscape = 2;
    public final static int helpFragmentTwo_portrait = 3;
    public final static int helpFragmentTwo_landscape = 4;

    /** Used by the fragment manager when it rebuilds the page; the page number comes back from the arguments. */
    public YjHelpOneFragment() {
    }

    /**
     * Storing the number in the arguments bundle rather than a field is what lets it survive the
     * fragment being re-created.
     */
    public YjHelpOneFragment(int helpFragment) {
        Bundle arguments = new Bundle();
        arguments.putInt("helpFragment", helpFragment);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        helpFragment = getArguments().getInt("helpFragment");
        // A number other than 1 to 4 inflates nothing, so the method returns the field's earlier
        // value, which is null on a fresh instance.
        if(helpFragment==helpFragmentOne_landscape){
            view = inflater.inflate(R.layout.yj_framgent_help_one_landscape, container, false);
        }else if(helpFragment==helpFragmentOne_portrait){
            view = inflater.inflate(R.layout.yj_framgent_help_one, container, false);
        }
        else if(helpFragment==helpFragmentTwo_portrait){
            view = inflater.inflate(R.layout.yj_framgent_help_two, container, false);
        }
        else if(helpFragment==helpFragmentTwo_landscape){
            view = inflater.inflate(R.layout.yj_framgent_help_two_landscape, container, false);
        }
        return view;
    }

}
