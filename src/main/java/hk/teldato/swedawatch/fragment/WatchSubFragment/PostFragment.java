/*
 * Builds the Post settings screen of the watch section: a list whose shared first rows (alert
 * headers, sound and vibration switches) come from the base adapter, followed by three switches
 * that connect or disconnect Facebook, Twitter and Instagram. Turning a switch on never sets it
 * directly; the handler resets the switch, asks for confirmation through DialogUtil and checks the
 * network. Only when the service's login callback reports success does it mark the switch checked
 * and store true under that service's preference key. Turning a switch off logs out of that
 * service and stores false, and each switch's starting state is read from the same keys when its
 * row is built.
 */
package hk.teldato.swedawatch.fragment.WatchSubFragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;

import hk.teldato.facebook.FacebookManager;
import hk.teldato.instagram.InstagramManager;
import hk.teldato.swedawatch.R;
import hk.teldato.swedawatch.fragment.WatchFragment;
import hk.teldato.swedawatch.model.Model;
import hk.teldato.twitter.TwitterManager;

/**
 * Sub-fragment shown in the watch container; the base class calls the title, background and
 * content hooks below from its onCreateView.
 */
public class PostFragment extends WatchSubFragment {
    private static final String TAG="PostFragment";

    private WatchSubFragmentListAdapter adapter;

    @Override
    protected String onSetTitleBarTitle() {
        return getString(R.string.post);
    }

    @Override
    protected int onSetTitleBarBackgroundResource() {
        return R.drawable.bluebar;
    }


    /**
     * Called by the base onCreateView once per view creation; it records 1 in the shared
     * WatchFragment.currentSubFragment, which the base onDetach resets to -1, and hooks a fresh
     * PostListAdapter to the list.
     */
    @Override
    protected View onSetContentView() {
        RelativeLayout relativeLayoutContent = (RelativeLayout) View.inflate(getActivity(), R.layout.fragment_post, null);
        WatchFragment.currentSubFragment = 1;
        // The adapter receives the hosting Activity, which the Facebook row later casts to
        // Activity to open its login session.
        adapter = new PostListAdapter(getActivity());
        ListView listView = (ListView) relativeLayoutContent.findViewById(R.id.List);
        listView.setAdapter(adapter);
        return relativeLayoutContent;
    }

    /**
     * The lifecycle overrides below only add debug logging; button-callback registration happens
     * in the base onResume and onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG,"onResume - : ");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG,"onStart - : ");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG,"onPause - : ");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG,"onStop - : ");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG,"onDestroy - : ");
    }
    /**
     * Supplies the three service rows; with the base adapter's four fixed rows the list has 7
     * rows, and list rows 4, 5 and 6 arrive here as positions 0, 1 and 2.
     */
    private static class PostListAdapter extends WatchSubFragmentListAdapter{

        private PostListAdapter(Context context) {
            super(context);
        }

        @Override
        protected int getExtraCount() {
            return 3;
        }

