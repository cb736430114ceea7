/*
 * Shows a grid of colored squares, each built from a semicolon-separated record (name, value,
 * background hex, text hex, and optionally options and history keys), and keeps them in step with
 * messages passed to doSquare. addSquare places new squares in a TableLayout, opening a new row
 * every squarePerRow squares, and hands names already shown to updateSquare, which recolors a
 * square and blinks it when its leading count grows or new history keys appear. Every per-square
 * vector, plus app.squareMuted and app.squareEntries, is read by the same position, taken from
 * vectorNames.indexOf(name). Tapping a square sends a press_square JSON report with the device
 * orientation, built from accelerometer and magnetometer readings, and the last touch point, and
 * may request that square's orders. Long press opens a menu for muting one or all squares and for
 * some name-specific actions.
 */
package telsanix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

/**
 * Implements the touch listener so that each square stores its touch point before Android's own
 * touch handling fires the click, which then reads that point.
 */
public class SquareActivity extends Activity implements View.OnTouchListener {
	public OsmandApplication app;
	public TableLayout fTableLayout;
	/**
	 * Created with the activity, so it posts to the activity's main thread; setRatingVisible
	 * relies on this to change views from any caller.
	 */
	public Handler handler = new Handler();
	/**
	 * Comes from preferences in onCreate. createSquare uses squareWidth as a pixel width, and each
	 * createSquare overwrites squareHeight from the font-size preference.
	 */
	public int squarePerRow;
	public int squareWidth;
	public int squareHeight;
	/**
	 * Goes up by one for each added square and drops to zero on every reset. Row breaks are
	 * decided from vectorSquare.size() instead.
	 */
	public int squareCount = 0;
	/**
	 * The row opened most recently; addSquare appends later squares to it until the row holds
	 * squarePerRow squares.
	 */
	public TableRow currentRow = null;
	/**
	 * These vectors are parallel. Index i of each belongs to the i-th created square, so every
	 * lookup starts with vectorNames.indexOf(name).
	 */
	public Vector<TextView> vectorViews = new Vector<TextView>();
	public Vector<TextView> vectorViewsName = new Vector<TextView>();
	public Vector<ImageView> vectorViewsSoundIcon = new Vector<ImageView>();
	public Vector<ImageView> vectorViewsStateIcon = new Vector<ImageView>();
	public Vector<String> vectorNames = new Vector<String>();
	public Vector<String> vectorColors = new Vector<String>();
	public Vector<Animation> vectorFadeIn = new Vector<Animation>();
	public Vector<Animation> vectorFadeOut = new Vector<Animation>();
	public Vector<LinearLayout> vectorSquare = new Vector<LinearLayout>();
	public Vector<LinearLayout> vectorSquareBorder = new Vector<LinearLayout>();
	/**
	 * Cleared whenever a batch adds a square, so doSquare re-highlights app.currentSquare once at
	 * the end of that batch.
	 */
	public boolean scrollSet = false;
	/**
	 * While true, startBlink returns at once, so updates that arrive after onPause change colors
	 * and text without animating.
	 */
	public boolean paused;
	/**
	 * Screen rotation read on each onResume; getOrientationJson remaps the sensor axes by it.
	 */
	public int displayRotation;
	/**
	 * Name of the square whose context menu opened last; onContextItemSelected applies the chosen
	 * action to it.
	 */
	public String selectedName;

	public SensorManager mSensorManager;
	public Sensor accelerometer;
	public Sensor magnetometer;

	/**
	 * Replaced by onTouch on every touch; the click handler adds "name" to this same object and
	 * sends it as "coord".
	 */
	public JSONObject lastTouchPosition = new JSONObject();
	/**
	 * Reused buffers. The sensor listener fills the two readings, and getOrientationJson turns
	 * them into the two 3x3 matrices and the three angles.
	 */
	public float[] rotationMatrix = new float[9];;
	public float[] rotationMatrix2 = new float[9];;
	public float[] mAccelerometerReading = new float[3];;
	public float[] mMagnetometerReading = new float[3];;
	public float[] mOrientationAngles = new float[3];;
	
	/**
	 * Uses the main activity's content width: 1080 px with 3 per row gives 1080 / 3 - 10 = 350 px
	 * per square. Only squares created afterwards take the new width, because refreshSquares sends
	 * names already shown to updateSquare, which leaves the size alone.
	 */
	public void updateSquareWidth(int squarePerRow) {
		try {
			int width = app.mainActivity.contentView.getMeasuredWidth();
			String message = "getMeasuredWidth:" + width;

			this.squarePerRow = squarePerRow;
			this.squareWidth = width / this.squarePerRow - 10;

			refreshSquares();
		} catch (Exception e) {
			app.logError(e);
		}

	}
	
	public void refreshSquares() {
		try {
			// Reloads app.squareRows first. Each row then goes through addSquare, which creates
			// unknown names and updates known ones, so calling this again adds nothing twice.
			app.loadSquareData();
			for (int i = 0; i < app.squareRows.size(); i++) {
				addSquare(app.squareRows.get(i));
			}
			System.out.println(app.currentSquare);
			// An empty app.currentSquare means no square is selected, so nothing is highlighted.
			if (app.currentSquare.length() > 0) {
				highlightSquare(app.currentSquare);
			}
		} catch (Exception e) {
			app.logError(e);
		}		
	}
	
	/**
	 * Called once from the first global layout pass with the table's own measured width. Unlike
	 * updateSquareWidth it subtracts nothing: 1080 / 3 = 360 px.
	 */
	public void layoutSquares(final int squarePerRow, int width) {
		try {
			this.squarePerRow = squarePerRow;
			this.squareWidth = width / this.squarePerRow;
			refreshSquares();
		} catch (Exception e) {
			app.logError(e);
		}
	}
	
