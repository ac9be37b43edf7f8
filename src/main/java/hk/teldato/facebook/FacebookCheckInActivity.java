/*
 * Lets the user check in at a nearby place. onCreate opens a session through FacebookManager and
 * searches for places around the coordinate passed in the intent. An error or an empty result
 * shows an alert whose button finishes the activity. A non-empty result opens CheckInDialog, which
 * lists the places. Tapping a row stores its id in selectedPlaceId and shows the check-in button,
 * which posts the typed message with that id; either outcome shows an alert whose confirmation
 * closes the dialog and the activity.
 */
package hk.teldato.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.maps.model.LatLng;

import hk.teldato.swedawatch.R;
import hk.teldato.swedawatch.model.SWNotificationManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookCheckInActivity extends Activity {

	private static final String TAG = "FacebookCheckInActivity";

	/**
	 * Id of the place last tapped in the dialog list; it is sent with the check-in request.
	 */
	private String selectedPlaceId = "";
	
	/**
	 * Assigned by CheckInDialog.onCreate, not by the activity; read when the check-in button is
	 * tapped.
	 */
	private EditText message;
	
	/**
	 * Also assigned by the dialog; PlaceAdapter makes it visible when a row is tapped.
	 */
	private ImageButton btnCheckIn;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The coordinate extra is read once here and captured by the session callback for the
		// place search.
		final LatLng coordinate = getIntent().getParcelableExtra("FB_KEY_CHECK_IN_COORDINATE");
		
		FacebookManager.getInstance().openSessionWithUIForCheckIn(this, new Session.StatusCallback() {

			@Override
			public void call(Session session, SessionState state, Exception exception) {
				Log.d(TAG, "FacebookCheckInActivity call - session: " + session);
				// The search runs only for an opened session; other session states do nothing
				// here.
				if (session != null && session.isOpened()) {
					FacebookManager.getInstance().createSearchPlaceRequest(
							session, 20, 
							coordinate, 
							new Request.Callback() {

								@Override
								public void onCompleted(Response response) {
									// A failed search carries an error and no graph object: the
									// error is shown, and confirming it finishes the activity.
									FacebookRequestError error = response.getError();
									if (error != null) {
										showErrorAlert(getString(R.string.checkin),
												error.getErrorMessage(),
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog, int which) {
														FacebookCheckInActivity.this.finish();
													}
												});
										return;
									}
									try {
										// The places come from the "data" array of the response's
										// graph object.
										final JSONArray datas = response.getGraphObject().getInnerJSONObject().getJSONArray("data");
										if (datas.length() > 0) {
											
											// Cancelling this dialog, for instance with the back
											// key, finishes the activity.
											CheckInDialog dialog = new CheckInDialog(
													FacebookCheckInActivity.this, datas,
													new DialogInterface.OnCancelListener() {

														@Override
														public void onCancel(DialogInterface dialog) {
															FacebookCheckInActivity.this.finish();												
														}
													});
											dialog.show();
										} else {
											showAlert(getString(R.string.msg_no_nearby_place),
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface dialog, int which) {
															dialog.dismiss();
															FacebookCheckInActivity.this.finish();
														}
													});
											
										}
										Log.d(TAG, "FacebookManager onCompleted - datas: " + datas);
									} catch (JSONException e) {
										// A malformed response is only printed; no dialog opens
										// and the activity stays open.
										e.printStackTrace();
									}
								}
							}).executeAsync();
				}
			}
		});
	}
	


	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.d(TAG, "FacebookCheckInActivity onActivityResult - requestCode: " + requestCode);
		SWNotificationManager.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Lists the found places and owns the message field and check-in button; it writes the
	 * activity's message, btnCheckIn and selectedPlaceId fields.
	 */
	private class CheckInDialog extends Dialog {
		JSONArray places;

		protected CheckInDialog(Context context, JSONArray places,
				OnCancelListener cancelListener) {
			// Created cancelable, so the cancel listener passed in runs whenever the dialog is
			// cancelled.
			super(context, true, cancelListener);
			this.places = places;
		}

		/* (non-Javadoc)
		 * @see android.app.Dialog#onCreate(android.os.Bundle)
		 */
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        setContentView(R.layout.dialog_facebook_checkin);
	        setTheme(android.R.style.Theme_Translucent_NoTitleBar);
	        
	        message = (EditText)findViewById(R.id.Text_Message);
	        btnCheckIn = (ImageButton)findViewById(R.id.Button_CheckIn);
	        btnCheckIn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Sends whatever selectedPlaceId the last row tap stored, together with the
					// typed message.
					FacebookManager.getInstance().checkInWithUI(
							FacebookCheckInActivity.this,
							message.getText().toString(),
							selectedPlaceId,
							new Request.Callback() {
								
								@Override
								public void onCompleted(Response response) {
									Log.d(TAG, "FacebookCheckInActivity onCompleted - response: " + response);
									FacebookRequestError error = response.getError();
									// A response without an error counts as a successful check-in.
									if (error == null) {
										showAlert(getString(R.string.msg_checked_in),
												new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog,
													int which) {
												// Confirming closes this dialog and then finishes
												// the activity.
												CheckInDialog.this.dismiss();
												CheckInDialog.this.dismiss();
												FacebookCheckInActivity.this.finish();
												
											}
										});
									} else {
										showErrorAlert(getString(R.string.checkin),
												error.getErrorMessage(),
												new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog,
													int which) {
												CheckInDialog.this.dismiss();
												CheckInDialog.this.dismiss();
												FacebookCheckInActivity.this.finish();
												
											}
										});
									}
								}
							});
				}
			});

	        ListView listView = (ListView)findViewById(R.id.PlaceList);

	        listView.setAdapter(new PlaceAdapter(places));       

		}

		private class PlaceAdapter extends BaseAdapter {

			/**
			 * Position of the highlighted row; -1 while no row has been tapped.
			 */
			int selectedRow = -1;

			JSONArray places;
			
			private PlaceAdapter(JSONArray places) {
				this.places = places;
			}
			/* (non-Javadoc)
			 * @see android.widget.Adapter#getCount()
			 */
			@Override
			public int getCount() {
				return places.length();
			}

			/* (non-Javadoc)
			 * @see android.widget.Adapter#getItem(int)
			 */
			@Override
			public Object getItem(int position) {
				return null;
			}

			/* (non-Javadoc)
			 * @see android.widget.Adapter#getItemId(int)
			 */
			@Override
			public long getItemId(int position) {
				return 0;
			}

			/* (non-Javadoc)
			 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
			 */
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {

				if (convertView == null) {
					// Rows are recycled: a non-null convertView is reused, so its text, listener
					// and background are all set again below.
					convertView = getLayoutInflater().inflate(R.layout.cell_facebook_checkin_place, null);
				}

				TextView tvPlace = (TextView)convertView.findViewById(R.id.Text_Place);
				TextView tvCategory = (TextView)convertView.findViewById(R.id.Text_Category);
				try {
					final JSONObject place = places.getJSONObject(position);

					tvPlace.setText(place.getString("name"));
					// A place may have no category; the row then shows none.
					tvCategory.setText(place.optString("category"));
					
					// Each listener captures this row's place and position, so a recycled view is
					// rebound on every getView call.
					convertView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							try {
								// Selecting a row stores its id, shows the check-in button and
								// redraws the list so the new highlight appears.
								btnCheckIn.setVisibility(View.VISIBLE);
								selectedPlaceId = place.getString("id");
								selectedRow = position;
								notifyDataSetChanged();
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					});
				} catch (JSONException e) {
					// A place whose JSON lacks a name, or is not an object, is only printed; the
					// background below is still applied.
					e.printStackTrace();
				}

				// Both branches set the background because a recycled view may carry an earlier
				// highlight.
				if (position == selectedRow) {
					convertView.setBackgroundColor(Color.LTGRAY);
				} else {
					convertView.setBackgroundColor(Color.WHITE);
				}

				return convertView;
			}
			
		}

	}
	
	/**
	 * Shows a titled alert whose only button, labelled with the cancel string, runs callback.
	 */
	public void showErrorAlert(String title, String msg,
			DialogInterface.OnClickListener callback) {
				AlertDialog.Builder ab = new AlertDialog.Builder(this);
				ab.setTitle(title);
				ab.setMessage(msg);
				ab.setNegativeButton(getString(R.string.cancel), callback);
				ab.create().show();
			}
	
	/**
	 * Shows msg as the alert title, with a single OK button that runs callback.
	 */
	public void showAlert(String msg,
			DialogInterface.OnClickListener callback) {
				AlertDialog.Builder ab = new AlertDialog.Builder(this);
				ab.setTitle(msg);
				ab.setNegativeButton(getString(R.string.ok), callback);
				ab.create().show();
			}
}
