/*
 * Shows a Google map of saved pins and lets a short bottom-key press on the watch drop a new pin
 * at the phone's location. onCreateView builds the map, the marker-to-pin table and the button
 * listeners. onResume syncs the markers with the stored pins and centres the camera. After a delay
 * it registers a button callback with the service, which onPause unregisters. The markers table,
 * currentMarker and bubbleIconFactory are shared by the click listeners, the reload helpers and
 * dropPinAtLatLng. The fragment's own lifecycle callbacks are forwarded to the MapView.
 */
package hk.teldato.swedawatch.fragment;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.BubbleIconFactory;

import hk.teldato.facebook.FacebookManager;
import hk.teldato.swedawatch.R;
import hk.teldato.swedawatch.activity.SWActivity;
import hk.teldato.swedawatch.activity.SWFacebookCheckInActivity;
import hk.teldato.swedawatch.database.model.Alert;
import hk.teldato.swedawatch.database.model.Pin;
import hk.teldato.swedawatch.model.Model;
import hk.teldato.swedawatch.service.SWButtonParser;
import hk.teldato.swedawatch.service.SWService;
import hk.teldato.swedawatch.util.SWUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapFragment extends SWFragment {

    private static final String TAG = "MapFragment";
    public static String tag() { return TAG;}

	private MapView mapView;
	private GoogleMap map;
    private SWActivity activity;
	
	/**
	 * Zoom used only when centring on the phone's location in onResume; pin drops keep whatever
	 * zoom the map has.
	 */
	private static final float zoomLevel = 15.0f;
	
	/**
	 * Set again on every resume from the Play Services check; onPause only pauses the map and
	 * unregisters the button callback when it is true.
	 */
	private boolean googlePlayServiceAvailable = false;
	/**
	 * Keys are the markers on the map, values the pins they show; its size is compared with the
	 * stored pin count to decide whether to rebuild.
	 */
	private Map <Marker, Pin> markers;
	/**
	 * The marker showing the bubble icon, or null when none is selected.
	 */
	private Marker currentMarker;
    /**
     * Created on the first marker tap and reused for later taps.
     */
    private BubbleIconFactory bubbleIconFactory;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			final Bundle savedInstanceState) {
		final View contentView = inflater.inflate(R.layout.fragment_map, container, false);
        Log.d(TAG, "onCreateView - contentView: " + contentView);
        activity = (SWActivity) getActivity();

        markers = new HashMap<Marker, Pin>();
		
		mapView = (MapView)contentView.findViewById(R.id.map);
		// The saved state must reach the MapView before the map is fetched from it.
		mapView.onCreate(savedInstanceState);

		// getMap can return null, and then all map setup below is skipped.
		map = mapView.getMap();

		if(map!=null){
			map.setMyLocationEnabled(true);

            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                @Override
                public boolean onMarkerClick(Marker marker) {

                    // Only one marker shows the bubble at a time, so the previous one goes back to
                    // the default pin icon first.
                    if (currentMarker != null) currentMarker.setIcon(BitmapDescriptorFactory.defaultMarker());
                    if (bubbleIconFactory == null) bubbleIconFactory = new BubbleIconFactory(getActivity());

                    // The popup layout is filled with the tapped pin's name and description, then
                    // drawn into a bitmap that becomes the marker's icon.
                    View customView = View.inflate(getActivity(), R.layout.cell_map_pin_popup, null);
                    TextView name = (TextView) customView.findViewById(R.id.Text_Name);
                    TextView desc = (TextView) customView.findViewById(R.id.Text_Description);
                    name.setText(markers.get(marker).getName());
                    desc.setText(markers.get(marker).getDescription());
                    bubbleIconFactory.setContentView(customView);

                    Bitmap bitmap = bubbleIconFactory.makeIcon();
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));

                    currentMarker = marker;
                    // Returning false lets the map also run its default marker-click behaviour.
                    return false;
                }
            });

            map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

                @Override
                public void onMapClick(LatLng latLng) {
                    // A tap on empty map restores the selected marker's default icon and clears
                    // the selection.
                    if (currentMarker != null) {
                        currentMarker.setIcon(BitmapDescriptorFactory.defaultMarker());
                        currentMarker = null;
                    }
                }
            });
			MapsInitializer.initialize(getActivity());
		}
		
		Button buttonFacebook = (Button) contentView.findViewById(R.id.Button_Facebook);
		// The selected state mirrors the stored auto check-in preference, which defaults to off.
		buttonFacebook.setSelected(Model.getInstance().getPreference("SP_KEY_FACEBOOK_AUTO_CHECKIN", false));
		buttonFacebook.setOnClickListener(onFacebookClicked);
		
        Button buttonDrop = (Button) contentView.findViewById(R.id.Button_DropPin);
        // Manual pin dropping is hidden; pins are dropped from the watch button handler set up in
        // onResume.
        buttonDrop.setVisibility(View.GONE);

		Button buttonDelete = (Button) contentView.findViewById(R.id.Button_DeletePin);
		buttonDelete.setOnClickListener(onDeleteClicked);
		
		return contentView;
	}

	private View.OnClickListener onFacebookClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
            // Toggles the button and saves the new state as the auto check-in preference. Only
            // switching it on opens a Facebook session, and that session's callback just logs
            // whether check-in permission was granted.
            v.setSelected(!v.isSelected());
            Model.getInstance().setPreference("SP_KEY_FACEBOOK_AUTO_CHECKIN", v.isSelected());

			if (v.isSelected()) FacebookManager.getInstance().openSessionWithUIForCheckIn(activity, new Session.StatusCallback() {
				
				@Override
				public void call(Session session, SessionState state, Exception exception) {

					if (session != null && FacebookManager.getInstance().hasPermissionForCheckIn(session)) {
						Log.d(TAG, "MapFragment call - : can check in");
					}
					else {
						Log.d(TAG, "MapFragment call - : cannot check in ");
						Log.d(TAG, "MapFragment call - session: " + session);
					}
				}

			});
		}

	};

	
	private View.OnClickListener onDeleteClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Markers are cleared from the map and the table before the stored pins are deleted,
			// so the next reloadDataSourceIfNeeded sees zero on both sides.
			removeAllMarks();
			Pin.deleteAllPins();
		}

	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate - savedInstanceState: " + savedInstanceState);

	}
	
	@Override
	public void onResume() {
		super.onResume();

		Log.d(TAG, "onResume - : ");
		// Rechecked on each resume; when it is false nothing map-related runs here.
		googlePlayServiceAvailable = Model.getInstance().checkGooglePlayServices(getActivity());
		
		if(googlePlayServiceAvailable) {
			mapView.onResume();

			reloadDataSourceIfNeeded();
		
			// The service is looked up when the runnable runs, 500 ms after resume, not at resume
			// time. Nothing is registered if the fragment was paused meanwhile.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					
					SWService service = activity.getService();
                    // The callback handles only the short bottom-key press and hands every other
                    // response to the default handler.
                    if (service != null && isResumed()) service.registerButtonCallback(new SWUtil.DefaultButtonCallback(getActivity()) {

                        @Override
                        public boolean onButtonPressed(SWButtonParser.SWButtonResponse response) {
                            boolean consumed = false;

                            if (response.compareTo(SWButtonParser.SWButtonResponse.BottomKeyShort) == 0) {

                            	// The location is fetched asynchronously, and the press is
                            	// reported as consumed at once, before the location arrives.
                            	Model.getLocation(new Model.LocationListener() {
									
									@Override
									public void onGetLocation(Location location) {
										
										if (location != null) {
											LatLng coordinate = new LatLng(location.getLatitude(),location.getLongitude());
											// The pin is saved before its marker is added, so the
											// stored count and the markers table grow together. An
											// alert record is kept for each drop.
											Pin pin = new Pin(coordinate.latitude, coordinate.longitude);
											pin.save();
											dropPinAtLatLng(pin, true);
											Alert.saveNewAlert(Alert.OtherType.DropPin);

                                            // Opens the Facebook check-in screen for the new
                                            // coordinate only when the network is up and auto
                                            // check-in is on.
                                            if (Model.isNetworkAvailable() && Model.getInstance().getPreference("SP_KEY_FACEBOOK_AUTO_CHECKIN", false))
                                            	FacebookManager.getInstance().openCheckInActivity(coordinate, SWFacebookCheckInActivity.class);
										}
										else if (getActivity() != null) {
											// getActivity is checked first because the location
											// may arrive after the fragment has detached, when
											// getString would fail.
											SWUtil.showAlert(getActivity(), getString(R.string.msg_no_location));
										}
										
									}
								});                                                                                          

                                consumed = true;
                            } else {
                                consumed = super.onButtonPressed(response);
                            }
                            return consumed;
                        }

                    });
				}
			}, 500);

			// Centres the camera on the current location at zoomLevel, or shows a short toast when
			// no location is available.
			Model.getLocation(new Model.LocationListener() {

                @Override
                public void onGetLocation(Location location) {

                    if (location != null) {
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), zoomLevel));
                    }
                    else if (getActivity() != null) {
                        Toast.makeText(getActivity(), getString(R.string.msg_no_location), Toast.LENGTH_SHORT).show();
                    }

                }
            });

		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "onStart - : ");
	}
	
	@Override
	public void onPause() {
		super.onPause();

		Log.d(TAG, "onPause - : ");
		
		if (googlePlayServiceAvailable) {
			// Mirrors onResume: pauses the map view and drops the button callback registered
			// there.
			mapView.onPause();
			SWService service = activity.getService();
	        if (service != null) service.unregisterButtonCallback();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "onStop - : ");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		mapView.onDestroy();
		Log.d(TAG, "onDestroy - : ");
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // mapView is still null if this runs before onCreateView.
        if(mapView!=null){
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onLowMemory(){
        super.onLowMemory();

        if(mapView!=null){
            mapView.onLowMemory();
        }
    }
    
    /**
     * Rebuilds only when the counts differ. For example, 3 markers against 4 stored pins triggers
     * a full reload, while equal counts keep the existing markers even if the pins themselves
     * changed.
     */
    private void reloadDataSourceIfNeeded(){
    	
    	if(markers.size()!=Pin.getPinsCount()){
    		reloadDataSource();
    	}	
    }
    
    /**
     * Clears every marker, then adds one per stored pin without moving the camera.
     */
    private void reloadDataSource(){
    	removeAllMarks();
    	List<Pin> allpins = Pin.getAllPins();
    	for(Pin pin : allpins){
    		dropPinAtLatLng(pin, false);
    	}

    }
    
    /**
     * Removes each marker from the map, then empties the table and clears the selection so a stale
     * marker is never restyled later.
     */
    private void removeAllMarks(){
    	for (Marker m : markers.keySet()){
    		m.remove();
    	}
    	markers.clear();
    	currentMarker = null;
    }
	
    /**
     * Adds a marker at the pin's position and records it in the table. With animateCamera true,
     * the camera pans to the pin and keeps the current zoom.
     */
    private void dropPinAtLatLng(Pin pin, boolean animateCamera){
    	MarkerOptions markerOptions = new MarkerOptions();
    	markerOptions.position(pin.getLatLong());
        Marker marker = map.addMarker(markerOptions);
        markers.put(marker, pin);
        if (animateCamera) map.animateCamera(CameraUpdateFactory.newLatLng(pin.getLatLong()));
    }
}
