/*
 * Shows the user's orders from app.orders as a list and lets the user cancel an order or place a
 * call from any row. loadOrderList turns each order array into a map of strings and binds the maps
 * through a SimpleAdapter. The adapter's getView shows the optional route rows and wires the call
 * and cancel buttons for each row. Cancelling goes through a reason picker or a yes/no dialog,
 * while the long-press menu cancels at once; every path ends in a CancelOrderRequest for the row's
 * id. onCreate must run first, since it sets app and instance, which everything else reads.
 */
package telsanix.spectehnika;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import unnamed.CancelOrderRequest;

import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

public class ListOrderActivity extends Activity {
	/**
	 * Set in onCreate and never cleared here; row click handlers pass it as the Activity for
	 * alerts, permission checks and the cancel dialogs.
	 */
	public static ListOrderActivity instance;
	/**
	 * Assigned in onCreate; orders, settings, strings and the order counter are all read through
	 * it, so no other method may run before onCreate.
	 */
	public OsmandApplication app;

	public ListOrderActivity() {

		new Handler();
	}

	/**
	 * Does the same as onBackPressed; the single View parameter is the signature Android requires
	 * for a click handler named in a layout.
	 */
	public void backOnClick(View v) {

		super.onBackPressed();

		app.onScreenClosed();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Results for request code 321 are consumed here and not passed to the default handling;
		// every other code goes to super.
		if (requestCode == 321) {
			
			return;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		
		super.onBackPressed();
		
		app.onScreenClosed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Item id 1 is the only entry added in onCreateContextMenu.
		switch (item.getItemId()) {
		case 1:

			// menuInfo.position is the position in the adapter's list, not an index into
			// app.orders, because entries with fewer than three elements are skipped.
			AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			
			// The row's own order id (rows skip short entries of app.orders). It must parse as an int.
			new CancelOrderRequest(app, "Cancel", Integer.parseInt((String) ((HashMap<?, ?>) ((ListView) findViewById(R.id.list)).getItemAtPosition(menuInfo.position)).get("id")), true);
			
			return true;
		
		default:
			return super.onContextItemSelected(item);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.listorderlayout);
				
		app = (OsmandApplication) this.getApplication();
		
		instance = this;
		
		Timer timer = new Timer();
		
		// Must follow setContentView and the app assignment, since it looks up R.id.list and reads
		// app.orders.
		loadOrderList();
		
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);

		// The id 1 given here is the value onContextItemSelected switches on.
		menu.add(0, 1, 0, getResources().getString(R.string.cancel_order));

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onResume() {
				
		super.onResume();

	}
	
	/**
	 * Rebuilds the adapter from app.orders on each call. When app.orders is null nothing changes,
	 * not even the counter or the empty text. Each usable entry holds the id at [0], an '&'-joined
	 * route and info string at [1], and the status at [2].
	 */
	public void loadOrderList(){
		
		
		ListView listview = (ListView)findViewById(R.id.list);

		// Taken before the adapter is replaced and restored at the end, so a refresh keeps the
		// list's scroll position.
		Parcelable state = listview.onSaveInstanceState();

		if(app.orders!=null) {

			// Counts every entry of app.orders, including the short ones skipped below, so it can
			// exceed the number of rows.
			app.orderCounter.setOrderCount(String.valueOf(app.orders.length));
			
			final ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
			
			try{
				
				for(int i = 0; i<app.orders.length; i++){
									
					// Index [2] is read without a check further down, so entries with two or fewer
					// elements are left out.
					if(app.orders[i].length>2){
						
						HashMap<String, String> map = new HashMap<String, String>();
												
						map.put("id", app.orders[i][0]);

						if(app.orders[i][1]!=""){
							
							String pointa = ""; 
							String pointb = ""; 
							String pointc = ""; 
							String pointd = ""; 
							String pointe = ""; 
							
							String str2 = ""; 
											
							// Example: "(1) A&(2) B&(3) C&x&y" gives pointa "A", pointb "B",
							// pointc "C", j = 3 and str2 "x, y". A value with no '&' leaves every
							// point empty and j = 2, so the info is empty too.
							String[] points = app.orders[i][1].split("&");
							
							int j;

							// the first parts are the route points marked (1)..(5), the rest is the order info
							if(points.length>1){

								// The first two parts are taken as points 1 and 2 without checking
								// for their markers; replace only strips a marker if one is there.
								pointa = points[0].replace("(1)", "").trim();
								pointb = points[1].replace("(2)", "").trim();

								// Points 3 to 5 are optional, and each is taken only if its part
								// holds its own marker. j ends just past the last point that was
								// accepted, and the info starts there.
								if(points.length>2 && points[2].contains("(3)")){
									pointc = points[2].replace("(3)", "").trim();
									j = 3;
								}else
									j = 2;

								if(points.length>3 && points[3].contains("(4)")){
									pointd = points[3].replace("(4)", "").trim();
									j = 4;
								}

								if(points.length>4 && points[4].contains("(5)")){
									pointe = points[4].replace("(5)", "").trim();
									j = 5;
								}
							}else
								j = 2;

							// All parts after the points are joined with ", " and become the info
							// text.
							for(; j<points.length; j++){
								str2+=points[j];
								if(j!=points.length-1)
									str2+=", ";
							}
							
							map.put("pointa", pointa);
							map.put("pointb", pointb);
							map.put("pointc", pointc);
							map.put("pointd", pointd);
							map.put("pointe", pointe);

							String tel_driver = getResources().getString(R.string.command_phone_driver);
							
							// Example: str2 "x, " + label + "555" splits into info "x" and tel
							// "555". If the label never appears, the whole of str2 becomes the
							// info and no "tel" key is set, which getView treats as no driver
							// phone.
							String[] tels = str2.split(", "+tel_driver);

							if(tels.length>1){
								map.put("info", tels[0]);
								map.put("tel", tels[1]);
							}else
								map.put("info", str2);
								
						}
												
						// When [1] is empty, the map holds only the id and status keys, with no
						// point or info keys.
						map.put("order", app.orders[i][2]);
						
						list.add(map);
						
					}
					
				}
				
			}catch (Exception e) {
				// An exception stops the loop, but the rows built before it are still shown.
				e.printStackTrace();
			}			
			
			// The keys map by position onto the view ids in the next line; "id" and "tel" are not
			// bound to views but are read in getView.
			String[] from = {"pointa", "pointb", "pointc", "pointd", "pointe", "order", "info"};
	        
	        
	        SimpleAdapter sAdapter = new SimpleAdapter(this, list, R.layout.orderitem, from, new int[] {R.id.item1, R.id.item2, R.id.item2_1, R.id.item2_2, R.id.item2_3, R.id.item3, R.id.item4})
	        {
	        	 @Override
	             public View getView(final int position, View convertView, ViewGroup parent) {
	                 // super binds the text fields; the code below only changes visibility and
	                 // listeners on top of that.
	                 View v = super.getView(position, convertView, parent);

						try{
	                 	
	                 		// The rows for points 4 and 5 are considered only when point 3 is
	                 		// non-empty.
	                 		if(list.get(position).get("pointc").equals("")==false) {
	                 			
	                 			((LinearLayout) v.findViewById(R.id.LinearLayoutitem2_1)).setVisibility(View.VISIBLE);
								
	                 			if(list.get(position).get("pointd").equals("")==false) 
	                 				((LinearLayout) v.findViewById(R.id.LinearLayoutitem2_2)).setVisibility(View.VISIBLE);
	                 		
	                 			if(list.get(position).get("pointe").equals("")==false) 
	                 				((LinearLayout) v.findViewById(R.id.LinearLayoutitem2_3)).setVisibility(View.VISIBLE);
	                 		}

							
							((LinearLayout)v.findViewById(R.id.callDisp)).setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									try{

										// Every row calls the same "phone_base" number. An empty
										// setting shows an error alert instead. Otherwise the call
										// starts only if app.hasPermission reports CALL_PHONE as
										// granted; if not, the tap does nothing.
										String phone_like = app.getSetting("phone_base");

										if(phone_like.length()==0){

											String call_to_taxi = getResources().getString(R.string.error);
											String mes_phone_disp_not_set = getResources().getString(R.string.mes_phone_disp_not_set);

											app.showAlert(call_to_taxi, mes_phone_disp_not_set, instance);
										}else{

											try {

												if (app.hasPermission(instance, Manifest.permission.CALL_PHONE)) {

													Intent callIntent = new Intent(Intent.ACTION_CALL);

													callIntent.setData(Uri.parse("tel:" + phone_like));

													ListOrderActivity.this.startActivity(callIntent);

												}

											} catch (Exception e) {
												e.printStackTrace();
											}



										}

									}catch (Exception e) {
										e.printStackTrace();
									}



								}
							});

							LinearLayout lCancelOrder = (LinearLayout)v.findViewById(R.id.cancelOrder);							
	                 		LinearLayout chatSVoditelem = (LinearLayout)v.findViewById(R.id.chatSVoditelem);
	                 		LinearLayout buttonChatLayout = (LinearLayout)v.findViewById(R.id.buttonChatLayout);
	                 		
	                 		String order_status = list.get(position).get("order");
	                 		
	                 		String status_sovershen = app.getResString(R.string.command_performed);
	                 		String rasschet_nachat = app.getResString(R.string.command_status_car_in_way);
	                 		String rasschet_nachat2 = app.getResString(R.string.command_status_car_in_place);
	                 		
	                 		// The cancel control is hidden only for the status string
	                 		// command_performed; every other status shows it.
	                 		if(order_status.equals(status_sovershen)) {
	                 			lCancelOrder.setVisibility(View.GONE);
	                 		}else {
	                 			lCancelOrder.setVisibility(View.VISIBLE);
	                 		}

	                 		lCancelOrder.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									
									try {

										String order_cancel_reason = app.getSetting("order_cancel_reason");
										
										// A list of reasons is offered only when the setting
										// contains at least one ';'. For example, "Late;Changed
										// plans" gives two choices. A single reason without ';',
										// or an empty setting, falls back to the yes/no confirm.
										if(order_cancel_reason.equals("")==false && order_cancel_reason.contains(";")) {
											String select_cancel_order_reasson = getResources().getString(R.string.select_cancel_order_reasson);
													
											final String[] cancel_reasons = order_cancel_reason.split(";");
											
											// finish is false, so this screen stays open after a
											// reason is chosen.
											showCancelReasonDialog(select_cancel_order_reasson, instance, cancel_reasons, Integer.parseInt(list.get(position).get("id")), false);
											
										}else{											
											
											String dialog_cancel_order = getResources().getString(R.string.dialog_cancel_order);
											String mes_cancel_order = getResources().getString(R.string.mes_cancel_order);
											
											showCancelConfirmDialog(dialog_cancel_order, mes_cancel_order, instance, Integer.parseInt(list.get(position).get("id")));																			
										}
										
									}catch (Exception e) {
										e.printStackTrace();
									}									
								}
							});
	                 		
