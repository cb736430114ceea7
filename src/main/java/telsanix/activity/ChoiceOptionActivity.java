/*
 * Shows a checkable list of options that the application object holds in parallel arrays
 * (optionIds, optionNames, optionCosts, optionStates) and lets the user switch them on and off.
 * onCreate builds the screen and calls loadOptions, which adds one row per named option through
 * addOptionRow. Each checkbox starts from the "t"/"f" state stored for its id. Clicks on a row or
 * its checkbox go through onClick to toggleOption, which flips the shared state in place, so the
 * change outlives this activity. SaveOnClick sends the ids whose state is "t" to the server on a
 * background thread.
 */
package telsanix.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

import unnamed.RequestParam;
import unnamed.TextBuilder;

import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

public class ChoiceOptionActivity extends Activity implements View.OnClickListener{
    public LinearLayout optionsLayout;
    public OsmandApplication osmandApp;


    /**
     * Builds one horizontal row and appends it to optionsLayout, which must already be set. The
     * row holds a checkbox, then a two-row table with the name (size 20) and the cost (size 14).
     * The row itself gets optionId as its id, so onClick can recover the option from either view.
     */
    public void addOptionRow(int optionId,String name,String cost) {

        osmandApp.initActivity(this);


        LinearLayout rl=new LinearLayout(this);
        rl.setOrientation(LinearLayout.HORIZONTAL);
        rl.setWeightSum(1f);

        LayoutParams lp=new LayoutParams(
                LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);

        LayoutParams lpcb=new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        LayoutParams lpi=new LayoutParams(
                LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);



        rl.setLayoutParams(lp);
        rl.setOnClickListener(this);

        rl.setId(optionId);


        //CheckBox
        CheckBox cb=new CheckBox(this);
        cb.setLayoutParams(lpcb);
        cb.setOnClickListener(this);

        int i;
        // the checkbox id is the option id shifted by 100
        cb.setId(optionId+100);
        String checked="";
        // Linear search by id. If no entry matches, checked stays empty and the box starts
        // unchecked. The bound is optionStates.length while optionIds is indexed, so optionIds
        // must be at least as long.
        for (i=0;i<osmandApp.optionStates.length;i++){
            if(osmandApp.optionIds[i]==optionId){
                checked=osmandApp.optionStates[i];
                break;
            }
        }

        if(checked.equals("t")){
            cb.setChecked(true);
        }else{
            cb.setChecked(false);
        }

        rl.addView(cb);

        TableLayout tl=new TableLayout(this);
        tl.setLayoutParams(lpi);

        TableRow tr=new TableRow(this);
        TextView tv=new TextView(this);
        tv.setText(name);
        tv.setTextSize(20);

        tr.addView(tv);

        TableRow trcost=new TableRow(this);


        trcost.setLayoutParams(lpcb);

        TextView tvcost=new TextView(this);
        tvcost.setText(cost);
        tvcost.setTextSize(14);
        tvcost.setTextColor(getResources().getColor(R.color.textViewColor));

        trcost.addView(tvcost);

        tl.addView(tr);
        tl.addView(trcost);
        rl.addView(tl,lpi);
        optionsLayout.addView(rl);
    }

    /**
     * finish() runs right after start() without waiting for the request, so the result of
     * saveOptions never reaches the user.
     */
    public void SaveOnClick(View v) {


        Thread t1 = new Thread() {

            @Override
            public void run() {
                saveOptions();
            }
        };

        t1.start();
        finish();
    }

    @Override
    public void onClick(View v){

        int idd;
        // A checkbox has already flipped its own check mark when clicked, so only the option id is
        // derived from it; for example, checkbox 105 gives option 5.
        if(v.getClass().getName().contains("CheckBox")){
            idd = v.getId()-100;
        }
        else{
            // A click on the row flips the child checkbox by hand, so the check mark stays in step
            // with the toggle below; for example, row 5 looks up view 105.
            CheckBox cb=(CheckBox)v.findViewById(v.getId()+100);

            if(cb!=null) {
                if(cb.isChecked()) cb.setChecked(false);
                else cb.setChecked(true);
            }
            else cb.setChecked(true);

            idd=v.getId();
        }

        toggleOption(idd);

    }

    /**
     * Joins the ids whose state is "t", each followed by a comma. For example, ids {3,7,9} with
     * states {"t","f","t"} give "3,9,", and no checked option gives "".
     */
    public String buildSelectedIds(String[] checked,int[] ids){

        String res="";
        for(int i=0;i<ids.length;i++){
            if(checked[i].equals("t")){
                res= TextBuilder.startWith(res).append(String.valueOf(ids[i])).append(",").toString();
            }
        }
        return res;
    }

    public void loadOptions(){

        if(osmandApp.optionNames!=null){
            int s = osmandApp.optionNames.length;
            s = osmandApp.optionNames.length;
            String cost;
            for(int i=0;i<s;i++){
                // Options with a null name get no row. A null or empty cost is shown as the
                // R.string.besplatno text.
                if(osmandApp.optionNames[i]!=null) if(osmandApp.optionCosts[i]!=null && !osmandApp.optionCosts[i].equals("")){
                    addOptionRow(osmandApp.optionIds[i],osmandApp.optionNames[i],osmandApp.optionCosts[i]);
                }else{
                    cost=getResources().getString(R.string.besplatno);
                    addOptionRow(osmandApp.optionIds[i],osmandApp.optionNames[i],cost);
                }
            }
        }
    }

    /**
     * Flips "t" to "f" and back for every entry with this id, since the loop does not stop at the
     * first match. Any other state value is left as it is.
     */
    public void toggleOption(int optionId){

        int i;
        for (i=0;i<osmandApp.optionStates.length;i++){
            if(osmandApp.optionIds[i]==optionId){
                if(osmandApp.optionStates[i].equals("t")){
                    osmandApp.optionStates[i]="f";
                }else if(osmandApp.optionStates[i].equals("f")){
                    osmandApp.optionStates[i]="t";
                }
            }
        }

    }

    /**
     * Returns false if building or sending the request throws, or if the server answers "error" or
     * "error2". Any other answer counts as success.
     */
    public boolean saveOptions(){

        boolean res=true;
        String answer;
        try {
            ArrayList<RequestParam> params = new ArrayList<RequestParam>();
            params.add(new RequestParam("id_option", buildSelectedIds(osmandApp.optionStates,osmandApp.optionIds)));
            String set= "http://" + osmandApp.getServerHost() + "/driverService2/updateOptions2.php";

            answer = osmandApp.sendRequest(set, params);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if(answer.equals("error")||answer.equals("error2")) res=false;

        return res;
    }


    /**
     * Runs the default back handling first and then asks the application to go back too.
     */
    public void backOnClick(View v) {
        super.onBackPressed();
        osmandApp.goBack();
    }



    public void buttonReadyOnClick(View v){
        finish();

    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();

    }

    @Override
    public void onDestroy(){
        super.onDestroy();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.chose_tarifs_activity);
        String title = getResources().getString(R.string.selection_options);
        TextView tv=(TextView) findViewById(R.id.headerTextView);
        optionsLayout = (LinearLayout) findViewById(R.id.LinearLayoutTarif);
        tv.setText(title);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // osmandApp must be set before loadOptions, because loadOptions and addOptionRow read its
        // arrays.
        this.osmandApp = (OsmandApplication) getApplication();

        osmandApp.initActivity();

        loadOptions();
    }


}