	/**
	 * The order matters: reloadSquares empties every vector before updateSquareWidth rebuilds, so
	 * each remaining square is created fresh at the new width instead of being updated in place.
	 */
	public final void deleteSquare(String text) {
		String message = "doDelSquare" + text;
		reloadSquares(text);
		updateSquareWidth(squarePerRow);
	}

	public void reloadSquares(String text) {
		try {
			squareCount = 0;
			fTableLayout.removeAllViews();

			vectorSquare.clear();
			vectorViews.clear();
			vectorViewsName.clear();
			vectorNames.clear();
			vectorSquareBorder.clear();
			vectorViewsSoundIcon.clear();
			vectorViewsStateIcon.clear();
			fTableLayout.invalidate();
			// The app-side record is removed only after the views and vectors are cleared, so the
			// rebuild that follows reads the reduced app.squareRows.
			app.deleteSquare(text);

		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * Resets only the views and the per-square vectors. App-side square data stays, so a later
	 * refreshSquares can rebuild the same squares.
	 */
	public void clearViews() {
		try {
			squareCount = 0;
			fTableLayout.removeAllViews();

			vectorSquare.clear();
			vectorViews.clear();
			vectorViewsName.clear();
			vectorNames.clear();
			vectorSquareBorder.clear();
			vectorViewsSoundIcon.clear();
			vectorViewsStateIcon.clear();
		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * Like clearViews, but also clears the app-side square data through app.clearSquares, so a
	 * refresh has nothing to rebuild until new data arrives.
	 */
	public void resetAll() {
		try {
			squareCount = 0;
			fTableLayout.removeAllViews();

			vectorSquare.clear();
			vectorViews.clear();
			vectorViewsName.clear();
			vectorNames.clear();
			vectorSquareBorder.clear();
			vectorViewsSoundIcon.clear();
			vectorViewsStateIcon.clear();
			app.clearSquares();
		} catch (Exception e) {
			app.logError(e);
		}

	}

	/**
	 * The outer layout of each square shows as a frame, because createSquare gives the inner
	 * square a 4 px margin. Every frame is first painted black, then only the named square's frame
	 * gets the border drawable, so at most one square stays highlighted.
	 */
	public void highlightSquare(String string) {
		try {
			if (string.length() > 0 && vectorNames.contains(string)) {
				try {
					for (int i = 0; i < vectorSquareBorder.size(); i++) {
						int color = parseColorOrZero("#000000");
						vectorSquareBorder.get(i).setBackgroundColor(color);
					}
				} catch (Exception e) {
					app.logError(e);
				}

				// Is never -1 here, because the contains check above already passed; the guard
				// only protects later changes.
				int id = vectorNames.indexOf(string);

				if (id != -1) {
					vectorSquareBorder.get(id).setBackgroundDrawable(
							getResources().getDrawable(
									R.drawable.bordersquare));
				}
			}
		} catch (Exception e) {
			app.logError(e);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Every item goes to the app, and the return is always false, so the framework goes on with
	 * its normal handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		app.handleOptionsItem(item);
		return false;
	}

	/**
	 * Synchronized so that concurrent callers cannot interleave edits to the shared vectors.
	 * Examples: "add:A;1/5;FF0000;FFFFFF" adds one square, and "add:A;...#upd:B;..." is split on
	 * '#' into two commands. A delete ("del:") is acted on only when it is the whole message;
	 * inside a batch it is skipped.
	 */
	public synchronized void doSquare(final String message2) {
		String message = message2;
		try {
			long tA = System.currentTimeMillis();

			String[] data = message.split("#");
			// split drops trailing empty strings, so "add:A;...#" is also treated as a single
			// command.
			if (data.length == 1) {

				app.onSquareUpdate();

				if (message.startsWith("add:")) {
					message = message.replaceFirst("add:", "");
					addSquare(message);
				} else if (message.startsWith("upd:")) {
					message = message.replaceFirst("upd:", "");
					updateSquare(message);
				} else if (message.startsWith("del:")) {
					message = message.replaceFirst("del:", "");
					deleteSquare(message);
				}

			} else {
				app.onSquareUpdate();

				for (int i = 0; i < data.length; i++) {
					if (data[i].startsWith("add:")) {
						data[i] = data[i].replaceFirst("add:", "");
						addSquare(data[i]);
						scrollSet = false;
					} else if (data[i].startsWith("upd:")) {
						data[i] = data[i].replaceFirst("upd:", "");
						updateSquare(data[i]);
					}
				}

				// Highlights once per batch and only after a batch that added a square, so
				// update-only batches leave the current border as it is.
				if (app.currentSquare.length() > 0 && !scrollSet) {
					highlightSquare(app.currentSquare);
					scrollSet = true;
				}
			}

			long tB = System.currentTimeMillis() - tA;
			String timing = "timing:" + tB + " doSquare:" + message;
		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * Reads fields 0 to 3 first, so a record with fewer than four fields throws, is logged, and
	 * returns an empty outer layout while no vector grows. On success it appends exactly one entry
	 * to each per-square vector and to app.squareMuted.
	 */
	public final LinearLayout createSquare(String[] inputSquareData) {
		LinearLayout mainLinearLayout = new LinearLayout(this);
		LinearLayout squareLayout = new LinearLayout(this);
		LinearLayout textLayout = new LinearLayout(this);
		RelativeLayout iconLayout = new RelativeLayout(this);

		// 18 is used only when reading or parsing the preference fails; a missing preference
		// yields the string "17".
		int fontSize = 18;
		try {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
			String fontSizeString = sharedPref.getString(getString(R.string.pref_fontSizeSquare), "17");
			fontSize = Integer.parseInt(fontSizeString);
		} catch (Exception e) {
			app.logError(e);
		}

		String name;
		String value;
		String backgroundColor;
		String textColor;
		try {
			name = inputSquareData[0];
			value = inputSquareData[1];
			backgroundColor = inputSquareData[2];
			textColor = inputSquareData[3];
			
			// A missing color falls back to black background or white text, and the substitution
			// is logged so the bad record can be seen.
			if (backgroundColor.equals("")) {
				backgroundColor = "000000";
				String task = app.getResString(R.string.not_specified_background_color_in_quadrate);
				app.log( task + " createSquare");
			}

			if (textColor.equals("")) {
				textColor = "FFFFFF";
				String task = app.getResString(R.string.not_specified_text_color_in_quadrate);
				app.log( task + " createSquare");
			}
			
			String options = "";
			// Options live in field 6 and are read only when the record has at least seven fields.
			if (inputSquareData.length > 6) {
				options = inputSquareData[6];
			}
			
			Resources r = getResources();

			final float fsSquareWidth = TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_SP, squareWidth,
					r.getDisplayMetrics());

			// Font sizes above 26 sp grow three times as fast: 30 becomes 30 + (30 - 26) * 2 = 38,
			// while 26 or less is kept. setFontSize repeats this same rule.
			int fontSizeDensity = fontSize;
			if (fontSizeDensity > 26) {
				fontSizeDensity = fontSize + (int) ((fontSizeDensity - 26) * 2);
			}

			String fontTypedValue = "fontSize:" + String.valueOf(fontSizeDensity);

			// Height is the scaled font plus 42 sp, converted to pixels. For example, 17 gives 59
			// sp, which is 118 px at a scaled density of 2. The value is kept in squareHeight, and
			// createIconDrawable sizes the icon from it.
			int fontSizeSquare = fontSizeDensity + 42;
			float sdp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
					fontSizeSquare, r.getDisplayMetrics());
			squareHeight = (int) sdp;

			squareLayout.setOrientation(LinearLayout.VERTICAL);
			textLayout.setOrientation(LinearLayout.VERTICAL);

			TableRow.LayoutParams layout = new TableRow.LayoutParams(
					TableRow.LayoutParams.WRAP_CONTENT,
					TableRow.LayoutParams.WRAP_CONTENT);
			RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			textViewParams.gravity = Gravity.CENTER;
			iconLayout.setLayoutParams(relativeLayoutParams);
			textLayout.setLayoutParams(textViewParams);
			layout.setMargins(4, 4, 4, 4);
			// squareWidth is already in pixels, so it is used without conversion, while the height
			// is derived from sp.
			layout.width = squareWidth;
			layout.height = squareHeight;
			layout.gravity = Gravity.CENTER;
			squareLayout.setLayoutParams(layout);

			// A hex value that cannot be parsed gives 0, a fully transparent color, instead of an
			// exception.
			int bColor = parseColorOrZero("#" + backgroundColor);
			squareLayout.setBackgroundColor(bColor);

			vectorColors.add(backgroundColor);

			TableRow.LayoutParams layout2 = new TableRow.LayoutParams(
					TableRow.LayoutParams.WRAP_CONTENT,
					TableRow.LayoutParams.WRAP_CONTENT);
			layout.setMargins(4, 4, 4, 4);
			layout2.width = squareWidth;
			layout2.height = squareHeight;
			layout2.gravity = Gravity.CENTER;
			squareLayout.setLayoutParams(layout);
			squareLayout.setGravity(Gravity.CENTER);

			squareLayout.setOnTouchListener(this);
			squareLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					try {

						// Looks the name up in app.squareNames, not vectorNames; app.squareCounts
						// is read at that same index.
						int index2 = app.squareNames.indexOf(name);
						JSONObject jsonData = new JSONObject();
						JSONObject orientation = getOrientationJson();
						jsonData.put("orientation", orientation);
						// JSONObject.put returns the object itself, so coord is the stored touch
						// point with X, Y and now name. The sent JSON looks like
						// {"orientation":{X,Y,Z},"coord":{X,Y,name}}.
						JSONObject coord = lastTouchPosition.put("name", name);
						jsonData.put("coord", coord);
						String data2 = jsonData.toString();
						String mess = "нажали квадрат " + name + " " + data2;

						String press_square1_str = app.getResString(R.string.key_gotov);
						// The press report goes out whenever the connection is up, before and
						// regardless of the show_square checks below.
						if(app.isConnected()){
							app.sendCommand("press_square:" + data2);
						}

						// With show_square 0, tapping requests orders for any square whose count
						// is above zero, or for the special name checked below. With 1 the same
						// happens only when the current status contains the key_gotov text. Any
						// other value, or a status without that text, only shows the alert.
						if (app.getIntParam("show_square") == 0) {
							if (index2 >= 0) {

								if (app.squareCounts.get(index2) > 0) {

									if (app.isConnected()) {
										String result = app.getResString(R.string.expect_a_response_from_the_server);
										app.showProgress(result, app.squareActivity);
										// Before getorders is sent, the earlier order list is
										// dropped and the tapped square becomes app.currentSquare.
										app.receivedOrders = null;
										app.currentSquare = name;
										app.sendCommand("getorders:" + name);
									}

								} else {

									if (name.equals("Мост")
											&& !app.squareRows.equals("0/0")) {

										if (app.isConnected()) {
											String markers = app.getResString(R.string.expect_a_response_from_the_server);
											app.showProgress(markers, app.squareActivity);
											app.receivedOrders = null;
											app.currentSquare = name;
											app.sendCommand("getorders:" + name);
										}
									}

								}
							}

						} else {
							if (app.getIntParam("show_square") == 1
									&& app.currentStatus.toLowerCase().contains(press_square1_str)) {
								if (index2 >= 0) {

									if (app.squareCounts.get(index2) > 0) {

										if (app.isConnected()) {
											String choice = app.getResString(R.string.expect_a_response_from_the_server);
											app.showProgress(choice, app.squareActivity);
											app.receivedOrders = null;

											app.currentSquare = name;
											app.sendCommand("getorders:" + name);
										}

									} else {

										if (name.equals("Мост")
												&& !app.squareRows.equals("0/0")) {

											if (app.isConnected()) {
												String square = app.getResString(R.string.expect_a_response_from_the_server);
												app.showProgress(square, app.squareActivity);
												app.receivedOrders = null;
												app.currentSquare = name;
												app.sendCommand("getorders:" + name);
											}
										}

									}
								}

							} else {
								String togds = app.getResString(R.string.attention);
								String messs = app.getResString(R.string.to_view_orders_you_have_placed_in_the_status_ready);
								app.showAlert(togds, messs, app.squareActivity);
							}
						}

					} catch (Exception e) {
						app.logError(e);
					}

				}
			});

			// A long press on the square opens the menu built in onCreateContextMenu.
			registerForContextMenu(squareLayout);

			TextView nameTextComponent = new TextView(this);
			// The fixed id lets onCreateContextMenu find this name label inside the long-pressed
			// square and read the name.
			nameTextComponent.setId(1111);
			TextView valueTextComponent = new TextView(this);

			nameTextComponent.setText(name);
			nameTextComponent.setGravity(Gravity.CENTER);
			TableRow.LayoutParams params = new TableRow.LayoutParams(
					TableLayout.LayoutParams.WRAP_CONTENT,
					TableLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, 0, 0);
			params.gravity = Gravity.CENTER;
			nameTextComponent.setLayoutParams(params);

			int txtColor = parseColorOrZero("#" + textColor);
			nameTextComponent.setTextColor(txtColor);

			valueTextComponent.setText(value);
			valueTextComponent.setGravity(Gravity.CENTER);

			valueTextComponent.setTextColor(txtColor);

			nameTextComponent.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
			valueTextComponent.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

			vectorViewsName.add(nameTextComponent);
			vectorViews.add(valueTextComponent);

			ImageView soundIcon = new ImageView(this);
			ImageView driverIcon = new ImageView(this);

			RelativeLayout.LayoutParams soundIconParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			RelativeLayout.LayoutParams driverIconParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			soundIconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			soundIconParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			driverIconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			driverIconParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			
			String mute = app.getSquareMute(name);

			// With the "disp" option the corner icon becomes a triangle drawn in the square's own
			// colors; otherwise it shows a fixed resource.
			if (options.contains("disp")) {
				BitmapDrawable drawable = createIconDrawable(bColor, txtColor);
				driverIcon.setImageDrawable(drawable);
			} else {
				driverIcon.setImageResource(R.drawable.ugolt);
			}
			
			// The stored mute value is written back unchanged, and app.squareMuted gains one
			// entry per created square in creation order.
			if (mute.equals("true")) {
				app.squareMuted.add(true);
				app.setSquareMute(name, "true");
				soundIcon.setImageResource(R.drawable.no_sound);
			} else {
				app.squareMuted.add(false);
				app.setSquareMute(name, "false");
				soundIcon.setImageResource(R.drawable.ugolt);
			}
			
			soundIcon.setLayoutParams(soundIconParams);
			driverIcon.setLayoutParams(driverIconParams);

			textLayout.addView(nameTextComponent);
			textLayout.addView(valueTextComponent);

			textLayout.setGravity(Gravity.CENTER);

			iconLayout.addView(soundIcon);
			iconLayout.addView(driverIcon);

			// The text block is added last and brought to the front, so the name and value draw
			// above both corner icons.
			iconLayout.addView(textLayout);

			squareLayout.addView(iconLayout);
			textLayout.bringToFront();

			mainLinearLayout.addView(squareLayout);
			mainLinearLayout.setGravity(Gravity.CENTER);
			// The appends below happen together, keeping the vectors the same length, so one index
			// finds every part of a square.
			vectorSquare.add(squareLayout);
			vectorSquareBorder.add(mainLinearLayout);

			vectorNames.add(name);
			vectorViewsSoundIcon.add(soundIcon);
			vectorViewsStateIcon.add(driverIcon);

			// Each square gets its own pair of animations, so startBlink can chain listeners on
			// them without affecting other squares.
			vectorFadeIn.add(AnimationUtils.loadAnimation(this,
					android.R.anim.fade_in));
			vectorFadeOut.add(AnimationUtils.loadAnimation(this,
					android.R.anim.fade_out));

		} catch (Exception e) {
			app.logError(e);
		}

		return mainLinearLayout;
	}

	// updates square "inputSquareData"
	public final void updateSquare(final String inputSquareData) {
		String[] data1;
		try {
			// Field 0 is the name and field 1 the value. A record with fewer than two fields
			// throws and is logged. A name that is not yet shown goes to addSquare.
			data1 = inputSquareData.split(";");
			final int quadrate = data1.length;
			final String name = data1[0];
			final String value = data1[1];
			
			String options = "";
			if (quadrate > 6) {
				options = data1[6];
			}
			app.onSquareUpdate();
			if (vectorNames.contains(name)) {

				String backgroundColor = data1[2];
				String textColor = data1[3];
				
				if(backgroundColor.equals("")){
					backgroundColor = "000000";
					app.getResString(R.string.not_specified_background_color_in_quadrate);
				}

				if(textColor.equals("")){
					textColor = "FFFFFF";
					app.getResString(R.string.not_specified_text_color_in_quadrate);
				}

				int id = vectorNames.indexOf(name);
				
				// The new background color is stored and painted before the value is checked, so
				// the color changes even when the number parse below fails.
				vectorColors.set(id, backgroundColor);
				
				TextView tV = vectorViews.get(id);
				String previousValue = tV.getText().toString();

				LinearLayout backgroundLayout = vectorSquare.get(id);
				LinearLayout outerLayout = vectorSquareBorder.get(id);
				int txtColor = parseColorOrZero("#" + textColor);
				int backColor = parseColorOrZero("#" + backgroundColor);

				backgroundLayout.setBackgroundColor( backColor );

				try {

					// Icons, blinking and the new text are applied only when both the old and new
					// values are non-empty. Only the part before the first '/' is compared: "3/10"
					// and "5/10" give 3 and 5. A non-numeric part throws, is caught below, and
					// leaves the old text in place.
					if (previousValue.length() > 0 && value.length() > 0) {
						String[] previousValues = previousValue.split("/");
						String[] values = value.split("/");

						String previousValue2 = previousValues[0];
						String value2 = values[0];

						int previousValueNumber = Integer
								.valueOf(previousValue2);
						int currentValueNumber = Integer.valueOf(value2);

						// update information
						
						if (options.contains("disp")) {
							BitmapDrawable drawable = createIconDrawable(backColor, txtColor);
							vectorViewsStateIcon.get(id).setImageDrawable(drawable);
						} else {
							vectorViewsStateIcon.get(id).setImageResource(R.drawable.ugolt);
						}
						
		    			if (app.squareMuted.get(id)) {
							vectorViewsSoundIcon.get(id).setImageResource(R.drawable.no_sound);							
						} else {
							vectorViewsSoundIcon.get(id).setImageResource(R.drawable.ugolt);
						}			    			

						//если заказ с историей
						if( data1.length > 7 && !data1[7].replace("#", "").isEmpty() ){

							//true, если все ключи истории уже сохранены по данному id
							 boolean sizeEqualHistory = true;
				    		     // History is field 7 with '#' removed, holding comma-separated
				    		     // keys. The flag becomes false as soon as a key is missing from
				    		     // this square's map in app.squareEntries. If the lookup fails,
				    		     // the flag stays true, so nothing blinks.
				    		     try {
								    		HashMap<String, Long> historyDate = app.squareEntries.get( id );
								    		String   str_array[] = data1[7].replace("#", "").split(",");
								    		boolean flag = true;

								    		for ( int i=0; i < str_array.length; i++ ){
								    		    if( !historyDate.containsKey(str_array[i])){
								    		    	flag = false;
								    		    	break;
								    		    }
								    		}

								    		//Бекграунд не моргаем, если сдвигов по истории не было
								    		sizeEqualHistory = flag;

				    		     }catch (Exception e) {
									 app.logError(e);
								 }				    		    

				    		// At least one unseen key makes the square blink, and recordHistory
				    		// then stamps every listed key so the same set will not blink again.
				    		if( !sizeEqualHistory ){//история изменилась, бек. моргает

				    			startBlink(backgroundLayout, name, id);
				    			recordHistory( data1[7].replace("#", ""), id );//записали/обновили информацию по данному квадрату
				    		}

						}else if( quadrate <= 7  && currentValueNumber > previousValueNumber) {//если заказ без истории
							startBlink(backgroundLayout, name, id);
						}
									
						vectorColors.set(id, backgroundColor);
						tV.setText(value);
						tV.setTextColor(txtColor);
						TextView vN = vectorViewsName.get(id);
						vN.setTextColor(txtColor);

					}

				} catch (Exception e) {
					app.logError(e);
				}

			} else {
				// add new squares
				addSquare(inputSquareData);
			}

		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * Fade-out's end starts fade-in, and fade-in's end starts fade-out again, so the square pulses
	 * until the timer below stops it. Listeners are set anew on every call, so later blinks on the
	 * same square reuse the same two animations.
	 */
	public void startBlink(final LinearLayout layout, final String name, final int id) {
		if (paused)
			return;
		final Animation fadeIn = vectorFadeIn.get(id);
		final Animation fadeOut = vectorFadeOut.get(id);
		Animation.AnimationListener onOut = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				try {

					layout.startAnimation(fadeIn);
				} catch (Exception e) {
					app.logError(e);
				}
			}
		};

		fadeIn.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				try {
					layout.startAnimation(fadeOut);
				} catch (Exception e) {
					app.logError(e);
				}
			}
		});
		fadeOut.setAnimationListener(onOut);
		layout.startAnimation(fadeOut);
		// stop blinking after 3.3 seconds
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				try {
					// The timer runs on its own thread, so each step is posted back to the main
					// thread. Cancelling and resetting both animations first keeps their end
					// listeners from starting the loop again before the view's animation is
					// cleared.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								fadeIn.cancel();
								fadeIn.reset();
							} catch (Exception e) {
								app.logError(e);
							}
						}
					});

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								fadeOut.cancel();
								fadeOut.reset();
							} catch (Exception e) {
								app.logError(e);
							}
						}
					});

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								layout.clearAnimation();
							} catch (Exception e) {
								app.logError(e);
							}
						}
					});

				} catch (Exception e) {
					app.logError(e);
				}
			}

		};
		Timer timer = new Timer();
		// Each blink creates its own Timer, which fires once after 3300 ms.
		timer.schedule(task, 3300);
	}

	/**
	 * Height follows the same scaling as createSquare, for example "30" gives 38 + 42 = 80 sp. The
	 * text itself uses the unscaled size. A non-numeric argument throws before any view changes.
	 * The squareHeight field is left as it is, so icons drawn later still use the earlier height.
	 */
	public void setFontSize(String fontSize) {
		try {
			Resources r = getResources();
			int squareSize = 0;
			String fontSize2;

			int fontSizeDensity = Integer.parseInt(fontSize);
			if (fontSizeDensity > 26) {
				fontSizeDensity = fontSizeDensity
						+ (int) ((fontSizeDensity - 26) * 2);
			}

			fontSize2 = "fontSize:" + String.valueOf(fontSizeDensity);

			int fontSize3 = fontSizeDensity + 42;
			float sdp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
					fontSize3, r.getDisplayMetrics());
			squareSize = (int) sdp;

			TableRow.LayoutParams layout = new TableRow.LayoutParams(
					TableRow.LayoutParams.WRAP_CONTENT,
					TableRow.LayoutParams.WRAP_CONTENT);
			layout.setMargins(4, 4, 4, 4);
			layout.width = squareWidth;
			layout.height = squareSize;
			int size = vectorViewsName.size();
			for (int i = 0; i < size; i++) {
				vectorViewsName.get(i).setTextSize(
						TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(fontSize));
				vectorViews.get(i).setTextSize(TypedValue.COMPLEX_UNIT_SP,
						Integer.parseInt(fontSize));
				// A single LayoutParams instance is applied to every square, so each gets the
				// current squareWidth and the new height with 4 px margins.
				vectorSquare.get(i).setLayoutParams(layout);
			}

		} catch (Exception e) {
			app.logError(e);
		}
	}

	public void setAllMuted(boolean b) {
		try {
			// Runs over app.squareMuted, using each index for both app.squareNames and the
			// sound icons.
			int sizeMuteArray = app.squareMuted.size();

			for (int i = 0; i < sizeMuteArray; i++) {
				// The stored preference is String.valueOf(b), that is "true" or "false", the same
				// strings createSquare and the context menu compare against.
				app.squareMuted.set(i, b);
				app.setSquareMute(app.squareNames.get(i), String.valueOf(b));
				if( b ) vectorViewsSoundIcon.get(i).setImageResource(R.drawable.no_sound);
				else vectorViewsSoundIcon.get(i).setImageResource(R.drawable.ugolt);
			}

		} catch (Exception e) {
			app.logError(e);
		}
	}
	
	//обновляет время для ключей истории квадрата id
	public final void recordHistory(String group, int id) {
		// An empty group changes nothing. Otherwise each comma-separated key is stamped with the
		// current time in this square's map, whether it is new or seen before. A key repeated in
		// the group keeps its last stamp, and keys missing from the group are never removed here.
		try {			
				if (!group.equals("")) {

					HashMap<String, Long> historyData = app.squareEntries.get(id);
					String   str_array[] = group.split(",");

					for ( int i=0; i < str_array.length; i++ ){
						if(!historyData.containsKey(str_array[i])){
							historyData.put( str_array[i] , System.currentTimeMillis() );					
						}else{
							
							// Removing the entry and putting it again leaves the same result as a
							// direct put: one entry for the key with a fresh time.
							for (Iterator<Map.Entry<String, Long>> it = historyData.entrySet().iterator(); it.hasNext(); ) {
								  Map.Entry<String, Long> entry = it.next();
								  if(entry.getKey().equals( str_array[i] )) {
								    it.remove();
								  }
								}							
							
							historyData.put( str_array[i] , System.currentTimeMillis() );	
						}				    
					}

					app.squareEntries.set(id, historyData);
				}

		} catch (Exception e) {
			app.logError(e);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// app is assigned first because every catch block logs through it. Registering the
		// activity as app.squareActivity lets the click handler and other code reach this screen.
		try {

			this.app = (OsmandApplication) this.getApplication();
			app.initActivity();
			
			setContentView(R.layout.square);
			app.squareActivity = this;

			fTableLayout = (TableLayout) this.findViewById(R.id.TableLayout);

			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			int width = metrics.widthPixels;
			int height = metrics.heightPixels;
			mSensorManager = (SensorManager) app.getSystemService(SENSOR_SERVICE);
			accelerometer = mSensorManager.getDefaultSensor( Sensor.TYPE_ACCELEROMETER);
			magnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

			if (width > height) {
				// landscape
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
				// Landscape and portrait keep separate squares-per-row preferences, with defaults
				// of 5 and 3.
				String count = sharedPref.getString("count_square", "5");
				int places = Integer.parseInt(count);
				squarePerRow = places;
			} else {
				// portrait
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
				String count = sharedPref.getString("count_square2", "3");
				int places = Integer.parseInt(count);
				squarePerRow = places;
			}

			// The table has no measured width until its first layout pass. The listener lays the
			// squares out once with that width and then removes itself, so later layout passes do
			// not build the squares again.
			fTableLayout.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							int width = fTableLayout.getMeasuredWidth();
							String message = "width:" + width;
							layoutSquares(squarePerRow, width);
							fTableLayout.getViewTreeObserver()
									.removeOnGlobalLayoutListener(this);

						}
					});

		} catch (Exception e) {
			app.logError(e);		
		}

	}

	public void updateRatingVisibility( String value  ) {
		// A stored order id turns on the rating button; an empty one shows the squares.
		boolean visible = !value.equals("");
		setRatingVisible( visible );
	}

	public void setRatingVisible( final boolean visible ) {
		try {
			// Posted to the main-thread handler so the visibility changes run on the UI thread
			// whatever thread calls this. When the layout has no rating button, the method returns
			// without changing anything.
			handler.post( new Runnable() {
				@Override
				public void run() {
					try{

						Button okbtn = (Button)findViewById( R.id.buttonOceniteClienta );
						ScrollView mSquares = (ScrollView) findViewById( R.id.scrollSquareLayout );

						if( okbtn == null )return;

						if( visible ){
							okbtn.setVisibility(View.VISIBLE);
							mSquares.setVisibility(View.GONE);
						}else {
							okbtn.setVisibility(View.GONE);
							mSquares.setVisibility(View.VISIBLE);
						}

					}catch ( Exception e ) {
						app.logError(e);			
					}		
				}
			});
		} catch ( Exception e ) {
			app.logError(e);			
		}

	}

	public void onClickOceniteClienta( View v ){
		// Sends the stored order id as "05:ocenite_clienta=<id>". The progress dialog appears on
		// the main activity, while the connection-lost alert appears on this screen.
		String orderId = app.getSetting("ocenite_clienta");
		if (app.isConnected()) {
			String message = app.getResString(R.string.expect_a_response_from_the_server);
			app.showProgress(message, app.mainActivity);
			app.sendCommand("05:ocenite_clienta="+orderId);
		} else {
			String error = app.getResString(R.string.error);
			String message = app.getResString(R.string.last_action_failed_the_connection_to_the_server_is_lost);
			app.showAlert(error, message, this);
		}
	}

	/**
	 * Both sensors are registered on each resume, and the rotation is captured here, so
	 * orientation reports use the rotation the screen had when this screen last resumed. Clearing
	 * paused turns blinking back on.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		mSensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
		mSensorManager.registerListener(sensorListener, magnetometer, SensorManager.SENSOR_DELAY_NORMAL);
		updateRatingVisibility( app.getSetting("ocenite_clienta") );
		paused = false;
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		displayRotation = display.getRotation();
	}

	/**
	 * Only blinking stops here. The sensors keep delivering readings until onStop unregisters
	 * them.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		paused = true;

	}

	@Override
	public void onStop()
	{
		super.onStop();
		mSensorManager.unregisterListener(sensorListener);
	}

	public SensorEventListener sensorListener = new SensorEventListener()
	{
		// Each event copies the first three axis values into the array for its sensor type; other
		// sensor types are ignored.
		public void onSensorChanged(SensorEvent sensorEvent) {

			try{
				switch (sensorEvent.sensor.getType()) {
				case Sensor.TYPE_ACCELEROMETER: {
					int i;
					for (i = 0; i < 3; i++)
					{
						mAccelerometerReading[i] = sensorEvent.values[i];
					}
					break;
				}
				case Sensor.TYPE_MAGNETIC_FIELD: {
					int i;
					for (i = 0; i < 3; i++)
					{
						mMagnetometerReading[i] = sensorEvent.values[i];
					}
					break;
				}
				}
			} catch ( Exception e) {
				e.printStackTrace();
			}

		}
		public void onAccuracyChanged(Sensor sensor, int accuracy) {	
		}
	};

	public JSONObject getOrientationJson() {

		JSONObject orientationObj = new JSONObject();
		try {

			// The return value is not checked, so if the readings are unusable, rotationMatrix
			// keeps its earlier contents, which start as all zeros.
			SensorManager.getRotationMatrix( rotationMatrix, null, mAccelerometerReading, mMagnetometerReading);

			int worldAxisForDeviceAxisX = SensorManager.AXIS_X;
			int worldAxisForDeviceAxisY = SensorManager.AXIS_Y;

			// Remaps the axes so the angles follow the screen as displayed. At 90 degrees, device
			// X maps to world Y and device Y to world -X; 0 degrees keeps the identity mapping.
			switch (displayRotation) {
			case Surface.ROTATION_90:
				worldAxisForDeviceAxisX = SensorManager.AXIS_Y;
				worldAxisForDeviceAxisY = SensorManager.AXIS_MINUS_X;
				break;
			case Surface.ROTATION_180:
				worldAxisForDeviceAxisY = SensorManager.AXIS_MINUS_Y;
				break;
			case Surface.ROTATION_270:
				worldAxisForDeviceAxisX = SensorManager.AXIS_MINUS_Y;
				worldAxisForDeviceAxisY = SensorManager.AXIS_X;
				break;
			default:
				break;
			}

			SensorManager.remapCoordinateSystem(
					rotationMatrix,
					worldAxisForDeviceAxisX, worldAxisForDeviceAxisY,
					rotationMatrix2);

			SensorManager.getOrientation( rotationMatrix2, mOrientationAngles);
			// getOrientation yields azimuth, pitch and roll in radians. They are converted to
			// degrees and rounded to two places, then sent as X, Y and Z.
			mOrientationAngles[0] = (float) Math.toDegrees(mOrientationAngles[0]);
			mOrientationAngles[1] = (float) Math.toDegrees(mOrientationAngles[1]);
			mOrientationAngles[2] = (float) Math.toDegrees(mOrientationAngles[2]);

			orientationObj.put("X", app.round(mOrientationAngles[0], 2));
			orientationObj.put("Y", app.round(mOrientationAngles[1], 2));
			orientationObj.put("Z", app.round(mOrientationAngles[2], 2));

		} catch (Exception e) {
			e.printStackTrace();
		}
		return orientationObj;
	}

	/**
	 * Expects a "#"-prefixed hex string such as "#FF0000", which gives 0xFFFF0000. Input that
	 * Color.parseColor rejects is logged and gives 0.
	 */
	public final int parseColorOrZero(String color){
		int parseColor = 0;
		try {
			parseColor =  Color.parseColor(color);
		} catch (Exception e) {
			String errorString = app.getResString(R.string.error);
			app.log(errorString + " parseColor color=" + color);
			e.printStackTrace();
		}

		return parseColor;
	}

	public BitmapDrawable createIconDrawable( int bColor, int triangleColor ){

		BitmapDrawable bmapDraw = null;

		try {
			// The icon is a square bitmap half the square height on each side: a height of 118 px
			// gives 59 x 59. A height below 2 px gives width 0, so createBitmap throws and null is
			// returned, which clears the icon.
			int width = squareHeight/2;

			Bitmap bmap = Bitmap.createBitmap(width, width, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bmap);

			Paint paint = new Paint();
			paint.setColor( bColor );
			canvas.drawPaint(paint);

			paint.setStrokeWidth((float) 4.0);
			paint.setColor( triangleColor );
			paint.setStyle(  Paint.Style.FILL_AND_STROKE );
			int offset = 0;
			paint.setAntiAlias(true);
			// The three points make the lower-right half of the bitmap, between the top-right and
			// bottom-left corners, and that half is filled in triangleColor over the background.
			Point a = new Point(width, offset);
			Point b = new Point(offset, width);
			Point c = new Point(width, width);

			Path path = new Path();
			path.setFillType(Path.FillType.EVEN_ODD);

			path.moveTo(b.x, b.y);
			path.lineTo(b.x, b.y);
			path.lineTo(a.x, a.y);
			path.lineTo(c.x, c.y);
			path.close();
			canvas.drawPath(path, paint);

			bmapDraw = new BitmapDrawable(this.getResources(), bmap);

		} catch ( Exception e ) {
			app.logError(e);
		}

		return bmapDraw;
	}

	public final void addSquare(final String inputSquareData_) {
		try {
			String[] inputSquareData = inputSquareData_.split(";");
			String name = inputSquareData[0];

			if (!vectorNames.contains(name)) {

				app.onSquareUpdate();

				// A new row starts whenever the number of squares so far is a multiple of
				// squarePerRow. With 3 per row, squares 0, 3 and 6 open rows. A squarePerRow of 0
				// throws, is logged, and nothing is added.
				if (vectorSquare.size() % squarePerRow == 0) {
					TableRow.LayoutParams layout = new TableRow.LayoutParams(
							TableRow.LayoutParams.MATCH_PARENT,
							TableRow.LayoutParams.MATCH_PARENT);
					layout.gravity = Gravity.CENTER_HORIZONTAL;
					TableRow currentRow = new TableRow(this);
					currentRow.setLayoutParams(layout);

					LinearLayout createSquare = createSquare(inputSquareData);
					currentRow.addView(createSquare);

					fTableLayout.addView(currentRow);
					// The row is built in a local variable and stored in the field only after it
					// holds its first square and sits in the table.
					this.currentRow = currentRow;

				} else if (currentRow != null) {
					currentRow.addView(createSquare(inputSquareData));
				}

				fTableLayout.invalidate();

				squareCount++;
			} else {
				// A name that is already shown is updated in place, so refreshing from
				// app.squareRows never duplicates a square.
				updateSquare(inputSquareData_);
			}

		} catch (Exception e) {
			app.logError(e);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// v is the long-pressed square; its label with id 1111 gives the name. The name is kept in
		// selectedName for onContextItemSelected. Three specific names get a queue item (101) and
		// one special name gets a create item (105). Every square gets the single toggle (102)
		// plus mute all (103) and unmute all (104).
		super.onCreateContextMenu(menu, v, menuInfo);
		try {
			TextView tmp = (TextView) v.findViewById(1111);

			String indexStr = "";

			if (tmp != null) {
				indexStr = tmp.getText().toString();
			}

			selectedName = indexStr;

			if (indexStr.equals("Икея") || indexStr.equals("Мега") || indexStr.equals("ЮГавто")) {
				menu.add(0, 101, 0, app.getResString(R.string.menu_show_queue));
			} else if (indexStr.equals("Мост")) {
				menu.add(0, 105, 0, app.getResString(R.string.create_most));
			}

			String mute = app.getSquareMute(indexStr);
			String muteStr;
			// The label reflects the stored state: a stored "true" offers unmute, and anything
			// else offers mute.
			if (mute.equals("true")) {
				muteStr = app.getResString(R.string.menu_unmute);
			} else {
				muteStr = app.getResString(R.string.menu_mute);
			}

			String muteAllStr = app.getResString(R.string.menu_mute_all);
			String unmuteAllStr = app.getResString(R.string.menu_unmute_all);

			menu.add(0, 102, 0, muteStr);
			menu.add(0, 103, 0, muteAllStr);
			menu.add(0, 104, 0, unmuteAllStr);
		} catch (Exception e) {
			app.logError(e);
		}
	}

	public final void openCreateMost(){

		Intent intent2 = new Intent();
		intent2.setClass(this, telsanix.activity.CreateMostActivity.class);
		startActivity(intent2);

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 105:	

			openCreateMost();

			break;
		case 101:
			// Asks the server for the queue of the square whose menu was opened.
			app.sendCommand("05:" + "get_ochered=" + selectedName );
			break;

		case 102:

			// Включение/отключение звука выбранного квадрата.
			try {

				// Toggles using the stored string. A stored value other than "true" or "false"
				// changes nothing. The view state is updated only when the name is still shown.
				String mute = app.getSquareMute( selectedName );
				if (mute.equals("true")) {
					app.setSquareMute(selectedName, "false");

					int id = vectorNames.indexOf(selectedName);
					if (id != -1) {
						app.squareMuted.set(id, false);
						vectorViewsSoundIcon.get(id).setImageResource(R.drawable.ugolt);
					}

				} else if (mute.equals("false")) {
					app.setSquareMute(selectedName, "true");
					int id = vectorNames.indexOf(selectedName);
					if (id != -1) {
						app.squareMuted.set(id, true);
						vectorViewsSoundIcon.get(id).setImageResource(R.drawable.no_sound);
					}
				}

			} catch (Exception e) {
				app.logError(e);
			}

			break;

		case 103:

			setAllMuted(true);

			break;

		case 104:

			setAllMuted(false);

			break;

		case 106:

			break;
		default:
			// Item 106 is consumed without action. Unknown ids go to the framework, while the
			// handled ones return true.
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Back goes to app.goBack instead of the default handling, which is not called.
	 */
	@Override
	public void onBackPressed() {
		app.goBack();
	}

	// remembers the last touch coordinates for the square click report
	public boolean onTouch(View view, MotionEvent event) {
		// The coordinates are relative to the touched square. getX is stored under "X" and getY
		// under "Y", whatever the local variable names say. Returning false lets the square's
		// click and long-press handling still run.
		float height = event.getX();
		float width = event.getY();

		lastTouchPosition = new JSONObject();

		try {
			lastTouchPosition.put("X",height);
			lastTouchPosition.put("Y",width);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String message = "onTouch:" + lastTouchPosition;
		return false;
	}

	/**
	 * Text of the server's "zones:" line (also kept in app.zonesText), shown as this screen's title.
	 */
	public void setZonesText(String text) {
		setTitle(text);
	}
}
