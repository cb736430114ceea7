/*
 * Shows a timed rating screen built from intent extras: a header, command buttons, and a list of
 * star bars. A one-second Timer runs a TickTask over this activity. onTick counts waitTime up to
 * totalWaitTime, shows the remaining seconds on the preselected button or the header, plays up to
 * soundcount signal sounds, and brings the screen back while it is paused. When the count reaches
 * zero, or the activity is destroyed, stopRating cancels the timer and, when connected, sends the
 * preselected command once and closes the screen. Star choices live in ratings, which Rating joins
 * and GetNullIndexRating searches for the first unrated item.
 */
package telsanix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import sidemenu.SidemenuSampleActivity;

import unnamed.ButtonClickListener;
import unnamed.TickTask;

import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

public class RatingStarActivity extends Activity {
    public Timer timer;
    public OsmandApplication app;

    public TextView empty;
    public String time;
    public Button[] buttons;
    public Button selectedBttn;
    public String selectedBttnLabel = "";
    public boolean paused;
    public String HeaderTxt;
    /**
     * Assigned only in onCreate, to the most recently created screen.
     */
    public static RatingStarActivity instance;


    public TimerTask doTickTSk;
    /**
     * totalWaitTime is the countdown length in seconds, taken from the first part of the time
     * extra; waitTime counts the countdown steps handled so far.
     */
    public int totalWaitTime = 0, waitTime = 0;
    /**
     * Set by stopRating; once true, onTick no longer relaunches the screen or plays sounds.
     */
    public boolean finish = false;
    /**
     * soundcount is how many signal sounds to play, from the countPlaySound extra; pllssound below
     * counts how many have been played.
     */
    public int soundcount = 0;
    public int pllssound = 0;
    // ticks since the last sound was played
    public int tickCounter = 0;
    public String dialogid;
    public TextView viewheader;
    public String[] labels;
    /**
     * One entry per list item, in list order: an empty string until its bar is moved, then the
     * item's command plus "=" and the star count.
     */
    public String[] ratings;
    /**
     * Full command part of the preselected button, which stopRating sends after a "02:" prefix; it
     * stays empty if no button matched.
     */
    public String selectedButton = "";
    /**
     * Limits the command to one send, since both the end of the countdown and onDestroy call
     * stopRating.
     */
    public boolean commandSent = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rating_star_layout);

        RatingStarActivity.instance = this;

        app = ((OsmandApplication) getApplication());
        try {
            app.initActivity();

            empty = (TextView) findViewById(R.id.empty);
            // A default of 0 disables the signal sounds in onTick.
            soundcount = getIntent().getIntExtra("countPlaySound", 0);
            HeaderTxt = getIntent().getStringExtra("text");
            time = getIntent().getStringExtra("time");
            dialogid = getIntent().getStringExtra("dialog_id_order");
            String[] buttons_command = getIntent().getStringArrayExtra("buttons_command");
            // Only the part before the first colon is the wait time in milliseconds, cut to whole
            // seconds by integer division: "30500:x" gives 30. A missing or non-numeric value
            // throws, and the catch below then skips the buttons, the list and the timer.
            String[] parts = time.split(":");
            String txttime = parts[0].toString();
            totalWaitTime = Integer.parseInt(txttime);
            totalWaitTime = totalWaitTime / 1000;
            viewheader = (TextView) findViewById(R.id.TextViewHeader);
            viewheader.setText(HeaderTxt);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;

            createButtons(buttons_command, time);

            loadRatingList();

            app.orderWindowOpen = true;
            app.log("startViewOrderActivity schedule");
            // The timer starts only after the buttons and the header exist, because each step
            // writes the countdown onto selectedBttn or viewheader.
            timer = new Timer();
            doTickTSk = new TickTask(this);
            timer.schedule(doTickTSk, 1000, 1000);
        } catch (Exception exception) {
            app.logError(exception);
        }

    }

    /**
     * Returns the index of the first item whose bar has not been moved. Returns -1 when all items
     * are rated, when ratings is still null, or when an error is logged before a match.
     */
    public int GetNullIndexRating() {
        int indxation=-1;
        try {
            if (ratings != null) {
                for (int i = 0; i < ratings.length; i++) {
                    if (ratings[i].equals("")) {
                        indxation=i;
                        break;
                    }
                }
            }
        }catch (Exception exception)
        {
            app.logError(exception);

        }
        return indxation;
    }

    /**
     * Builds one button per "label:command" entry and appends it to buttonLayout. A button is
     * preselected when the part of its command before "=" occurs anywhere in the time extra. For
     * example, with time "30000:ok" and entry "Accept:ok=1", the prefix "ok" matches, so "Accept"
     * carries the countdown and "ok=1" becomes selectedButton. When several entries match, the
     * last one wins. An empty prefix, from a command starting with "=", always matches. An entry
     * without a colon throws, and the buttons already added stay.
     */
    public final void createButtons(String[] buttons_command, String time) {
        try {

            int count = buttons_command.length;
            selectedBttn = null;
            buttons = new Button[count];
            for (int i = 0; i < count; i++) {
                String text = buttons_command[i];
                String[] partsEd = text.split(":");
                String txtAed = partsEd[0];
                String txtBed = partsEd[1];
                Button btn = new Button(this);
                btn.setText(txtAed);
                btn.setBackgroundResource(R.drawable.button_background);
                btn.setTextColor(getResources().getColor(android.R.color.white));
                // 80sp converted to pixels at the current display density, so the buttons keep a
                // usable height on any screen.
                int minHeightPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 80, getResources().getDisplayMetrics());
                TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT, 1.0f);
                btn.setLayoutParams(params);
                btn.setMinHeight(minHeightPixels);
                String command = txtBed.split("=")[0];
                if (time.contains(command)) {
                    selectedBttn = btn;
                    selectedBttnLabel = txtAed;
                    selectedButton = txtBed;
                }

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int marginBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 2, this.getResources().getDisplayMetrics());


                // Labels longer than 20 characters shrink to 13sp only when more than one button
                // shares the layout; a lone button always uses 20sp.
                if (count > 1) {
                    int strlength = txtAed.length();
                    if (strlength > 20) {
                        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                    } else btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                } else btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

                btn.setOnClickListener(new ButtonClickListener(this, txtAed, txtBed));

                buttons[i] = btn;
                LinearLayout ln = (LinearLayout) findViewById(R.id.buttonLayout);
                ln.addView(btn);
                ln.invalidate();
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Fills the list from the textbutton extra, each entry "label:command". The labels feed the
     * adapter, the commands are kept for the listeners, and ratings starts with one empty string
     * per item. As in createButtons, an entry without a colon throws, and then no adapter is set.
     */
    public void loadRatingList() {
        try {


            String[] textbutton = getIntent().getStringArrayExtra("textbutton");
            int count = textbutton.length;
            labels = new String[count];
            String[] buttons_command = new String[count];
            ratings = new String[count];
            for (int i = 0; i < count; i++) {
                String partscat = textbutton[i];
                String[] partsABcat = partscat.split(":");
                String txtAcat = partsABcat[0];
                labels[i] = txtAcat;
                String txtBcat = partsABcat[1];
                buttons_command[i] = txtBcat;
                ratings[i] = "";
            }
            final String[] command = buttons_command;
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_item_star, R.id.text1, labels) {
                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    try {


                        final RatingBar myRatingBar = (RatingBar) view.findViewById(R.id.rating_bar_star);
                        // Rows are recycled, so the listener left over from another position is
                        // removed first. Otherwise the setRating below would fire it and write
                        // this row's value into that position's slot.
                        myRatingBar.setOnRatingBarChangeListener(null);
                        String stored = ratings[position];
                        // Restores the stored stars from the number after the last "=": "q1=4"
                        // gives 4, and an empty entry gives 0.
                        myRatingBar.setRating(stored.equals("") ? 0 : Float.parseFloat(stored.substring(stored.lastIndexOf('=') + 1)));
                        myRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                            @Override
                            public void onRatingChanged(RatingBar ratingBar, float rating, boolean b) {
                                myRatingBar.setRating(rating);
                                // Fractional stars are rounded to whole numbers, with halves going
                                // up: 3.5 becomes 4 and is stored as the command plus "=4".
                                int rat = Math.round(rating);
                                String strRating = String.valueOf(rat);
                                String strButtCom = (String) command[position];
                                ratings[position] = strButtCom + "=" + strRating;

                            }
                        });


                    } catch (Exception ex) {
                        app.logError(ex);
                    }

                    return view;
                }
            };
            final ListView list = (ListView) findViewById(R.id.list);
            list.onSaveInstanceState();
            // The empty placeholder is cleared only when there is at least one item.
            if (adapter.isEmpty() == false && empty != null) empty.setText("");
            list.setAdapter(adapter);
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Joins all ratings with ";" and adds no trailing separator. Unrated items stay as empty
     * fields, so ["a=4", "", "c=2"] gives "a=4;;c=2", and no items give an empty string.
     */
    public String Rating() {
        String strRat = "";
        try {


            if (ratings != null) {
                for (int i = 0; i < ratings.length; i++) {
                    if (i == ratings.length - 1) strRat = strRat + ratings[i];
                    else strRat = strRat + ratings[i] + ";";
                }
            }
        }catch (Exception exception)
        {
            app.logError(exception);
        }
        return strRat;
    }

    /**
     * Ends the countdown and resets the sound counters. The command is sent and the screen closed
     * only while the app reports a connection. Otherwise the screen stays open with finish set,
     * and a later call, such as the one from onDestroy, tries again.
     */
    public void stopRating() {
        if (doTickTSk != null) {
            // Both the task and the timer are cancelled so that no further step runs. This is
            // skipped when onCreate failed before the task was made.
            doTickTSk.cancel();
            timer.cancel();
        }

        waitTime = 0;
        pllssound = 0;
        soundcount = 0;
        tickCounter = 0;

        finish = true;
        if (app.isConnected()) {
            if (!commandSent) {
                app.sendCommand("02:" + selectedButton);
                commandSent = true;
            }
            finish();
        }
    }

    /**
     * Handles one countdown step. restTime is read before waitTime grows, so with totalWaitTime 3
     * the calls see 3, 2, 1 and then 0, which calls stopRating.
     */
    public void onTick() {
        final int restTime = totalWaitTime - waitTime;
        if (restTime > 0) {
            // paused is set in onPause and cleared only in onDestroy. After the screen first goes
            // to the background, each later step posts a relaunch until finish is set.
            if (paused) {
                try {
                    app.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!finish) {


                                    int countpllsound = soundcount - pllssound;
                                    String textOrder = getIntent().getStringExtra("text");
                                    String[] mas = getIntent().getStringArrayExtra("textbutton");
                                    String strcena = getIntent().getStringExtra("cena");
                                    String strdistance = getIntent().getStringExtra("distance");
                                    String strtime = getIntent().getStringExtra("time");
                                    String strrazmer = getIntent().getStringExtra("razmer");
                                    // NEW_TASK is needed because the start goes through the
                                    // application context. REORDER_TO_FRONT lets an existing
                                    // screen of this class be brought forward.
                                    Intent intent1 = new Intent(app, RatingStarActivity.class);
                                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    intent1.putExtra("text", getIntent().getStringExtra("text"));
                                    intent1.putExtra("time", strtime);
                                    intent1.putExtra("countPlaySound", pllssound);
                                    intent1.putExtra("dialog_id_order", dialogid);
                                    intent1.putExtra("textbutton", getIntent().getStringArrayExtra("textbutton"));
                                    intent1.putExtra("buttons_command", getIntent().getStringArrayExtra("buttons_command"));
                                    // Overwrites the count put above with the sounds still to
                                    // play, at least 1. For example, soundcount 3 with 1 played
                                    // passes 2.
                                    if (countpllsound > 0)
                                        intent1.putExtra("countPlaySound", countpllsound);
                                    else intent1.putExtra("countPlaySound", 1);
                                    app.startActivity(intent1);
                                }
                            } catch (Exception exception) {
                                app.logError(exception);
                            }
                        }
                    });
                } catch (Exception exception) {
                    app.logError(exception);
                }
            }

            // The countdown text is posted through the main activity's handler, so nothing is
            // shown while app.mainActivity is null, though the step still counts.
            final SidemenuSampleActivity sideMenu = app.mainActivity;
            if (sideMenu != null) {

                sideMenu._handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (selectedBttn != null)
                            selectedBttn.setText(selectedBttnLabel + " (" + String.valueOf(restTime) + ")");
                        else {
                            viewheader.setText(HeaderTxt + " (" + String.valueOf(restTime) + ")");
                        }
                    }
                });
            }
            waitTime++;
            // Sounds play on the first step and then on every fourth. Step 1 sees tickCounter 0,
            // plays, and leaves it at 2; steps 2 to 4 raise it to 5; step 5 plays again, and so on
            // until pllssound reaches soundcount.
            if (!finish && pllssound < soundcount) {
                if (tickCounter > 4 || tickCounter == 0) {
                    pllssound++;
                    app.playSound(app.getSignalSound());
                    tickCounter = 1;
                }
            }
            tickCounter++;
        } else if (restTime != -1) {
            stopRating();
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Shows a long toast with fixed text; nothing is read from the view.
     */
    public void onClickRatingBar(View view) {
        Toast toast = Toast.makeText(this, "рейтинг2" + ": ", Toast.LENGTH_LONG);
        toast.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared before stopRating, which cancels the timer and still sends the preselected
        // command if no earlier call did so and the app is connected.
        paused = false;
        stopRating();
    }


    @Override
    public void onPause() {
        super.onPause();
        // Makes later countdown steps relaunch the screen to the front.
        paused = true;
    }
}
