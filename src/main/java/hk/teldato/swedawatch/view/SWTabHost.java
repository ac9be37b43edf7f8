package hk.teldato.swedawatch.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;

import hk.teldato.swedawatch.fragment.WatchSubFragment.WatchSubFragment;

/**
 * Tab host without TabWidget; supports tab buttons in any location.
 */
public class SWTabHost {
    private static final String TAG = "SWTabHost";
    /**
     * The fragment of this tab index is dropped after the tab is left, so it is built again on its
     * next visit.
     */
    private static int TAB_INDEX_CAMERA = 3;
    private FragmentActivity mActivity;
    private View mTabWidget;
    private int mContentId;
    private TabInfo[] mTabs;
    private int mCurrentTab;

    /**
     * @param activity containing bottombar and fragment display area
     * @param tabButtons views contained in the bottombar
     * @param contentId id of fragment display area
     * @param fragmentClasses corresponding class of each tabButtons. Index according to that of tabButtons
     */
    public SWTabHost(FragmentActivity activity, View tabButtons, int contentId, Class... fragmentClasses){
        mActivity = activity;
        mTabWidget = tabButtons;
        mContentId = contentId;

        // One TabInfo per fragment class. Button ids stay 0 until setTabButton() is called on each
        // entry through getTab(), before setup().
        mTabs = new TabInfo[fragmentClasses.length];
        for (int i=0; i<mTabs.length; i++) {
            mTabs[i] = new TabInfo(fragmentClasses[i]);
        }
        // -1 means no tab is shown, so the first changeTab(0) always runs and has no previous tab
        // to detach.
        mCurrentTab = -1;
    }

    /**
     * Invoke after setTabButton() for each tabButtons
     */
    public void setup(){
        final int len = mTabs.length;
        for (int i=0; i<len; i++) {
            // A final copy of the index, so each listener switches to its own tab.
            final int index = i;
            final TabInfo tab = mTabs[i];
            View tabIndicatorView = mTabWidget.findViewById(tab.buttonId);
            tabIndicatorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeTab(index);
                }
            });
        }

        // display first fragment at first
        changeTab(0);
    }

    /**
     * Does nothing if tabNum is already shown. Otherwise, in one transaction, it detaches the old
     * fragment (removes it if it is the camera's), removes the watch subfragment, then adds or
     * reattaches the new fragment.
     */
    private void changeTab(int tabNum) {

        if (tabNum != mCurrentTab) {

            TabInfo lastTab = null;
            // The bounds check skips the first call, where mCurrentTab is still -1.
            if (mCurrentTab >= 0 && mCurrentTab < mTabs.length) {
                lastTab = mTabs[mCurrentTab];
                View lastTabButton = mTabWidget.findViewById(mTabs[mCurrentTab].buttonId);
                if (lastTabButton != null) {
                    lastTabButton.setSelected(false);
                }
            }
            final TabInfo newTab = mTabs[tabNum];

            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                    android.R.anim.fade_in, android.R.anim.fade_out);

            if (lastTab != null) {
                Log.d(TAG, "detach lastFragment: " + lastTab + " .fragment: " + lastTab.fragment);
                // Detaching keeps the instance in TabInfo, so a later visit can reattach it
                // without recreating it. The camera tab's instance is built again on its next
                // visit, so it is removed instead.
                if (mCurrentTab == TAB_INDEX_CAMERA) {
                    ft.remove(lastTab.fragment);
                } else {
                    ft.detach(lastTab.fragment);
                }
            }

            // remove the watch subfragment and clear the back stack
            WatchSubFragment watchSubFragment = (WatchSubFragment)mActivity.getSupportFragmentManager().findFragmentByTag(WatchSubFragment.TAG_SUBFRAGMENT);
            Log.d(TAG, "changeTab - watchSubFragment: " + watchSubFragment);
            if (watchSubFragment != null) {
                ft.remove(watchSubFragment);
            }

            // Pops synchronously until the back stack is empty, so no entry from the previous tab
            // remains.
            while(mActivity.getSupportFragmentManager().getBackStackEntryCount() != 0) {
                mActivity.getSupportFragmentManager().popBackStackImmediate();
            }

            // First visit creates the fragment and adds it, tagged with its class simple name;
            // later visits reattach the stored instance.
            if (newTab.fragment == null) {
                newTab.fragment = Fragment.instantiate(mActivity, newTab
                        .fragmentClass.getName());
                ft.add(mContentId, newTab.fragment, newTab.fragmentClass.getSimpleName());
            } else {
                Log.d(TAG, "attach newFragment: " + newTab + " .fragment: " + newTab.fragment);
                ft.attach(newTab.fragment);
            }

            // Saved so the camera check below refers to the tab being left, not the new one.
            int lastTabNumId = mCurrentTab;
            mCurrentTab = tabNum;

            View newTabButton = mTabWidget.findViewById(mTabs[mCurrentTab].buttonId);
            if (newTabButton != null) {
                newTabButton.setSelected(true);
            }
            ft.commit();
            mActivity.getSupportFragmentManager().executePendingTransactions();

            // the fragment of the camera tab is recreated each time it is shown
            if (lastTabNumId == TAB_INDEX_CAMERA) {
                // A null fragment makes the next visit go through the create-and-add branch.
                mTabs[lastTabNumId].fragment = null;
            }
        }
    }

    public TabInfo getTab(int index) {
        return mTabs[index];
    }

    /**
     * Container for views in the bottom bar
     */
    public static final class TabInfo{
        Class fragmentClass;
        int buttonId;
        Fragment fragment;

        TabInfo(Class fragmentClass){
            this.fragmentClass = fragmentClass;
        }

        /**
         * Returns this so the call can be chained after getTab().
         */
        public TabInfo setTabButton(int buttonId){
            this.buttonId = buttonId;
            return this;
        }
    }

}
