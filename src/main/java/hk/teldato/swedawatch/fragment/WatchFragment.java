/*
 * Shows a watch-face home screen whose post, call, message and chat buttons swap this fragment for
 * a sub-fragment. It also holds alert-list, help, device-picker and debug buttons, three on/off
 * toggles saved as preferences, and a second row of controls that slides in and out. After the
 * first layout pass, layoutWatch scales the watch to the screen width and places the four buttons
 * on a circle. Each onResume schedules, 500 ms later, the registration of button, connection and
 * battery callbacks on the activity's SWService, plus a local broadcast receiver for the
 * unread-alert badge; onPause removes all of them.
 */
package hk.teldato.swedawatch.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewPropertyAnimator;

import hk.teldato.ble.ILBLECallback;
import hk.teldato.swedawatch.R;
import hk.teldato.swedawatch.activity.DevicePickerActivity;
import hk.teldato.swedawatch.activity.SWActivity;
import hk.teldato.swedawatch.activity.SWDebugActivity;
import hk.teldato.swedawatch.activity.SWHelpActivity;
import hk.teldato.swedawatch.fragment.WatchSubFragment.AlertListFragment;
import hk.teldato.swedawatch.fragment.WatchSubFragment.CallFragment;
import hk.teldato.swedawatch.fragment.WatchSubFragment.ChatFragment;
import hk.teldato.swedawatch.fragment.WatchSubFragment.MessageFragment;
import hk.teldato.swedawatch.fragment.WatchSubFragment.PostFragment;
import hk.teldato.swedawatch.fragment.WatchSubFragment.WatchSubFragment;
import hk.teldato.swedawatch.model.Model;
import hk.teldato.swedawatch.model.SWNotificationManager;
import hk.teldato.swedawatch.service.SWService;
import hk.teldato.swedawatch.util.ClassExtensionUtil;
import hk.teldato.swedawatch.util.SWUtil;

public class WatchFragment extends SWFragment {
	private static final String TAG = "WatchFragment";
	/**
	 * Public and static; within this class it is only ever set, to -1, in onCreate.
	 */
	public static int currentSubFragment;
	private View btnDeviceList;

	/**
	 * Cached sub-fragment instances, so gotoFragment can reattach an existing one instead of
	 * creating a new one on every tap.
	 */
	protected CallFragment callFragment;
	protected PostFragment postFragment;
	protected MessageFragment messageFragment;
	protected ChatFragment chatFragment;
	private AlertListFragment alertListFragment;

	protected View watchView;
	private Button[] buttons;
	protected Button btnPost;
	protected Button btnCall;
	protected Button btnMessage;
	protected Button btnChat;
	protected Button btnAlertList;
	protected Button btnHelp;
	protected ImageView imageBattery;
	protected View row2;
	protected Button btnRow2;
	private TextView textAlertNumber;
	/**
	 * Set only when a show or hide animation ends and reset in onCreate; onResume uses it to bring
	 * the row back when the view is rebuilt with the row hidden.
	 */
	private boolean isRow2Visible;
	/**
	 * Assigned in onCreateView, so getService and gotoFragment must not run before the view has
	 * been created.
	 */
	private SWActivity activity;

	/**
	 * Handed to startReadingBatteryLevel in onResume; each level it receives goes straight to
	 * setBatteryImage.
	 */
	private SWService.BatteryListener batteryListener = new SWService.BatteryListener() {
		@Override
		public void onReadBatteryLevel(int level) {
			Log.d(TAG, "onReadBatteryLevel: "+level);
			setBatteryImage(level);
		}
	};

