/*
 * Shows a watch screen with the chat button hidden, the watch container scaled to the screen
 * width, and the post, call and message buttons placed over it. When the stored "should animate"
 * flag is true, the buttons start as a faint cluster near the top of the watch. The first tap on
 * any of them gives each button its own navigation listener and plays a fly-out-and-bounce
 * animation that lands them in a row near the bottom; otherwise they are placed straight in that
 * row. The flag is written on pause (false only when a sub-fragment is being opened) and on
 * destroy (true), and the navigation flag it depends on is set in gotoFragment and cleared in
 * onResume.
 */
package hk.teldato.swedawatch.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.RelativeLayout;

import hk.teldato.swedawatch.R;
import hk.teldato.swedawatch.fragment.WatchSubFragment.CallFragment;
import hk.teldato.swedawatch.fragment.WatchSubFragment.MessageFragment;
import hk.teldato.swedawatch.fragment.WatchSubFragment.PostFragment;
import hk.teldato.swedawatch.fragment.WatchSubFragment.WatchSubFragment;
import hk.teldato.swedawatch.model.Model;
import hk.teldato.swedawatch.util.ClassExtensionUtil;

public class WatchFragmentSmartII extends WatchFragment{
    /**
     * True from a gotoFragment call until the next onResume; onPause reads it to decide whether
     * the next layout animates.
     */
    private boolean isGoingSubFragment = false;
    private static final String KEY_SHOULD_ANIMATE = "KEY_SHOULD_ANIMATE";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class builds the view, and btnChat and btnMessage are used only after it
        // returns.
        View contentView = super.onCreateView(inflater, container, savedInstanceState);

        //Set buttons color
        btnChat.setVisibility(View.GONE);
        btnMessage.setBackgroundResource(R.drawable.green);

