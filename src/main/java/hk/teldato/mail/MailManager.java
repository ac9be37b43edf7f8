/*
 * Periodically checks each configured mail account for a newer inbox message and announces it with
 * a local broadcast. start runs one check at once and reschedules itself on mHandler every
 * UpdateInterval seconds until stop removes the pending run. Each check runs as an UpdateTask:
 * Gmail accounts sign in over IMAP with an OAuth token fetched for the account, others use imaps
 * with the stored password, and both compare the newest message's sent date with the account's
 * lastMailDate. After the pass the listener, if set, receives the same account list with its dates
 * updated.
 */
package hk.teldato.mail;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;

import hk.teldato.swedawatch.model.MailAccount;
import hk.teldato.swedawatch.model.Model;
import hk.teldato.swedawatch.util.GoogleOAuthTokenTask;

import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;

public class MailManager {
    private static final String TAG = "MailManager";
    private Context mContext;
    private MailAccount.List accounts;
    private Handler mHandler;
    private MailUpdateListener updateFinishListener;
    /**
     * Seconds between checks, set by each constructor call; being static, a later MailManager
     * changes the interval for every instance.
     */
    private static int UpdateInterval;

    public static final String MailUpdateBroadcast = "MailUpdateBroadcast";

    /**
     * Called after every pass, whether or not any account had new mail.
     */
    public interface MailUpdateListener{
        public void updateFinish(MailAccount.List accounts);
    }


    /**
     * Replaces the list checked by later passes.
     */
    public synchronized void setAccounts(MailAccount.List accounts) {
        this.accounts = accounts;
    }

    public MailManager(Context context){
        mContext = context;
        // Handler() binds to the constructing thread's Looper, so the manager must be created on a
        // thread that has one, and each scheduled run happens there.
        mHandler = new Handler();
        if (Model.isDebugging){
            UpdateInterval = 60; // Update every min when debugging
        }else {
            UpdateInterval = 660; // Update every 11 min
        }
    }

    public void start(){
        // Runs the first check right away instead of after one interval; calling start twice
        // starts a second chain of runs, though stop removes both.
        runnable.run();
    }

