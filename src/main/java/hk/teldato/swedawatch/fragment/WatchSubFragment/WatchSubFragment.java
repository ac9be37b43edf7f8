/*
 * Base for the screens shown inside the watch container: onCreateView builds a shared frame with a
 * title bar and a content area, filling both through hooks that subclasses implement. The nested
 * list adapter lays out the rows every such screen shares and hands the remaining rows to the
 * subclass. While a screen is resumed it registers a button callback with the service owned by the
 * host activity and drops it again on pause. gotoFragment swaps the current screen for another one
 * through a fragment transaction.
 */
package hk.teldato.swedawatch.fragment.WatchSubFragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import hk.teldato.swedawatch.R;
import hk.teldato.swedawatch.activity.SWActivity;
import hk.teldato.swedawatch.fragment.SWFragment;
import hk.teldato.swedawatch.fragment.WatchFragment;
import hk.teldato.swedawatch.model.Model;
import hk.teldato.swedawatch.service.SWService;
import hk.teldato.swedawatch.util.ClassExtensionUtil;
import hk.teldato.swedawatch.util.SWUtil;

public abstract class WatchSubFragment extends SWFragment {
    private static final String TAG = "WatchSubFragment";
    /**
     * Tag used when gotoFragment adds a new sub-fragment, also naming its back-stack entry.
     */
    public static final String TAG_SUBFRAGMENT = TAG + "_Subfragment";