        return contentView;
    }

    @Override
    protected WatchSubFragment gotoFragment(WatchSubFragment fragment, Class clazz) {
        // Set before delegating, so the onPause triggered by the navigation stores false and the
        // buttons skip the intro animation on return.
        isGoingSubFragment = true;
        return super.gotoFragment(fragment, clazz);
    }

    @Override
    public void onDestroy() {
        // Resets the flag, so the next instance of this screen plays the animation again.
        Model.getInstance().setPreference(KEY_SHOULD_ANIMATE, true);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Cleared on every resume, so a later pause that is not a navigation stores true.
        isGoingSubFragment = false;
        super.onResume();
    }

    @Override
    public void onPause() {
        Model.getInstance().setPreference(KEY_SHOULD_ANIMATE, !isGoingSubFragment);
        super.onPause();
    }

    @Override
    protected void layoutWatch() {
        // Default watch size in pixels, rescaled below so it keeps its proportion of a 320dp-wide
        // screen.
        int defaultWatchWidth = getResources().getDimensionPixelSize(R.dimen.home_watch_width);
        int defaultWatchHeight = getResources().getDimensionPixelSize(R.dimen.home_watch_height);

        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        float density = getResources().getDisplayMetrics().density;
        // Screen width in dp divided by 320; e.g. 1080px at density 3 is 360dp, giving a scale of
        // 1.125.
        float scale = screenWidth / (320 * density);
        float watchWidth = defaultWatchWidth * scale;
        // Height follows from the scaled width and the default aspect ratio, so the watch is never
        // stretched.
        float watchHeight = watchWidth * (defaultWatchHeight / (float) defaultWatchWidth);
        // The parent RelativeLayout of watchView is resized, not watchView itself; both casts
        // require that parent and its layout params to be RelativeLayout types.
        RelativeLayout rLayout = (RelativeLayout)watchView.getParent();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)rLayout.getLayoutParams();
        params.width = (int)watchWidth;
        params.height = (int)watchHeight;
        rLayout.setLayoutParams(params);

        // Uses btnPost's current measured width, so btnPost must already be laid out; all three
        // buttons get the same square size.
        int buttonSize = (int) (btnPost.getWidth() * scale);
        for(View v : new View [] {btnPost, btnCall, btnMessage}) {
            params = (RelativeLayout.LayoutParams)v.getLayoutParams();
            params.height = buttonSize;
            params.width = buttonSize;
            v.setLayoutParams(params);
        }

        // setX takes a left edge, so subtracting half a button centres it; e.g. watchWidth 270 and
        // buttonSize 60 give a centre X of 105, and an end offset of 67.5 puts post at 172.5 and
        // call at 37.5.
        final float initialAlpha = 0.75f;
        final float initialCenterX = watchWidth / 2f - 0.5f * buttonSize;
        final float initialCenterY = watchHeight * 0.15f;
        final float initialOffsetDistance = 0.3f * buttonSize;
        final float initialAnimationDistance = buttonSize;
        final Interpolator initialInterpolator = new AccelerateInterpolator(2.0f);
        final float endCenterX = watchWidth / 2f - 0.5f * buttonSize;
        final float endCenterY = watchHeight * 0.65f;
        final float endOffsetDistance = 0.25f * watchWidth;
        final float endAnimationDistance = 0.3f * buttonSize;
        final Interpolator endAccInterpolator = new AccelerateInterpolator();
        final Interpolator endDecInterpolator = new DecelerateInterpolator();
        // Defaults to true, so the very first layout animates.
        if (Model.getInstance().getPreference(KEY_SHOULD_ANIMATE, true)) {
            // At 30 degrees cos is about 0.866 and sin is 0.5, so post and call sit up-right and
            // up-left of the centre and message sits straight below it.
            final double radian = Math.toRadians(30.0);

            // With buttonSize 60 the offset is 18, so message sits 18 below the centre and call
            // moves 15.6 left and 9 up.
            btnMessage.setX(initialCenterX);
            btnMessage.setY(initialCenterY + initialOffsetDistance);
            btnCall.setX((float)(initialCenterX - initialOffsetDistance * Math.cos(radian)));
            btnCall.setY((float)(initialCenterY - initialOffsetDistance * Math.sin(radian)));
            btnPost.setX((float)(initialCenterX + initialOffsetDistance * Math.cos(radian)));
            btnPost.setY((float)(initialCenterY - initialOffsetDistance * Math.sin(radian)));
            btnMessage.setAlpha(initialAlpha);
            btnCall.setAlpha(initialAlpha);
            btnPost.setAlpha(initialAlpha);

            // One listener shared by all three buttons; on the first tap it replaces all three
            // with per-button navigation listeners, so the animation runs once per layout.
            View.OnClickListener btnInitialClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btnPost.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The result is stored back into the field, which is what gets passed
                            // on the next tap.
                            postFragment = (PostFragment) gotoFragment(postFragment, PostFragment.class);
                        }
                    });
                    btnCall.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callFragment = (CallFragment) gotoFragment(callFragment, CallFragment.class);
                        }
                    });
                    btnMessage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            messageFragment = (MessageFragment)gotoFragment(messageFragment,
                                    ClassExtensionUtil.getClass(MessageFragment.class));
                        }
                    });

                    // Phase one flies the button outward along its 30-degree direction by one
                    // button size over 500ms with acceleration, fading it to 0. The end action
                    // then jumps it into the row, rises it while fading it in, and drops it back
                    // the same distance.
                    btnPost.animate().setInterpolator(initialInterpolator).
                            translationXBy((float)(initialAnimationDistance * Math.cos(radian))).
                            translationYBy((float)(-initialAnimationDistance * Math.sin(radian))).
                            alpha(0.0f).
                            setDuration(500).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            // setX and setY set the absolute position by changing the translation,
                            // which discards the offset left by the fly-out.
                            btnPost.setX(endCenterX + endOffsetDistance);
                            btnPost.setY(endCenterY);
                            btnPost.animate().setInterpolator(endDecInterpolator).
                                    translationYBy(-endAnimationDistance).
                                    alpha(1.0f).
                                    setDuration(200).setStartDelay(200).withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    btnPost.animate().setInterpolator(endAccInterpolator).
                                            translationYBy(endAnimationDistance).
                                            setDuration(200).start();
                                }
                            }).
                                    start();
                        }
                    }).start();
                    // Mirrors post to the left; with no start delay it reaches the row first, then
                    // message after 100ms, then post after 200ms.
                    btnCall.animate().setInterpolator(initialInterpolator).
                            translationXBy((float)(-initialAnimationDistance * Math.cos(radian))).
                            translationYBy((float)(-initialAnimationDistance * Math.sin(radian))).
                            alpha(0.0f).
                            setDuration(500).
                            withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    btnCall.setX(endCenterX - endOffsetDistance);
                                    btnCall.setY(endCenterY);
                                    btnCall.animate().setInterpolator(endDecInterpolator).
                                            translationYBy(-endAnimationDistance).
                                            alpha(1.0f).
                                            setDuration(200).withEndAction(new Runnable() {
                                        @Override
                                        public void run() {
                                            btnCall.animate().setInterpolator(endAccInterpolator).
                                                    translationYBy(endAnimationDistance).
                                                    setDuration(200).start();
                                        }
                                    }).
                                            start();
                                }
                            }).start();
                    // Message moves straight down from the cluster rather than along a diagonal.
                    btnMessage.animate().setInterpolator(initialInterpolator).
                            translationYBy(initialAnimationDistance).
                            alpha(0.0f).
                            setDuration(500).
                            withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    // Message takes the middle slot of the row, between call and
                                    // post.
                                    btnMessage.setX(endCenterX);
                                    btnMessage.setY(endCenterY);
                                    btnMessage.animate().setInterpolator(endDecInterpolator).
                                            translationYBy(-endAnimationDistance).alpha(1.0f).setDuration(200).
                                            setStartDelay(100).withEndAction(new Runnable() {
                                        @Override
                                        public void run() {
                                            btnMessage.animate().setInterpolator(endAccInterpolator).
                                                    translationYBy(endAnimationDistance).setDuration(200).start();
                                        }
                                    }).
                                            start();
                                }
                            }).start();
                }
            };
            // Any of the three buttons starts the same combined animation.
            btnPost.setOnClickListener(btnInitialClickListener);
            btnCall.setOnClickListener(btnInitialClickListener);
            btnMessage.setOnClickListener(btnInitialClickListener);
        } else {

            // No animation: the buttons go straight to the end row. Neither alpha nor click
            // listeners are touched in this branch.
            btnPost.setX(endCenterX + endOffsetDistance);
            btnPost.setY(endCenterY);
            btnCall.setX(endCenterX - endOffsetDistance);
            btnCall.setY(endCenterY);
            btnMessage.setX(endCenterX);
            btnMessage.setY(endCenterY);
        }

        // The container becomes visible only after it has been sized and the buttons positioned.
        rLayout.setVisibility(View.VISIBLE);
    }
}
