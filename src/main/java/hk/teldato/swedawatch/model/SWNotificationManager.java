/*
 * Relays device and app events to the watch UI and polls social feeds while the app runs. The
 * single instance is set up by init, which builds the calendar and mail managers, registers two
 * local receivers and starts two timer loops. Raw events such as calls, SMS, alarms and mail go to
 * an inner receiver. It re-sends each one under a Proxy action only when its user preference is
 * on, so the receiver passed to init sees only events the user enabled. shutDown stops the
 * managers, ends the loops and unregisters both receivers.
 */
package hk.teldato.swedawatch.model;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.facebook.Session;

import hk.teldato.calendar.CalendarManager;
import hk.teldato.facebook.FacebookManager;
import hk.teldato.instagram.InstagramManager;
import hk.teldato.mail.MailManager;
import hk.teldato.twitter.TwitterManager;

public class SWNotificationManager {
    private static final String TAG = "SWNotificationManager";
    /**
     * Delay between Facebook and Twitter polls, in milliseconds (60 000 ms, one minute).
     */
    private static final long updateInterval = 60 * 1000;
    /**
     * Delay between Instagram polls, in milliseconds (300 000 ms, five minutes).
     */
    private static final long updateInstagramInterval = 5 * 60 * 1000;

    /**
     * Action names this class broadcasts after a raw event passes its preference check; the
     * receiver given to init listens for these.
     */
    public static final String ProxyEventAlertBroadcast = "ProxyEventAlertBroadcast";
    public static final String ProxyMailUpdateBroadcast = "ProxyMailUpdateBroadcast";
    public static final String ProxyAlarmBroadcast = "ProxyAlarmBroadcast";
    public static final String ProxySmsBroadcast = "ProxySmsBroadcast";
    public static final String ProxyLowBatteryBroadcast = "ProxyLowBatteryBroadcast";
    public static final String ProxyPickedUpCallBroadcast = "ProxyPickedUpCallBroadcast";
    public static final String ProxyIncomingCallBroadcast = "ProxyIncomingCallBroadcast";
    public static final String ProxyEndIncomngCallBroadcast = "ProxyEndIncomngCallBroadcast";
    public static final String ProxyMissedCallBroadcast = "ProxyMissedCallBroadcast";

    private static SWNotificationManager instance;
    /**
     * Read by both timer loops before they post their next run; shutDown clears it so neither loop
     * reschedules.
     */
    private boolean isUpdating = true;

    /**
     * Lazily creates the shared instance; synchronized so two threads calling at once cannot both
     * create one.
     */
    public static synchronized SWNotificationManager getInstance() {
        if (instance == null) {
            instance =  new SWNotificationManager();
        }

        return instance;
    }

    public CalendarManager calendarManager;

