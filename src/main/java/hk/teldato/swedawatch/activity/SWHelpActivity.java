/*
 * Shows four reference images in a swipeable ViewPager. Tapping a page stacks an
 * InstructionFragment for that page over the pager in FrameContainer. The adapter decodes an image
 * only when the pager asks for that page and recycles its bitmap when the page is dropped, so only
 * the pages the pager keeps alive hold bitmaps. While bound to SWService, the connection registers
 * the default button and out-of-range callbacks against this activity. The action bar title is set
 * to the help string on resume and again when an instruction fragment reports it was destroyed.
 */
package hk.teldato.swedawatch.activity;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import hk.teldato.ble.ILBLECallback;
import hk.teldato.ble.ILBLEService;
import hk.teldato.swedawatch.R;
import hk.teldato.swedawatch.fragment.InstructionFragment;
import hk.teldato.swedawatch.service.SWService;
import hk.teldato.swedawatch.util.SWUtil;

public class SWHelpActivity extends SWBaseActivity implements InstructionFragment.InstructionFragmentListener {
    
    private static final String TAG="SWHelpActivity";
    
    private SWService service;
    
    ViewPager viewPager;
    PagerAdapter adapter;
    /**
     * Drawable ids in page order; a page's index here also picks the InstructionInfoType opened
     * when that page is tapped.
     */
    Integer[] resources;
    /**
     * Only its length is read, by getCount, so it must stay the same size as resources.
     */
    ImageView views[];
    
    private ServiceConnection conn = new ServiceConnection() {
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
        
            service = null;
            Log.d(TAG, "SWActivity onServiceDisconnected - : ");
        }
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            
            // The binder must be an ILBLEServiceBinder whose service is an SWService, otherwise
            // these casts throw.
            service = (SWService) ((ILBLEService.ILBLEServiceBinder) binder).getService();
            service.registerButtonCallback(new SWUtil.DefaultButtonCallback(SWHelpActivity.this));
            service.registerOutofRangeCallback(SWUtil.getDefaultOutOfRangeCallback(SWHelpActivity.this));

            Log.d(TAG, "SWActivity onServiceConnected - : ");
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        
        resources = new Integer[]{
                R.drawable.ref_bg1,
                R.drawable.ref_bg2,
                R.drawable.ref_bg3,
                R.drawable.ref_bg4};
        
        views = new ImageView[resources.length];
        adapter = new SWHelpAdapter();
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(adapter);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        getActionBar().setTitle(getString(R.string.help));
    }
    
    @Override
    public SWService getService() {
        return service;
    }
    
    @Override
    protected ServiceConnection getServiceConnection() {
        return conn;
    }
    
    @Override
    protected ILBLECallback getBLECallback() {
        return null;
    }
    
    private class SWHelpAdapter extends PagerAdapter {
        
        @Override
        public int getCount() {
            return views.length;
        }
        
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the ImageView itself, because instantiateItem returns the view
            // it added.
            return view == object;
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            Log.d(TAG, "SWHelpActivity instantiateItem - position: " + position);
            
            ImageView image = new ImageView(SWHelpActivity.this);
            
            // resize
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 2 halves both width and height, so a 1080x1920 image decodes as
            // 540x960, a quarter of the pixels.
            options.inSampleSize = 2;

            image.setImageBitmap(BitmapFactory.decodeResource(getResources(), resources[position], options));
            
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Clicks are blocked for a moment so a fast double tap cannot add two
                    // fragments on top of each other.
                    v.setClickable(false);
                    // Page position is used directly as the enum ordinal, so InstructionInfoType
                    // needs at least four constants in the same order as resources, or
                    // values()[position] throws.
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.FrameContainer, InstructionFragment.newInstance(InstructionFragment.InstructionInfoType.values()[position]))
                            .addToBackStack("")
                            .commit();
                    
                    // Makes the page clickable again 100 ms later on the main thread.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setClickable(true);
                        }
                    }, 100);
                }
            });
            
            container.addView(image);
            return image;
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            Log.d(TAG, "SWHelpActivity destroyItem - position: " + position);
            // The drawable cast holds because instantiateItem sets every image with
            // setImageBitmap; a recycled bitmap can no longer be drawn, so the view is removed
            // straight after.
            final ImageView view = (ImageView) object;
            ((BitmapDrawable) view.getDrawable()).getBitmap().recycle();
            container.removeView(view);
        }
    }

    @Override
    public void onInstructionFragmentDestroy() {
    
        ActionBar actionBar = getActionBar();
        
        // getActionBar returns null when the window has no action bar, so the title is only set
        // when one exists.
        if(actionBar != null)
            actionBar.setTitle(getString(R.string.help));
    }
}