	private WatchFragment parentFragment;
    public void setParentFragment(WatchFragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedState) {
        View contentView = inflater.inflate(R.layout.fragment_watch_sub, container, false);

        //Set Title content
        RelativeLayout titleBar = (RelativeLayout) contentView.findViewById(R.id.WatchSubTitleBar);
        // A null title means the subclass draws its own bar: the view from onSetTitleBar is added
        // and the standard title, colour, background and right item are skipped.
        String title = onSetTitleBarTitle();
        if(title==null) {
            titleBar.addView(onSetTitleBar(inflater));
        } else {
            TextView tvTitle = (TextView) contentView.findViewById(R.id.WatchSubTitle);
            tvTitle.setText(title);
            tvTitle.setTextColor(Color.WHITE);
            titleBar.setBackgroundResource(onSetTitleBarBackgroundResource());
            View rightItem = onSetTitleBarRightItem();
            // The right item is optional; when given it fills the right-hand frame.
            if(rightItem!=null) {
                FrameLayout right = (FrameLayout) contentView.findViewById(R.id.WatchSubTitleBarRightItem);
                right.addView(rightItem, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }

        //Set Content
        FrameLayout subcontentView = (FrameLayout) contentView.findViewById(R.id.WatchSubContent);
        // onSetContentView is called here, once per view creation, and its view fills the content
        // frame.
        subcontentView.addView(onSetContentView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return contentView;
    }

    protected abstract String onSetTitleBarTitle();
    protected abstract int onSetTitleBarBackgroundResource();
    protected View onSetTitleBarRightItem() {
        return null;
    }
    /**
     * Default custom bar, used only when the title is null, is an empty View.
     */
    protected View onSetTitleBar(LayoutInflater inflater) {
        return new View(getActivity());
    }
    protected abstract View onSetContentView();

    @Override
	public void onResume() {
		super.onResume();
        SWService service = null;
        // getActivity can be null here; the cast assumes the host is an SWActivity, and a missing
        // service simply skips registration.
        if (getActivity() != null) {
            service = ((SWActivity) getActivity()).getService();
        }
        if (service != null) {
            // The callback registered here stays with the service until onPause unregisters it, so
            // it is only active while this screen is resumed.
            service.registerButtonCallback(new SWUtil.DefaultButtonCallback(getActivity()));
        }
    }

	@Override
	public void onPause() {
		super.onPause();
        SWService service = null;
        if (getActivity() != null) {
            service = ((SWActivity) getActivity()).getService();
        }
        if (service != null) {
            service.unregisterButtonCallback();
        }
	}

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the shared marker that subclasses such as PostFragment set when they build their
        // content.
        WatchFragment.currentSubFragment = -1;
    }

    //Open another subfragment
    protected WatchSubFragment gotoFragment(WatchSubFragment fragment, Class clazz) {
        return gotoFragment(fragment, clazz, null);
    }

    protected WatchSubFragment gotoFragment(WatchSubFragment fragment, Class clazz, Object... args) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // The custom animations fade views both for the forward move and for its reversal when
        // popped.
        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
        // In the add branch the transaction goes on the back stack, so popping it reverses the
        // detach and reattaches this screen.
        ft.detach(this);
        // A new instance is built from clazz and args when no fragment is passed or the manager
        // holds none tagged with clazz's simple name; otherwise the given fragment is attached
        // again.
        if(fragment==null || getFragmentManager().findFragmentByTag(clazz.getSimpleName()) == null) {
            try {
                fragment = (WatchSubFragment) ClassExtensionUtil.newInstance(clazz, args);
            } catch (Exception e) {
                e.printStackTrace();
            }
            ft.add(R.id.FrameContainer, fragment, TAG_SUBFRAGMENT).addToBackStack(TAG_SUBFRAGMENT);
        } else {
            ft.attach(fragment);
        }
        ft.commit();
        return fragment;
    }

    /**
     * Fixed list layout: row 0 is the alerts header, rows 1 and 2 the sound and vibration
     * switches, row 3 the events header, then getExtraCount subclass rows. For example, with three
     * extras getCount is 7 and row 5 is built by getExtraView(1).
     */
    static abstract class WatchSubFragmentListAdapter extends BaseAdapter {
        protected Context context;

        protected WatchSubFragmentListAdapter(Context context){
            this.context = context;
        }

        @Override
        public int getCount() {
            return 4+getExtraCount();
        }

        @Override
        public Object getItem(int position) {
            // Rows carry no data objects; the adapter is only used to build views.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View retView;
            // convertView is ignored: each row is inflated anew for its position, since rows
            // differ in layout and listeners.
            switch(position) {
                case 0:
                    retView = getFirstHeader();
                    break;
                case 3:
                    retView = getSecondHeader();
                    break;
                case 1:
                case 2:
                    retView = View.inflate(context, R.layout.cell_switch_icon_button, null);
                    retView.findViewById(R.id.Button) .setVisibility(View.GONE);
                    ImageView iconView = (ImageView) retView.findViewById(R.id.Icon);
                    // Row 1 is sound and row 2 vibration; both preferences default to on when
                    // never stored.
                    iconView.setImageResource(position==1?R.drawable.alert_sound:R.drawable.alert_vibrate);
                    TextView title = (TextView) retView.findViewById(R.id.Title);
                    title.setText(position==1?R.string.sound:R.string.vibration);
                    Switch toggle = (Switch) retView.findViewById(R.id.Switch);
                    // set the stored state before attaching the listener so it is not written back
                    toggle.setChecked(position==1 ? Model.getInstance().getPreference(getPreferenceKeyForAlarm(), true)
                            : Model.getInstance().getPreference(getPreferenceKeyForVibration(), true));
                    toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // position is captured per row, so each listener writes only its own
                            // key.
                            Model.getInstance().setPreference(position==1 ? getPreferenceKeyForAlarm() : getPreferenceKeyForVibration(), isChecked);
                        }
                    });
                    break;
                default:
                    // Extra rows are renumbered from 0 and get no convertView.
                    retView = getExtraView(position-4, null);
            }
            return retView;
        }

        protected abstract int getExtraCount();
        protected abstract View getExtraView(int position, View convertView);
        protected abstract String getPreferenceKeyForVibration();
        protected abstract String getPreferenceKeyForAlarm();

        protected View getHeaderViewWithDefaultStyle() {
            return View.inflate(context, R.layout.header_row, null);
        }

        protected View getFirstHeader() {
            View view = getHeaderViewWithDefaultStyle();
            TextView title = (TextView) view.findViewById(R.id.Title);
            // Header text is read through Model.applicationContext rather than the adapter's
            // context.
            title.setText(Model.applicationContext.getString(R.string.alerts));
            title.setTextColor(Color.BLACK);
            return view;
        }

        protected View getSecondHeader() {
            View view = getHeaderViewWithDefaultStyle();
            TextView title = (TextView) view.findViewById(R.id.Title);
            title.setText(Model.applicationContext.getString(R.string.events));
            title.setTextColor(Color.BLACK);
            return view;
        }

        /**
         * Builds a listener that stores each checked change under key, for subclasses wiring their
         * own switches.
         */
        protected CompoundButton.OnCheckedChangeListener getCheckedChangeListener(final String key) {
            return new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Model.getInstance().setPreference(key, isChecked);
                }
            };
        }
    }

}