    private BroadcastReceiver broadcastReceiver;
    /**
     * Maps each raw action to its Proxy action. Every preference lookup defaults to false, so an
     * event whose key was never saved is dropped.
     */
    private BroadcastReceiver proxyBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "SWNotificationManager onReceive - action: " + action);

            if(action.equals("EventAlertBroadcast") &&
                Model.getInstance().getPreference("SP_KEY_MESSAGE_CALENDAR", false)) {
                // The first branch whose action matches and whose preference is on wins; an action
                // that matches with its preference off falls through and nothing is sent.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ProxyEventAlertBroadcast));
            } else if (action.equals("MailUpdateBroadcast") &&
                    Model.getInstance().getPreference("SP_KEY_MESSAGE_MAIL", false)) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ProxyMailUpdateBroadcast));
            } else if (action.equals("AlarmBroadcast") &&
                    Model.getInstance().getPreference("SP_KEY_MESSAGE_ALARM", false)) {
                Intent newIntent = new Intent(ProxyAlarmBroadcast);
                // Alarm is the only event that carries data: the "id" extra is copied, and -1 is
                // used when the raw intent has none.
                newIntent.putExtra("id", intent.getIntExtra("id", -1));
                LocalBroadcastManager.getInstance(context).sendBroadcast(newIntent);
            } else if (action.equals("SmsBroadcast") &&
                    Model.getInstance().getPreference("SP_KEY_CHAT_SMS", false)) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ProxySmsBroadcast));
            } else if (action.equals("PhoneLowBatteryBroadcast") &&
                    Model.getInstance().getPreference("SP_KEY_MESSAGE_LOW_BATTERY", false)) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ProxyLowBatteryBroadcast));
            } else if (action.equals("IncomingCallBroadcast") &&
                    Model.getInstance().getPreference("SP_KEY_CALL_INCOMING", false)) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ProxyIncomingCallBroadcast));
            } else if (action.equals("PickedUpCallBroadcast") &&
                    Model.getInstance().getPreference("SP_KEY_CALL_INCOMING", false)) {
                // Picking up a call is gated by the incoming-call preference, not a separate key.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ProxyPickedUpCallBroadcast));
            } else if (action.equals("MissedCallBroadcast")) {
                if(Model.getInstance().getPreference("SP_KEY_CALL_INCOMING", false)) {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ProxyEndIncomngCallBroadcast));
                }
                if(Model.getInstance().getPreference("SP_KEY_CALL_MISSEDCALL", false)) {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ProxyMissedCallBroadcast));
                }
            }
        }
    };
    private MailManager mailManager;

    private SWNotificationManager() {
    }

    /**
     * Must be called before refreshMailAccount or shutDown, since those use the managers created
     * here. The Handler in the loops binds to the calling thread's Looper, so the caller needs
     * one, normally the main thread.
     */
    public void init(BroadcastReceiver broadcastReceiver) {
        calendarManager = new CalendarManager(Model.applicationContext);
        mailManager = new MailManager(Model.applicationContext);

        registerReceivers(broadcastReceiver);

        // Set before the loops start; otherwise a value left false by an earlier shutDown would
        // stop each loop after its first poll.
        isUpdating = true;
        scheduleUpdates();
        scheduleInstagramUpdates();
        calendarManager.start();
        // Saves the account list as a string under SP_KEY_MAIL_ACCOUNTS after each mail update.
        // refreshMailAccount reads that same key back, so account state survives restarts. A
        // failed save is only logged.
        mailManager.setUpdateFinishListener(new MailManager.MailUpdateListener() {
            @Override
            public void updateFinish(MailAccount.List accounts) {
                try {
                    Model.getInstance().setPreference("SP_KEY_MAIL_ACCOUNTS", accounts.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Loads the saved accounts before mailManager.start, so the first update runs with them.
        refreshMailAccount();
        mailManager.start();
    }

    /**
     * An empty or missing preference gives the MailAccount.List constructor an empty string.
     */
    public void refreshMailAccount() {
        mailManager.setAccounts(new MailAccount.List(Model.getInstance().getPreference("SP_KEY_MAIL_ACCOUNTS", "")));
    }

    private void registerReceivers(BroadcastReceiver broadcastReceiver) {
        this.broadcastReceiver = broadcastReceiver;
        try {
            Log.d(TAG, "registerReceiver broadcastReceiver + proxyBroadcastReceiver");
            // The external receiver gets both the social feed actions and the Proxy actions, never
            // the raw ones.
            LocalBroadcastManager.getInstance(Model.applicationContext).registerReceiver(this.broadcastReceiver, getBroadcastIntentFilter());
            // The inner receiver gets the raw actions. A failure on either registration is only
            // logged, so init still continues.
            LocalBroadcastManager.getInstance(Model.applicationContext).registerReceiver(this.proxyBroadcastReceiver, getProxyIntentFilter());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Public so other code can build the same action set the external receiver is registered with.
     */
    public IntentFilter getBroadcastIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("FBFeedBroadCast");
        filter.addAction("FBInboxBroadCast");
        filter.addAction("FBHomeBroadCast");
        filter.addAction("TweetBroadCast");
        filter.addAction("IGNewsFeedBroadCast");
        filter.addAction(ProxyEventAlertBroadcast);
        filter.addAction(ProxyMailUpdateBroadcast);
        filter.addAction(ProxyAlarmBroadcast);
        filter.addAction(ProxySmsBroadcast);
        filter.addAction(ProxyIncomingCallBroadcast);
        filter.addAction(ProxyPickedUpCallBroadcast);
        filter.addAction(ProxyEndIncomngCallBroadcast);
        filter.addAction(ProxyLowBatteryBroadcast);
        filter.addAction(ProxyMissedCallBroadcast);

        return filter;
    }

    private IntentFilter getProxyIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("EventAlertBroadcast");
        filter.addAction("MailUpdateBroadcast");
        filter.addAction("AlarmBroadcast");
        filter.addAction("SmsBroadcast");
        filter.addAction("PhoneLowBatteryBroadcast");
        filter.addAction("IncomingCallBroadcast");
        filter.addAction("MissedCallBroadcast");
        filter.addAction("PickedUpCallBroadcast");

        return filter;
    }

    /**
     * Polls right away if the network is up, then re-posts itself every updateInterval. When
     * offline a tick is skipped but the loop keeps going.
     */
    private void scheduleUpdates() {
        if(Model.isNetworkAvailable())
            update();

        // After shutDown, a run already posted still fires once, so one more poll can happen
        // before the loop ends.
        if(isUpdating)
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    scheduleUpdates();
                }
            }, updateInterval);

    }

    /**
     * Each network is polled only when its posting preference is on; the preferences default to
     * false.
     */
    private void update() {
        if (Model.getInstance().getPreference("SP_KEY_POST_FACEBOOK", false)) {
            FacebookManager.getInstance().checkUpdate();
        }

        if (Model.getInstance().getPreference("SP_KEY_POST_TWITTER", false)) {
            TwitterManager.getInstance().checkUpdate();
        }
    }

    /**
     * Same pattern as scheduleUpdates, on the slower five-minute interval and for Instagram only.
     */
    private void scheduleInstagramUpdates() {
        if(Model.isNetworkAvailable())
            updateInstagram();

        if(isUpdating)
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    scheduleInstagramUpdates();
                }
            }, updateInstagramInterval);

    }

    private void updateInstagram() {
        if (Model.getInstance().getPreference("SP_KEY_POST_INSTAGRAM", false)) {
            InstagramManager.getInstance().checkUpdate();
        }
    }

    /**
     * Passes the current Activity to the three social managers; onActivityDestroy sets it back to
     * null so they drop the reference.
     */
    public void onActivityCreate(Activity activity) {
        FacebookManager.getInstance().setActivity(activity);
        TwitterManager.getInstance().setActivity(activity);
        InstagramManager.getInstance().setActivity(activity);
    }

    public void onActivityDestroy() {
        FacebookManager.getInstance().setActivity(null);
        TwitterManager.getInstance().setActivity(null);
        InstagramManager.getInstance().setActivity(null);
    }

    /**
     * Routes a result to the one manager whose request code matches, checked in Twitter,
     * Instagram, Facebook order; other codes are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == TwitterManager.AUTHENTICATION_ACTIVITY_CODE)  {
            TwitterManager.getInstance().onActivityResult(requestCode, resultCode, data);
        }
        else if (requestCode == InstagramManager.AUTHENTICATION_ACTIVITY_CODE) {
            InstagramManager.getInstance().onActivityResult(requestCode, resultCode, data);
        }
        else if (requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE) {
            FacebookManager.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }

    public void shutDown() {
        // Cleared first so neither timer loop posts again.
        isUpdating = false;
        calendarManager.stop();
        mailManager.stop();

        try {
            Log.d(TAG, "unregisterReceiver broadcastReceiver + proxyBroadcastReceiver");
            LocalBroadcastManager.getInstance(Model.applicationContext).unregisterReceiver(broadcastReceiver);
            LocalBroadcastManager.getInstance(Model.applicationContext).unregisterReceiver(proxyBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Only the external receiver reference is cleared; the inner receiver is a field
            // initializer and stays for a later init.
            broadcastReceiver = null;
        }
    }
}