        @Override
        protected View getExtraView(final int position, View convertView) {
            // convertView is not reused: every call inflates a new row, so each row gets fresh
            // listeners bound to its own switch.
            View rowView = View.inflate(context, R.layout.cell_switch_icon_button, null);
            ImageView icon = (ImageView) rowView.findViewById(R.id.Icon);
            final TextView title = (TextView) rowView.findViewById(R.id.Title);
            ImageButton button = (ImageButton) rowView.findViewById(R.id.Button);
            final Switch toggle = (Switch) rowView.findViewById(R.id.Switch);
            if (icon == null) {
                Log.d(TAG, "PostFragment getExtraView - icon: " + icon);
            }

            // Position picks the service; any other value leaves the row without title, icon or
            // listener.
            switch (position) {
                case 0:
                    title.setText(context.getString(R.string.facebook));
                    icon.setImageResource(R.drawable.events_facebook);
                    // The starting state comes from the stored flag, defaulting to off when it was
                    // never set.
                    toggle.setChecked(Model.getInstance().getPreference("SP_KEY_POST_FACEBOOK", false));
                    // An OnClickListener fires only on user taps, so the setChecked calls made
                    // below from code do not re-enter this handler.
                    toggle.setOnClickListener( new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The clicked switch; when onClick runs it already shows the new
                            // state, so isChecked tells whether the user is turning it on.
                            Switch toggle = (Switch) v;
                            boolean turnOn = toggle.isChecked();

                            if (turnOn) {
                                // Undo the user's change at once so the switch only shows on after
                                // a successful login; if the dialog is cancelled or the login
                                // fails, it stays off.
                                toggle.setChecked(false);
                                DialogUtil.showConfirmDialog(context, context.getString(R.string.facebook), new dialogButtonCallback() {
                                    @Override
                                    public void buttonDialogDidPress(boolean confirmed) {
                                        if (confirmed) {
                                            // Without a network no login is tried; a not-connected
                                            // notice is shown and the switch stays off.
                                            if (!Model.isNetworkAvailable()) {
                                                DialogUtil.showConnectionStateDialog(context, context.getString(R.string.facebook), false);
                                            } else {
                                                // The status callback can be called for several
                                                // session states, so each call is sorted by state
                                                // below.
                                                FacebookManager.getInstance().openSessionWithUIForUpdate((Activity) context, new Session.StatusCallback() {
                                                    @Override
                                                    public void call(Session session, SessionState state, Exception exception) {
                                                        Log.d(TAG, "PostFragment call - state: " + state);
                                                        try {

                                                            if (session != null && session.isOpened()) {

                                                                DialogUtil.showConnectionStateDialog(context, context.getString(R.string.facebook), true);
                                                                Model.getInstance().setPreference("SP_KEY_POST_FACEBOOK", true);
                                                                toggle.setChecked(true);
                                                            } else if (state != SessionState.OPENING) {
                                                                DialogUtil.showConnectionStateDialog(context, context.getString(R.string.facebook), false);
                                                                Model.getInstance().setPreference("SP_KEY_POST_FACEBOOK", false);
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }

                                                });
                                            }
                                        } else {
                                            // Cancel in the confirm dialog: store false; the
                                            // switch was already reset above.
                                            Model.getInstance().setPreference("SP_KEY_POST_FACEBOOK", false);
                                        }
                                    }
                                });
                            } else {

                                // Switching off logs out of Facebook before clearing the stored
                                // flag.
                                FacebookManager.getInstance().logout();
                                Model.getInstance().setPreference("SP_KEY_POST_FACEBOOK", false);
                            }
                        }

                    });
                    break;

                case 1:
                    title.setText(context.getString(R.string.twitter));
                    icon.setImageResource(R.drawable.events_twitter);
                    toggle.setChecked(Model.getInstance().getPreference("SP_KEY_POST_TWITTER", false));
                    toggle.setOnClickListener( new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            Switch toggle = (Switch) v;
                            boolean turnOn = toggle.isChecked();
                            if (turnOn) {
                                toggle.setChecked(false);
                                DialogUtil.showConfirmDialog(context, context.getString(R.string.twitter), new dialogButtonCallback() {
                                    @Override
                                    public void buttonDialogDidPress(boolean confirmed) {
                                        if (confirmed) {
                                            if (!Model.isNetworkAvailable()) {
                                                DialogUtil.showConnectionStateDialog(context, context.getString(R.string.twitter), false);
                                            } else {
                                                // On loginSuccess the flag is stored, the switch
                                                // checked and a connected notice shown; loginFailed
                                                // does nothing, so the switch simply remains off.
                                                TwitterManager.getInstance().login(new TwitterManager.LoginCallback() {

                                                    @Override
                                                    public void loginSuccess() {
                                                        Model.getInstance().setPreference("SP_KEY_POST_TWITTER", true);
                                                        toggle.setChecked(true);
                                                        DialogUtil.showConnectionStateDialog(context, context.getString(R.string.twitter), true);
                                                    }

                                                    @Override
                                                    public void loginFailed() {
                                                    }

                                                });
                                            }
                                        } else {
                                            Model.getInstance().setPreference("SP_KEY_POST_TWITTER", false);
                                        }

                                    }
                                });

                            } else {
                                // Unlike the Facebook row, the flag is cleared before logging out.
                                Model.getInstance().setPreference("SP_KEY_POST_TWITTER", false);
                                TwitterManager.getInstance().logout();
                            }
                        }

                    });
                    break;

