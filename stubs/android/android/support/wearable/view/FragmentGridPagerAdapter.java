// Stand-in for the wearable support library's FragmentGridPagerAdapter: each page is a platform
// Fragment in the page container. A destroyed page is detached (its view goes, the fragment stays)
// and attached again when it comes back to the same place; a fragment that changes place is
// removed and added there.
package android.support.wearable.view;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.ViewGroup;

public abstract class FragmentGridPagerAdapter extends GridPagerAdapter
{
    private final FragmentManager mFragmentManager;
    private FragmentTransaction   mTransaction;

    public FragmentGridPagerAdapter(FragmentManager fragmentManager)
    {
        mFragmentManager = fragmentManager;
    }

    public abstract Fragment getFragment(int row, int column);

    @Override
    protected Object instantiateItem(ViewGroup container, int row, int column)
    {
        Fragment fragment = getFragment(row, column);
        if (fragment.isDetached() && fragment.getId() == container.getId())
        {
            transaction().attach(fragment);
        }
        else
        {
            if (fragment.getFragmentManager() != null)
            {
                mFragmentManager.beginTransaction().remove(fragment).commitNowAllowingStateLoss();
            }
            transaction().add(container.getId(), fragment);
        }
        return fragment;
    }

    @Override
    protected void destroyItem(ViewGroup container, int row, int column, Object object)
    {
        transaction().detach((Fragment) object);
    }

    @Override
    protected void finishUpdate(ViewGroup container)
    {
        if (mTransaction != null)
        {
            mTransaction.commitAllowingStateLoss();
            mTransaction = null;
            mFragmentManager.executePendingTransactions();
        }
    }

    private FragmentTransaction transaction()
    {
        if (mTransaction == null)
        {
            mTransaction = mFragmentManager.beginTransaction();
        }
        return mTransaction;
    }
}