	                    	Button btnTelVodit = (Button)v.findViewById(R.id.buttonTelVodit);

	                    	if(btnTelVodit!=null){
	                    			                    		
	                    		final String tel = list.get(position).get("tel");
	                    				                    	
	                    		// A missing tel key, or one that is only whitespace, hides the
	                    		// whole phone button layout for the row.
	                    		if(tel == null || tel.trim().length() == 0) {	                    			
	                            	
	                            	LinearLayout buttonLayout = (LinearLayout)v.findViewById(R.id.buttonLayout);
	                            	
	                            	buttonLayout.setVisibility(View.GONE);
	                            	
	                    			
	                    		}else{
	                    			
	                    			String tel_driver = getResources().getString(R.string.command_phone_driver);

									((LinearLayout)v.findViewById(R.id.buttonLayout)).setVisibility(View.VISIBLE);

									// The button shows the driver-phone label followed by the
									// number parsed out of the info.
									btnTelVodit.setText(tel_driver+tel);
									
	                    			btnTelVodit.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											
											if(tel.equals("")==false) {
												
												try {
												
													if (app.hasPermission(instance, Manifest.permission.CALL_PHONE)) {
														
														Intent callIntent = new Intent(Intent.ACTION_CALL);
														
														callIntent.setData(Uri.parse("tel:" + tel));
														
														ListOrderActivity.this.startActivity(callIntent);
														
													}
													
												} catch (Exception e) {
													e.printStackTrace();
												}											
											
											}
										}
									});
	                    			
	                    		}	                    		

	                    	}

					}catch (Exception e) {
	                 		// Any failure while wiring a row is logged through app.logError, and
	                 		// the row is still returned with whatever was set before the failure.
	                 		app.logError(e);
						}


	                 return v;
	             }
				
	          	        	
	        };
        	        	
	        TextView tEmpty = (TextView)findViewById(R.id.empty);
			
			// Reflects the rows that survived parsing, so the empty text can show even when
			// app.orders has entries.
			tEmpty.setVisibility(sAdapter.isEmpty() ? View.VISIBLE:View.GONE);
			
			listview.setAdapter(sAdapter);
			
			// Enables the long-press cancel menu on the rows; this runs again on every refresh.
			registerForContextMenu(listview);			
			
			listview.onRestoreInstanceState(state);
			
		}		
	}

	/**
	 * Each reason is shown as a tappable item. A tap sends the cancel request with that reason's
	 * text, finishes act when finish is true, then dismisses the dialog. The dialog is cancelable,
	 * so pressing back sends nothing.
	 */
	public void showCancelReasonDialog(String mes, final Activity act, final String[] reasons, final int order, final boolean finish){

		try {

			AlertDialog.Builder builder = new AlertDialog.Builder(act);

			builder.setTitle(mes);
			builder.setCancelable(true);
			builder.setItems(reasons, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int item) {

					try {

						String strReason = reasons[item];

						new CancelOrderRequest(app, "Cancel", order, true, strReason);

						if(finish) {

							act.finish();

						}

						dialog.dismiss();

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			AlertDialog alert = builder.create();

			alert.show();

		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showCancelConfirmDialog(String title, String mes, final Activity act, final int order){

		// The dialog is not cancelable, so the user must answer. "Yes" sends the cancel request
		// with no reason, and "No" only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		
		String yes = app.getResources().getString(R.string.yes);
		String no = app.getResources().getString(R.string.no);
		
		LinearLayout layout = createTextLayout(mes, act);
		
		builder.setTitle(title).setView(layout).setCancelable(false)
	           .setPositiveButton(yes, new DialogInterface.OnClickListener() {
	               
	        	   @Override
	        	   public void onClick(DialogInterface dialog, int id) {
	               
	            	   new CancelOrderRequest(app, "Cancel", order, true);
	            	   
					}
	           });
		
		builder.setNegativeButton(no, new DialogInterface.OnClickListener() {
	               
	        	   @Override
	        	   public void onClick(DialogInterface dialog, int id) {
	               
	        		   
					}
	           });
		
		builder.setInverseBackgroundForced(true);
		
		AlertDialog alert = builder.create();

		alert.show();
	}
	
	@SuppressWarnings("deprecation")
	public LinearLayout createTextLayout(String mes, Activity act){
		
		TextView text = new TextView(act);
		
		text.setText(mes);
		
		text.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		text.setTextSize(20);
		text.setGravity(Gravity.CENTER);
		
		LinearLayout llText = new LinearLayout(act);
		
		llText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		llText.setGravity(Gravity.CENTER);
		llText.setBackgroundColor(app.getApplicationContext().getResources().getColor(R.color.fon_bg));
		
		llText.addView(text);
		
		return llText;
	}

}