                case 2:
                    title.setText(context.getString(R.string.instagram));
                    icon.setImageResource(R.drawable.events_instagram);
                    toggle.setChecked(Model.getInstance().getPreference("SP_KEY_POST_INSTAGRAM", false));
                    toggle.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            Switch toggle = (Switch) v;
                            boolean turnOn = toggle.isChecked();
                            if (turnOn) {
                                toggle.setChecked(false);
                                DialogUtil.showConfirmDialog(context, context.getString(R.string.instagram), new dialogButtonCallback() {
                                    @Override
                                    public void buttonDialogDidPress(boolean confirmed) {
                                        if (confirmed) {
                                            if (!Model.isNetworkAvailable()) {
                                                DialogUtil.showConnectionStateDialog(context, context.getString(R.string.instagram), false);
                                            } else {
                                                // The Runnable handed to login is the only place
                                                // that marks Instagram as connected; no failure path
                                                // is given, so the switch stays off unless it runs.
                                                InstagramManager.getInstance().login(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Model.getInstance().setPreference("SP_KEY_POST_INSTAGRAM", true);
                                                        toggle.setChecked(true);
                                                        DialogUtil.showConnectionStateDialog(context, context.getString(R.string.instagram), true);
                                                    }
                                                });
                                            }
                                        } else {
                                            Model.getInstance().setPreference("SP_KEY_POST_INSTAGRAM", false);
                                        }
                                    }
                                });

                            } else {
                                Model.getInstance().setPreference("SP_KEY_POST_INSTAGRAM", false);
                                InstagramManager.getInstance().logout();
                            }

                        }

                    });
                    break;
            }
            // INVISIBLE keeps the button's space in the row layout, unlike the GONE used by the
            // base adapter's sound and vibration rows.
            button.setVisibility(View.INVISIBLE);
            return rowView;
        }

        /**
         * These keys hold the Post screen's own sound and vibration choices, read and written by
         * the base adapter's rows 1 and 2.
         */
        @Override
        protected String getPreferenceKeyForAlarm() {
            return "SP_KEY_POST_SOUND";
        }

        @Override
        protected String getPreferenceKeyForVibration() {
            return "SP_KEY_POST_VIBRATION";
        }
    }

    /**
     * Result of the confirmation dialog: true for the positive button, false for the negative one.
     */
    interface dialogButtonCallback {
        void buttonDialogDidPress(boolean confirmed);
    }

    private static class DialogUtil {
        /**
         * Shows a two-button dialog titled with the connect-to text followed by target; each
         * button reports its choice to callback, while dismissing with Back calls neither, leaving
         * the switch and preference as they are.
         */
        private static void showConfirmDialog(final Context context, String target, final dialogButtonCallback callback) {
            final android.app.AlertDialog.Builder ab = new android.app.AlertDialog.Builder(context);
            ab.setTitle(context.getString(R.string.connectto)+" "+target);
            ab.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.buttonDialogDidPress(false);
                }

            });

            ab.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.buttonDialogDidPress(true);
                }

            });

            ab.create().show();
        }

        /**
         * Shows a one-button notice whose title is the connected-to or not-connected-to text
         * followed by target; the OK button has no listener and just dismisses it.
         */
        private static void showConnectionStateDialog(Context context, String target, boolean isSuccess) {
            String title;
            if (isSuccess) {
                title = context.getString(R.string.connectedto)+" "+target;
            } else {
                title = context.getString(R.string.notconnectedto)+" "+target;

            }
            android.app.AlertDialog.Builder ab = new android.app.AlertDialog.Builder(context).setTitle(title).setPositiveButton(context.getString(R.string.ok), null );
            ab.show();
        }
    }


}