    public void stop(){
        // Only drops the next scheduled run; a task already executing finishes and still calls the
        // listener.
        mHandler.removeCallbacks(runnable);
    }

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            new UpdateTask().execute();
            // Rescheduled whether or not the task succeeds; 660 seconds become a 660000 ms delay.
            mHandler.postDelayed(runnable, UpdateInterval * 1000);
        }
    };

    public void setUpdateFinishListener(MailUpdateListener listener){
        updateFinishListener = listener;
    }

    private class UpdateTask extends GoogleOAuthTokenTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // These checks gate the whole pass: a connected device, a non-empty account list and
            // the mail preference on; otherwise no account is touched, but the listener still
            // runs.
            if (Model.deviceConnected && accounts != null && accounts.size() != 0 && Model.getInstance().getPreference("SP_KEY_MESSAGE_MAIL", false)){
                for (MailAccount account : accounts){
                    if (account.accountType == MailAccount.AccountType.GMAIL){
                        // Gmail
                        try {
                            // Any of the three auth or network failures below skips only this
                            // account; the rest are still checked.
                            String accessToken = super.fetchToken(mContext, account.address, "oauth2:https://mail.google.com/");
                            connectGmail(account, accessToken);
                        } catch (UserRecoverableAuthException e) {
                            e.printStackTrace();
                            continue;
                        } catch (GoogleAuthException e) {
                            e.printStackTrace();
                            continue;
                        } catch (IOException e) {
                            // network errors
                            e.printStackTrace();
                            continue;
                        }
                        // Gmail accounts never fall through to the password IMAP path below.
                        continue;
                    }

                    Properties props = new Properties();
                    props.setProperty("mail.store.protocol","imaps");
                    //some of the below may not be necessary
                    if(account.ssl == true)
                        props.setProperty("mail.imap.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                    props.setProperty("mail.imap.socketFactory.fallback", "false");
                    // The imaps store reads its port from the mail.imaps.* properties.
                    if(account.port > 0)
                        props.setProperty("mail.imaps.port", String.valueOf(account.port));

                    Store store = null;
                    try {
                        Session session = Session.getInstance(props, null);
                        store = session.getStore();
                        // Password login; a failure here, like any other error in this block,
                        // skips this account once the store is closed.
                        store.connect(account.hostname, account.address, account.password);
                        Folder folder = store.getFolder("INBOX");
                        folder.open(Folder.READ_ONLY);
                        // Message numbers start at 1, so the message count names the
                        // highest-numbered message, taken as the newest.
                        Message message = folder.getMessage(folder.getMessageCount());
                        Date sentDate = message.getSentDate();
                        Log.d(TAG, "MailManager doInBackground - account.address: " + account.address);
                        Log.d(TAG, "MailManager doInBackground - lastMailDate: " + account.lastMailDate);
                        Log.d(TAG, "MailManager doInBackground - date: " + sentDate);
                        // Broadcasts only for a strictly later sent date: with lastMailDate 1000,
                        // a date of 1000 stays silent and 1001 broadcasts.
                        if (sentDate.getTime() > account.lastMailDate){
                            Intent intent = new Intent(MailUpdateBroadcast);
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        }
                        // Updated on every successful read, even when not newer, so the stored
                        // date follows the latest message.
                        account.lastMailDate = sentDate.getTime();
                    }  catch (Exception mex) {
                        mex.printStackTrace();
                    }
                    finally{
                        if(store != null)
                            try {
                                store.close();
                            } catch (MessagingException e) {
                                e.printStackTrace();
                            }
                    }
                }
            }
            return null;
        }
        private void connectGmail(MailAccount account, String accessToken){
            Properties props = new Properties();
            props.put("mail.imap.ssl.enable", "true"); // required for Gmail
            props.put("mail.imap.sasl.enable", "true"); // required for Gmail
            // XOAUTH2, with plain and login disabled, makes connect send accessToken as an OAuth
            // token in place of a password.
            props.put("mail.imap.sasl.mechanisms", "XOAUTH2");
            props.put("mail.imap.auth.login.disable", "true");
            props.put("mail.imap.auth.plain.disable", "true");
            Session session = Session.getInstance(props);
            // Debug output from the mail session is printed for every Gmail check.
            session.setDebug(true);

            Store store = null;
            try {
                store = session.getStore("imap");
                String IMAP_URL = "imap.gmail.com";
                store.connect(IMAP_URL, account.address, accessToken);
                Folder folder = store.getFolder("INBOX");
                folder.open(Folder.READ_ONLY);
                Message message = folder.getMessage(folder.getMessageCount());
                Date sentDate = message.getSentDate();
                Log.d(TAG, "MailManager doInBackground - account.address: " + account.address);
                Log.d(TAG, "MailManager doInBackground - lastMailDate: " + account.lastMailDate);
                Log.d(TAG, "MailManager doInBackground - date: " + sentDate);
                if (sentDate.getTime() > account.lastMailDate){
                    Intent intent = new Intent(MailUpdateBroadcast);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                }
                account.lastMailDate = sentDate.getTime();

            } catch (NoSuchProviderException e) {
                e.printStackTrace();
            } catch (Exception e) {
                // As on the IMAP path: an empty inbox or a message without a sent date leaves the
                // account unchanged.
                e.printStackTrace();
            } finally {
                if (store != null)
                    try {
                        store.close();
                    } catch (MessagingException e) {
                        e.printStackTrace();
                    }
            }
        }

        /**
         * Runs after doInBackground and hands the listener the same list object, carrying any
         * updated lastMailDate values.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (updateFinishListener != null){
                updateFinishListener.updateFinish(accounts);
            }
        }
    }
}