	private SWService getService(){
		return activity.getService();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The fragment manager attaches the returned view itself, so the view is not attached to
		// the container here.
		View contentView = inflater.inflate(R.layout.fragment_watch, container, false);
		Log.d(TAG, "onCreateView - contentView: " + contentView);
		activity = (SWActivity) getActivity();

		// Only the visibility depends on the debug flag; the click listener below is set either
		// way.
		if (!Model.isDebugging) {
			contentView.findViewById(R.id.Button_Debug).setVisibility(View.GONE);
		}
		contentView.findViewById(R.id.Button_Debug).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(activity, SWDebugActivity.class));
			}
		});
		watchView = contentView.findViewById(R.id.home_watch);
		btnPost = (Button) contentView.findViewById(R.id.Button_Post);
		btnCall = (Button) contentView.findViewById(R.id.Button_Call);
		btnMessage = (Button) contentView.findViewById(R.id.Button_Message);
		btnChat = (Button) contentView.findViewById(R.id.Button_Chat);
		btnAlertList = (Button) contentView.findViewById(R.id.Button_AlertList);
		textAlertNumber = (TextView) contentView.findViewById(R.id.Text_AlertNumber);
		btnHelp = (Button) contentView.findViewById(R.id.Button_Help);
		imageBattery = (ImageView) contentView.findViewById(R.id.Image_Battery);
		btnDeviceList = contentView.findViewById(R.id.Toggle_DeviceList);
		row2 = contentView.findViewById(R.id.Row2);

		btnRow2 = (Button) contentView.findViewById(R.id.Button_Row2);
		btnRow2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toggle checks the view's visibility, which turns VISIBLE when a show
				// animation starts and INVISIBLE when a hide animation ends; btnRow2 is disabled
				// in between, so a tap cannot start a second, overlapping animation.
				if (row2.getVisibility() == View.INVISIBLE) {
					showRow2(100);
				} else {
					hideRow2(100);
				}
			}
		});

		btnPost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// gotoFragment returns either the reattached cached instance or a new one, and
				// storing the result keeps the cache pointing at the live fragment.
				postFragment = (PostFragment) gotoFragment(postFragment, ClassExtensionUtil.getClass(PostFragment.class));
			}
		});
		btnCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callFragment = (CallFragment) gotoFragment(callFragment, ClassExtensionUtil.getClass(CallFragment.class));
			}
		});
		btnMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				messageFragment = (MessageFragment) gotoFragment(messageFragment, ClassExtensionUtil.getClass(MessageFragment.class));
			}
		});
		btnChat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chatFragment = (ChatFragment) gotoFragment(chatFragment, ClassExtensionUtil.getClass(ChatFragment.class));
			}
		});
		btnAlertList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertListFragment = (AlertListFragment) gotoFragment(alertListFragment, ClassExtensionUtil.getClass(AlertListFragment.class));
			}
		});
		btnDeviceList.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), DevicePickerActivity.class);
				startActivity(intent);

			}
		});
		btnHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(getActivity(), SWHelpActivity.class);
				startActivity(intent);
			}
		});

		final View btnSound = contentView.findViewById(R.id.Toggle_Sound);
		// Each toggle starts from a stored boolean that defaults to true, and a tap flips its
		// selected state and writes it back under the same key, so the two stay equal.
		btnSound.setSelected(Model.getInstance().getPreference("SP_KEY_APP_SOUND", true));
		btnSound.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnSound.setSelected(!btnSound.isSelected());
				Model.getInstance().setPreference("SP_KEY_APP_SOUND", btnSound.isSelected());
			}
		});
		final View btnLight = contentView.findViewById(R.id.Toggle_Light);
		btnLight.setSelected(Model.getInstance().getPreference("SP_KEY_APP_LIGHT", true));
		btnLight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnLight.setSelected(!btnLight.isSelected());
				Model.getInstance().setPreference("SP_KEY_APP_LIGHT", btnLight.isSelected());
			}
		});
		final View btnVibration = contentView.findViewById(R.id.Toggle_Vibration);
		btnVibration.setSelected(Model.getInstance().getPreference("SP_KEY_APP_VIBRATION", true));
		btnVibration.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnVibration.setSelected(!btnVibration.isSelected());
				Model.getInstance().setPreference("SP_KEY_APP_VIBRATION", btnVibration.isSelected());
			}
		});

		// Posting defers layoutWatch until after the first layout pass, because it reads
		// btnPost.getWidth(), which is 0 before layout.
		contentView.post(new Runnable() {
			@Override
			public void run() {
				layoutWatch();
			}
		});

		return contentView;
	}

	/**
	 * Scales the watch and its buttons to the screen width, keeping the default width-to-height
	 * ratio; for example, a screen 1080 px wide at density 3 gives scale = 1080 / 960 = 1.125, so
	 * a 600 by 600 px default watch becomes 675 by 675 px.
	 */
	protected void layoutWatch() {
		int defaultWatchWidth = getResources().getDimensionPixelSize(R.dimen.home_watch_width);
		int defaultWatchHeight = getResources().getDimensionPixelSize(R.dimen.home_watch_height);
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		float density = getResources().getDisplayMetrics().density;

		// The baseline is 320 dp, so on a screen exactly 320 dp wide the scale is 1.
		float scale = (float) screenWidth / (320 * density);
		float watchWidth = defaultWatchWidth * scale;
		float watchHeight = watchWidth * (defaultWatchHeight / (float) defaultWatchWidth);

		RelativeLayout rLayout = (RelativeLayout) watchView.getParent();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rLayout.getLayoutParams();
		params.width = (int) watchWidth;
		params.height = (int) watchHeight;
		rLayout.setLayoutParams(params);

		// The size comes from btnPost's current measured width, so each call multiplies it again;
		// this runs once per inflated view, from the post in onCreateView.
		int buttonSize = (int) ((float) btnPost.getWidth() * scale);
		View[] buttons = {btnPost, btnCall, btnMessage, btnChat};
		for (View v : buttons) {
			params = (RelativeLayout.LayoutParams) v.getLayoutParams();
			params.height = buttonSize;
			params.width = buttonSize;
			v.setLayoutParams(params);
		}

		// The buttons sit on a circle of radius 0.66 × radius around the point (radius, radius),
		// shifted by half a button so each button's centre lands on the circle; for example, with
		// radius 300 the circle radius is 198, and post is placed about 93 px right of and 175 px
		// above that point.
		float radius = watchHeight * 0.5f;
		float adjust = buttonSize * 0.5f;
		float btnToCenter = radius * 0.66f;
		// angle of the post/chat buttons from the horizontal axis, in radians (about 62 degrees)
		double theta = 1.0821041653648087;
		btnPost.setX((float) (radius + btnToCenter * Math.cos(theta) - adjust));
		btnPost.setY((float) (radius - btnToCenter * Math.sin(theta) - adjust));
		btnChat.setX((float) (radius + btnToCenter * Math.cos(theta) - adjust));
		btnChat.setY((float) (radius + btnToCenter * Math.sin(theta) - adjust));
		// angle of the call/message buttons, in radians (about 22 degrees)
		theta = 0.3839724359589011;
		btnCall.setX((float) (radius + btnToCenter * Math.cos(theta) - adjust));
		btnCall.setY((float) (radius - btnToCenter * Math.sin(theta) - adjust));
		btnMessage.setX((float) (radius + btnToCenter * Math.cos(theta) - adjust));
		btnMessage.setY((float) (radius + btnToCenter * Math.sin(theta) - adjust));

		// The parent becomes visible only after it has been sized and the buttons placed.
		rLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Moves row2 and btnRow2 down together by row2's height; translationYBy is relative, so show
	 * and hide must alternate, and a duration of 0 applies the move at once.
	 */
	private void showRow2(long duration) {
		ViewPropertyAnimator.animate(row2)
				.setDuration(duration)
				.translationYBy(row2.getHeight())
				.setListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
						btnRow2.setEnabled(false);
						row2.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						isRow2Visible = true;
						btnRow2.setEnabled(true);
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}
				})
				.start();
		ViewPropertyAnimator.animate(btnRow2)
				.setDuration(duration)
				.translationYBy(row2.getHeight())
				.start();
	}

	/**
	 * Mirrors showRow2 with a negative offset; row2 is made INVISIBLE only when the animation
	 * ends, so it stays visible while sliding back.
	 */
	private void hideRow2(long duration) {
		ViewPropertyAnimator.animate(row2)
				.setDuration(duration)
				.translationYBy(-row2.getHeight())
				.setListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
						btnRow2.setEnabled(false);
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						row2.setVisibility(View.INVISIBLE);
						isRow2Visible = false;
						btnRow2.setEnabled(true);
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}
				})
				.start();
		ViewPropertyAnimator.animate(btnRow2)
				.setDuration(duration)
				.translationYBy(-row2.getHeight())
				.start();
	}

	/**
	 * Detaches this fragment and, in the same transaction, either adds a new instance of
	 * fragmentClass or attaches the cached one; a new instance is made when none is cached or the
	 * manager has no fragment tagged with the class's simple name; the add is put on the back
	 * stack, so popping it reverses the detach as well.
	 */
	protected WatchSubFragment gotoFragment(WatchSubFragment fragment, Class fragmentClass) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
		ft.detach(this);
		if (fragment == null || getFragmentManager().findFragmentByTag(fragmentClass.getSimpleName()) == null) {
			fragment = (WatchSubFragment) Fragment.instantiate(activity, fragmentClass.getName());
			fragment.setParentFragment(this);
			ft.add(R.id.FrameContainer, fragment, WatchSubFragment.TAG_SUBFRAGMENT).addToBackStack(WatchSubFragment.TAG_SUBFRAGMENT);
		} else {
			ft.attach(fragment);
		}
		ft.commit();
		return fragment;
	}

	/**
	 * Levels 61 and up show battery_100, 31–60 show battery_60 and 1–30 show battery_30; 0 and
	 * below also show battery_100, and only negative levels get a light-grey tint, so the -1 sent
	 * on disconnect shows a grey full icon, while 45 shows a black battery_60.
	 */
	private void setBatteryImage(int level) {
		if (level > 60) {
			imageBattery.setImageResource(R.drawable.battery_100);
		} else if (level > 30) {
			imageBattery.setImageResource(R.drawable.battery_60);
		} else if (level > 0) {
			imageBattery.setImageResource(R.drawable.battery_30);
		} else {
			imageBattery.setImageResource(R.drawable.battery_100);
		}
		if (level >= 0) {
			imageBattery.setColorFilter(Color.BLACK);
		} else {
			imageBattery.setColorFilter(Color.LTGRAY);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate - savedInstanceState: " + savedInstanceState);
		currentSubFragment = -1;
		isRow2Visible = false;
	}


	/**
	 * Registered in onResume and unregistered in onPause, so the badge updates only while the
	 * fragment is resumed.
	 */
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshUnreadAlertNumber();
		}
	};

	/**
	 * Reads the stored unread count, defaulting to 0; a count of zero hides the badge with
	 * INVISIBLE, which keeps its space in the layout.
	 */
	private void refreshUnreadAlertNumber() {
		long unreadAlert = Model.getInstance().getPreference("SP_KEY_UNREAD_ALERT", 0L);
		if (unreadAlert == 0) {
			textAlertNumber.setVisibility(View.INVISIBLE);
		} else {
			textAlertNumber.setVisibility(View.VISIBLE);
			textAlertNumber.setText(unreadAlert + "");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume - : ");

		// Delayed by 500 ms; by then the fragment may have been paused or detached, so both are
		// checked again, and the service can still be null until it is available.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				SWService service = null;
				if (getActivity() != null && isResumed()) {
					service = ((SWActivity) getActivity()).getService();
				}
				if (service != null) {
					service.registerButtonCallback(new SWUtil.DefaultButtonCallback(getActivity()));
					service.registerCallback(callback);
					btnDeviceList.setSelected(service.hasConnectedDevice());
					service.startReadingBatteryLevel(batteryListener);
				}
			}
		}, 500);

		// Refreshed right away, because broadcasts sent while the fragment was paused were never
		// received.
		refreshUnreadAlertNumber();

		// A rebuilt view can have row2 hidden while the flag still says shown; the posted
		// showRow2(0) snaps it back without animating, after layout has given row2 its height.
		if (isRow2Visible && row2.getVisibility()==View.INVISIBLE) {
			row2.post(new Runnable() {
				@Override
				public void run() {
					showRow2(0);
				}
			});
		}
		Log.d(TAG, "registerReceiver broadcastReceiver");
		// onPause unregisters from the same application-context instance, so each register has a
		// matching unregister.
		LocalBroadcastManager.getInstance(Model.applicationContext).registerReceiver(broadcastReceiver, SWNotificationManager.getInstance().getBroadcastIntentFilter());
	}

	/**
	 * Overrides two events of the no-op callback base: a disconnect clears the device-list toggle
	 * and greys the battery icon via -1, and a discovered service marks the toggle as connected.
	 */
	private ILBLECallback callback = new ILBLECallback.Null() {
		@Override
		public void onDeviceDisconnected(String address, int status) {
			super.onDeviceDisconnected(address, status);
			btnDeviceList.setSelected(false);
			setBatteryImage(-1);
		}

		@Override
		public void onServiceDiscovered(String address, int status) {
			super.onServiceDiscovered(address, status);
			btnDeviceList.setSelected(true);
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "onStart - : ");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause - : ");
		// Unregistering happens at once; if the pause comes within 500 ms of resume, the delayed
		// runnable sees isResumed() return false and skips registering.
		SWService service = null;
		if (getActivity() != null) {
			service = ((SWActivity) getActivity()).getService();
		}
		if (service != null) {
			service.unregisterButtonCallback();
			service.unregisterCallback();
			service.stopReadingBatteryLevel();
		}
		Log.d(TAG, "unregisterReceiver broadcastReceiver");
		LocalBroadcastManager.getInstance(Model.applicationContext).unregisterReceiver(broadcastReceiver);
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "onStop - : ");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy - : ");
	}

	public static String tag() {
		return TAG;
	}
}
