/*
 * Drives the mail account screens the way a user would, for use by tests. Each step clicks a view
 * and then lets the host idle, so posted work runs before the next step looks at the screen. The
 * add helpers chain the same calls in a fixed order: the list's "+", the for-result request peeked
 * from SWActivity, the account screen Host starts, and finally returnResult, which delivers that
 * screen's result to SWActivity. rows and find walk the shown view tree under FrameContainer and
 * skip every hidden subtree.
 */
package hk.teldato.swedawatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

/**
 * The user's way through the mail screens: Watch tab, Message, the Email row, the account list
 * and its "+", and the account screens' fields and Done.
 */
public class MailScreens {

    /** Watch tab → Message → the Email row's button: the mail account list. */
    public static void openAccountList(Host host) {
        // The account list is reached only through the Message screen, so that screen must be
        // shown and idled before emailRow can find its row.
        host.activity.findViewById(R.id.Button_Message).performClick();
        host.idle();
        emailRow(host).findViewById(R.id.Button).performClick();
        host.idle();
    }

    /** The Message screen's Email row. */
    public static View emailRow(Host host) {
        final String email = host.activity.getString(R.string.email);
        // Matches the first shown view that holds both a Switch and a Title whose text equals the
        // email string. Returns null when no such row is shown.
        return find(host.activity.findViewById(R.id.FrameContainer), new Predicate<View>() {
            @Override
            public boolean test(View v) {
                TextView title = v.findViewById(R.id.Title);
                return v.findViewById(R.id.Switch) != null && title != null && email.contentEquals(title.getText());
            }
        });
    }

    /** The list's "+", then the provider at the given place of the dialog (Google, Yahoo, Outlook, Other). */
    public static void addAccount(Host host, int provider) {
        // The "+" is taken as the first child of the sub title bar's right item. After the click,
        // the newest alert dialog is taken to be the provider chooser that this click opened.
        ViewGroup right = host.activity.findViewById(R.id.WatchSubTitleBarRightItem);
        right.getChildAt(0).performClick();
        host.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // clickOnItem takes a zero-based index, so 0 picks the first provider and 3 the fourth,
        // which is the value addImapAccount passes.
        shadowOf(dialog).clickOnItem(provider);
        host.idle();
    }

    /** The account screen's Done (the action bar item). */
    public static void done(Activity screen) {
        // Fires the done menu item through the options panel, so the activity's menu selection
        // handling receives R.id.done.
        screen.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.done, 0);
    }

    /** Hands the finished account screen's result back to SWActivity, as Android does. */
    public static void returnResult(Host host, Intent request, Activity screen) {
        // The screen must already have set its result. Passing the request SWActivity started lets
        // SWActivity match the answer to that request.
        ShadowActivity finished = shadowOf(screen);
        shadowOf(host.activity).receiveResult(request, finished.getResultCode(), finished.getResultIntent());
        host.idle();
    }

    /** Fills an IMAP account screen and presses Done; returns the screen. */
    public static Activity fillAndDone(Activity screen, String host, String user, String password) {
        ((EditText) screen.findViewById(R.id.EditText_Hostname)).setText(host);
        ((EditText) screen.findViewById(R.id.EditText_Username)).setText(user);
        ((EditText) screen.findViewById(R.id.EditText_Password)).setText(password);
        done(screen);
        return screen;
    }

    /** Adds an "Other" IMAP account through the list's "+" and the account screen. */
    public static void addImapAccount(Host host, String hostname, String user, String password) {
        addAccount(host, 3);
        // Peeked rather than taken, so the started intent stays queued for host.startNext. It is
        // kept so returnResult can answer this exact request.
        Intent request = shadowOf(host.activity).peekNextStartedActivityForResult().intent;
        Activity screen = host.startNext(hk.teldato.swedawatch.activity.MailAccountActivity.class);
        returnResult(host, request, fillAndDone(screen, hostname, user, password));
    }

    /**
     * Adds a Google account through the list's "+": the device holds it, the user picks it in the
     * platform's chooser, the screen fetches its token and returns it.
     */
    public static void addGmailAccount(Host host, String name) throws InterruptedException {
        // The shadow account manager must hold the account before the screen opens, because the
        // chooser answer below names it.
        shadowOf(android.accounts.AccountManager.get(host.app)).addAccount(new android.accounts.Account(name, "com.google"));
        addAccount(host, 0);
        Intent request = shadowOf(host.activity).peekNextStartedActivityForResult().intent;
        final Activity screen = host.startNext(hk.teldato.swedawatch.activity.GMailAccountActivity.class);
        // The screen starts the platform account chooser for a result. The helper answers it
        // directly with the account's name and type.
        Intent picker = shadowOf(screen).peekNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra(android.accounts.AccountManager.KEY_ACCOUNT_NAME, name)
                .putExtra(android.accounts.AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
        // Waits until the screen is finishing; only then is its result handed back to SWActivity.
        host.waitFor(screen::isFinishing);
        returnResult(host, request, screen);
    }

    /** The account list's rows (their mail addresses). */
    public static java.util.List<String> rows(Host host) {
        java.util.List<String> out = new java.util.ArrayList<String>();
        collect(host.activity.findViewById(R.id.FrameContainer), out);
        return out;
    }

    /**
     * Depth-first in child order, appending the text of each shown Text_MailAddress view. A hidden
     * view and all its descendants are skipped, so a hidden root yields an empty list.
     */
    private static void collect(View v, java.util.List<String> out) {
        if (!v.isShown()) {
            return;
        }
        if (v.getId() == R.id.Text_MailAddress) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /**
     * Depth-first search that tests a parent before its children and returns the first shown view
     * the predicate accepts. Returns null when nothing matches or the root itself is not shown.
     */
    public static View find(View v, Predicate<View> match) {
        if (!v.isShown()) {
            return null;
        }
        if (match.test(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
