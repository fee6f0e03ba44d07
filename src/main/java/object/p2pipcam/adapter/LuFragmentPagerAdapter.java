package object.p2pipcam.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Pager adapter whose pages come from a callback: the host hands out the fragments and their
 * count, and is told of every page the pager instantiates.
 */
public class LuFragmentPagerAdapter extends FragmentPagerAdapter
{
    private LuFragmentPagerAdapterCallback mInterface = null;

    public interface LuFragmentPagerAdapterCallback
    {
        Fragment willGetItem(int position);

        int willGetCount();

        void willInstantiateItem(Object object, int position);
    }

    public LuFragmentPagerAdapter(FragmentManager fm, int behavior)
    {
        super(fm, behavior);
    }

    public void setInterface(LuFragmentPagerAdapterCallback anInterface)
    {
        mInterface = anInterface;
    }

    /**
     * Only asked for while getCount() is above zero, which needs a callback.
     */
    @Override
    public Fragment getItem(int position)
    {
        return mInterface.willGetItem(position);
    }

    /**
     * No callback means no pages.
     */
    @Override
    public int getCount()
    {
        if (mInterface == null) {
            return 0;
        }
        return mInterface.willGetCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        Object object = super.instantiateItem(container, position);
        if (mInterface != null) {
            mInterface.willInstantiateItem(object, position);
        }
        return object;
    }
}
