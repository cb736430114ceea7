/*
 * Builds one step of a multi-step form from a JSON array of field descriptions passed in the
 * fragment arguments, adding a widget only for entries whose "category" equals this step's
 * category. onCreateView reads position, category and body, then parseBody sends each matching
 * entry, by its "data_type", to an add method that styles a widget, registers it with the host
 * StepperActivity along with its key, category, required flag and visibility condition, and
 * appends it to rootLayout. validateStep checks the registered lists for this category, and next
 * or complete first asks the activity to update later steps' visibility.
 */
package unnamed;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.stepstone.stepper.StepperLayout;
import com.stepstone.stepper.VerificationError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;
import telsanix.stepper.StepperActivity;

/**
 * One instance per step, identified by stepPosition and category; as a StepFormListener it
 * receives the stepper's validation, back, next and complete events.
 */
public class JsonFormStepFragment extends Fragment implements StepFormListener {

    /**
     * Container for every generated field widget; parseBody assigns it from R.id.root_step1, and
     * every add method appends to it, so it must be set before any of them runs.
     */
    public LinearLayout rootLayout;
    /**
     * Host activity, cast in onCreateView; it keeps the registration lists that validateStep reads
     * and decides visibility before next or complete proceeds.
     */
    public StepperActivity stepperActivity;
    /**
     * Index of this step among the stepper's steps, from the "position" argument; next and
     * complete update visibility starting at stepPosition + 1, the step after this one.
     */
    public int stepPosition = 0;
    /**
     * One Calendar shared by all date fields of this fragment, so a date picked in one field
     * becomes the starting date shown by another field's picker.
     */
    public final Calendar calendar = Calendar.getInstance();
    /**
     * Running count of photo buttons this fragment has added; each button registers with the
     * current value as its index before the count goes up, so indices are 0, 1, 2 in body order.
     */
    public int buttonCount = 0;
    /**
     * This step's category; parseBody keeps only entries with the same "category", and
     * validateStep checks only registered fields recorded under it.
     */
    public String category = "";

    @Override
    public void onResume() {
        super.onResume();
        String qwe = "category:" + category + " getChildCount:" + rootLayout.getChildCount();
        int coun_visible = 0;
        for (int j = 0; j < rootLayout.getChildCount(); j++) {
            if(rootLayout.getChildAt(j).getVisibility()== View.VISIBLE){
                coun_visible++;
            }
        }

        String str = "category:"+category+" coun_visible:"+coun_visible;
    }

    /**
     * Left empty; validateStep already marks the failing field or shows a snackbar before it
     * returns the error.
     */
    @Override
    public void onValidationError(VerificationError validationError) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Wrapping the activity in the Stepper style and cloning the inflater makes the step
        // layout inflate with that style instead of the activity's own theme.
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.Stepper);
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);

        final View view = localInflater.inflate(R.layout.step1, container, false);

        stepperActivity = (StepperActivity) getActivity();
        // Both arguments are read here, before parseBody, because parseBody filters the body's
        // entries by category.
        stepPosition = getArguments().getInt("position");
        category = getArguments().getString("category");

        // Builds the fields into the freshly inflated view; it relies on stepperActivity and
        // category set just above.
        parseBody(view);

        return view;
    }

    /**
     * Return the visibility filter rule
     *
     * @param field field that contains the visibility filter
     * @return visibility condition object
     */
    public JSONObject parseVisibilityFilter(JSONObject field) {
        JSONObject condition = null;
        try {
            // Only a string that begins with "{" and ends with "}" is parsed as a rule; any other
            // value gives an empty object, and a missing key or malformed JSON falls into the
            // catch, which also gives an empty object, so the result is never null.
            if (field.getString("visibility_filtr").startsWith("{") && field.getString("visibility_filtr").endsWith("}")) {
                condition = new JSONObject(field.getString("visibility_filtr"));
            } else {
                condition = new JSONObject();
            }
        } catch (JSONException e) {
            e.printStackTrace(System.out);
            condition = new JSONObject();
        }
        return condition;
    }

    public final void setTodayDate(MaterialEditText editText) {
        // Formats whatever date the shared calendar holds, not necessarily today, as two-digit
        // day, month and year separated by dots.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
        editText.setText(simpleDateFormat.format(calendar.getTime()));
    }

    @Override
    public void onCustomBackAction(final StepperLayout.OnBackClickedCallback callback) {
        // Shows a short toast and then moves back one step at once; back is never blocked here.
        Toast.makeText(getContext(), "Your custom back action. Here you should cancel currently running operations", Toast.LENGTH_SHORT).show();
        callback.goToPrevStep();
    }

    @Override
    public void onNextAction(final StepperLayout.OnNextClickedCallback callback) {
        // The activity keeps this callback as the pending next-step callback for this step.
        stepperActivity.stepperCallback = callback;
        // Moves on only when the activity reports true; on false no step change is made here and
        // the stepper stays put. The move runs 200 ms later through a Handler bound to the calling
        // thread's looper, not within this click.
        if (stepperActivity.updateVisibilityFrom(stepPosition + 1)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.goToNextStep();
                }
            }, 200L);
        }
    }

    @Override
    public void onCompleteAction(final StepperLayout.OnCompleteClickedCallback callback) {
        // Same rule as onNextAction: completion is posted 200 ms later only when visibility update
        // from the next step returns true.
        if (stepperActivity.updateVisibilityFrom(stepPosition + 1)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.complete();
                }
            }, 200L);
        }
    }

    @Override
    public VerificationError validateStep() {
        // Three passes in order, edit texts, then autocompletes, then photos, and the first
        // failure returns, so one call flags at most one field. Index i addresses parallel lists
        // on the activity (view, category, visibility), which must stay the same length and order;
        // only visible fields of this step's category are checked.
        for (int i = 0; i < stepperActivity.editTexts.size(); i++) {
            if (stepperActivity.editTextFieldNames.get(i).equals(category) && stepperActivity.editTextVisibility.get(i).booleanValue()) {
                MaterialEditText editText = stepperActivity.editTexts.get(i);
                // A field fails when its text is blank after trimming and its minimum length is
                // above zero; the add methods set minimum 1 only for required text and car number
                // fields, so optional fields pass, and date fields, which set no minimum and start
                // filled, never fail here.
                if (editText.getText().toString().trim().length() == 0 && editText.getMinCharacters() > 0) {
                    // Puts an error on the field and returns a VerificationError, which keeps the
                    // stepper on this step.
                    editText.setError("\u0417\u0430\u043f\u043e\u043b\u043d\u0438\u0442\u0435 \u043f\u043e\u043b\u0435");
                    return new VerificationError("\u0415\u0441\u0442\u044c \u043d\u0435 \u0437\u0430\u043f\u043e\u043b\u043d\u0435\u043d\u043d\u044b\u0435 \u043f\u043e\u043b\u044f");
                }
            }
        }
        for (int i = 0; i < stepperActivity.autoCompleteViews.size(); i++) {
            if (stepperActivity.autoCompleteFieldNames.get(i).equals(category) && stepperActivity.autoCompleteVisibility.get(i).booleanValue()) {
                AutoCompleteTextView autoCompleteTextView = stepperActivity.autoCompleteViews.get(i);
                // Runs the Validator that addSelectorFilterField attached to required fields,
                // which shows its own error and toast for blank text.
                autoCompleteTextView.performValidation();
                // Here every visible autocomplete of this category must be non-blank, whether or
                // not it was marked required.
                if (autoCompleteTextView.getText().toString().trim().length() == 0) {
                    autoCompleteTextView.setError("\u0417\u0430\u043f\u043e\u043b\u043d\u0438\u0442\u0435 \u043f\u043e\u043b\u0435");
                    return new VerificationError("\u0415\u0441\u0442\u044c \u043d\u0435 \u0437\u0430\u043f\u043e\u043b\u043d\u0435\u043d\u043d\u044b\u0435 \u043f\u043e\u043b\u044f");
                }
                // Reached only when the text is not blank; clears the error icon and message and
                // redraws so a stale error from an earlier try disappears.
                autoCompleteTextView.setError(null, null);
                autoCompleteTextView.invalidate();
            }
        }
        // Photo state lives on the application object rather than the activity; the loop length
        // comes from photoReady, and the other photo lists are read with the same index.
        OsmandApplication application = (OsmandApplication) getActivity().getApplication();
        int size = application.photoReady.size();
        for (int i = 0; i < size; i++) {
            // A visible photo of this step counts as missing when its ready flag is null or false.
            if (application.photoFieldNames.get(i).equals(category) && application.photoVisibility.get(i).booleanValue()
                    && (application.photoReady.get(i) == null || !application.photoReady.get(i).booleanValue())) {
                String notEnough = getResources().getString(R.string.not_enough);
                // Tells which photo is missing by appending its title to the not_enough text in a
                // snackbar.
                stepperActivity.showSnackbar(notEnough + " " + application.photoTitles.get(i));
                return new VerificationError("\u0415\u0441\u0442\u044c \u043d\u0435 \u0437\u0430\u043f\u043e\u043b\u043d\u0435\u043d\u043d\u044b\u0435 \u043f\u043e\u043b\u044f");
            }
        }
        // Null tells the stepper that the step is valid.
        return null;
    }

    @Override
    public void onStepSelected() {

    }

    public void parseBody(final View view) {
        // Assigned before the arguments check, so rootLayout is set even when no fields are built.
        rootLayout = (LinearLayout) view.findViewById(R.id.root_step1);
        try {
            String message = "step parseBody category:" + category;
            if (getArguments() == null) {
                return;
            }
            String s = getArguments().getString("body");

            // Only body text that starts with "[" is parsed; anything else, including text with
            // leading whitespace, builds no fields.
            if (s.startsWith("[")) {
                JSONArray jsonArray = new JSONArray(s);

                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each entry needs "category" and, when it matches, "data_type"; a missing key
                    // throws, and the catch at the end of the method then stops the loop, so the
                    // entries after it are not added.
                    if (jsonArray.getJSONObject(i).getString("category").equals(category)) {
                        String entry = "dd[" + i + "]=" + jsonArray.getJSONObject(i).toString();
                        // Fields appear in rootLayout in body order; an unknown data_type is
                        // skipped without error.
                        if (jsonArray.getJSONObject(i).getString("data_type").equals("text")) {
                            addTextField(jsonArray.getJSONObject(i), view);
                        } else if (jsonArray.getJSONObject(i).getString("data_type").equals("date")) {
                            addDateField(jsonArray.getJSONObject(i), view);
                        } else if (jsonArray.getJSONObject(i).getString("data_type").equals("selector")) {
                            addSelectorField(jsonArray.getJSONObject(i), view);
                        } else if (jsonArray.getJSONObject(i).getString("data_type").equals("button")) {
                            addButtonField(jsonArray.getJSONObject(i), view);
                        } else if (jsonArray.getJSONObject(i).getString("data_type").equals("year")) {
                            addYearField(jsonArray.getJSONObject(i), view);
                        } else if (jsonArray.getJSONObject(i).getString("data_type").equals("selector_filter")) {
                            addSelectorFilterField(jsonArray.getJSONObject(i), view);
                        } else if (jsonArray.getJSONObject(i).getString("data_type").equals("car_number")) {
                            addCarNumberField(jsonArray.getJSONObject(i), view);
                        }

                    }
                }
            }


        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    public final void addCarNumberField(final JSONObject field, final View view) {
        try {

            // isFormEnabled returns true, so this guard never stops the method.
            if (!isFormEnabled()) {
                return;
            }

            final String fieldLabel = field.getString("name");
            final String fieldKey = field.getString("key");
            // "required" must be a boolean in the entry; if it or "name" or "key" is absent, the
            // catch below skips the whole field.
            boolean require = field.getBoolean("required");
            JSONObject condition = parseVisibilityFilter(field);

            final MaterialEditText editText = new MaterialEditText(view.getContext());

            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            editText.setHint(fieldLabel);
            editText.setTextColor(getResources().getColor(R.color.white_color));
            if (require) {
                // A minimum of one character is what validateStep checks to treat the field as
                // required.
                editText.setMinCharacters(1);
            }
            editText.setMetTextColor(getResources().getColor(R.color.white_color));
            editText.setHintTextColor(getResources().getColor(R.color.gray));
            editText.setMetHintTextColor(getResources().getColor(R.color.gray));
            editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            editText.setBaseColor(getResources().getColor(R.color.white_color));
            editText.setErrorColor(getResources().getColor(R.color.colorPrimary));
            editText.setFloatingLabel(MaterialEditText.FLOATING_LABEL_HIGHLIGHT);
            editText.setPrimaryColor(getResources().getColor(R.color.white_color));
            editText.setSingleLineEllipsis(true);
            editText.setHelperTextColor(getResources().getColor(R.color.white_color));
            editText.setFloatingLabelTextColor(getResources().getColor(R.color.white_color));
            editText.setUnderlineColor(getResources().getColor(R.color.white_color));
            editText.setFloatingLabelText(fieldLabel);

            // Registration with key, category, required flag and visibility condition lets the
            // activity and validateStep find the field later; the widget is then appended to the
            // step.
            stepperActivity.registerEditText(editText, fieldKey, category, require, condition);
            rootLayout.addView(editText);
        } catch (JSONException e) {
            e.printStackTrace(System.out);
        }
    }

    public final void addDateField(final JSONObject field, final View view) {

        try {
            if (!isFormEnabled()) {
                return;
            }

            String fieldLabel = field.getString("name");
            final String fieldKey = field.getString("key");
            boolean require = field.getBoolean("required");
            JSONObject condition = parseVisibilityFilter(field);


            // The icon opens the date picker; the text field shows the chosen date.
            ImageView iconView = new ImageView(view.getContext());
            iconView.setBackgroundResource(R.drawable.calendar_white);
            final MaterialEditText editText = new MaterialEditText(view.getContext());
            editText.setInputType(InputType.TYPE_DATETIME_VARIATION_DATE);
            editText.setHint(fieldLabel);
            editText.setTextColor(getResources().getColor(R.color.white_color));
            editText.setMetTextColor(getResources().getColor(R.color.white_color));
            editText.setHintTextColor(getResources().getColor(R.color.gray));
            editText.setMetHintTextColor(getResources().getColor(R.color.gray));
            editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            editText.setBaseColor(getResources().getColor(R.color.white_color));
            editText.setErrorColor(getResources().getColor(R.color.colorPrimary));
            editText.setFloatingLabel(MaterialEditText.FLOATING_LABEL_HIGHLIGHT);
            editText.setPrimaryColor(getResources().getColor(R.color.white_color));
            editText.setSingleLineEllipsis(true);
            editText.setHelperTextColor(getResources().getColor(R.color.white_color));
            editText.setFloatingLabelTextColor(getResources().getColor(R.color.white_color));
            editText.setUnderlineColor(getResources().getColor(R.color.white_color));
            editText.setFloatingLabelText(fieldLabel);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
            // Prefilled from the shared calendar, so the field starts with a date and is never
            // blank at first show.
            editText.setText(simpleDateFormat.format(calendar.getTime()));
            final DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    // DatePicker months are zero-based like Calendar.MONTH, so month is stored
                    // unchanged; the field then re-renders from the updated calendar.
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, month);
                    calendar.set(Calendar.DAY_OF_MONTH, day);
                    setTodayDate(editText);
                }
            };

            iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The picker opens on the calendar's current date, which is the last date
                    // picked in any date field of this fragment.
                    DatePickerDialog datePickerDialog = new DatePickerDialog(new ContextThemeWrapper(view.getContext(), R.style.Stepper), listener,
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH));
                    // AlertDialog buttons exist only once the dialog is shown, so their colors are
                    // set after show(); before it getButton would return null.
                    datePickerDialog.show();
                    Button mButtonday = datePickerDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    mButtonday.setTextColor(getResources().getColor(telsanix.mycityd.R.color.telsanix_logo_color));
                    Button mButtonnt = datePickerDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    mButtonnt.setTextColor(getResources().getColor(telsanix.mycityd.R.color.telsanix_logo_color));
                }
            });

            stepperActivity.registerEditText(editText, fieldKey, category, require, condition);

            // Horizontal row with the text field first and the calendar icon after it.
            LinearLayout linearLayout = new LinearLayout(view.getContext());
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);

            linearLayout.addView(editText);
            linearLayout.addView(iconView);

            rootLayout.addView(linearLayout);
        } catch (JSONException e) {
            e.printStackTrace(System.out);
        }
    }

    public final void addSelectorField(final JSONObject field, final View view) {
        try {

            if (!isFormEnabled()) {
                return;
            }

            final String fieldLabel = field.getString("name");
            final String fieldKey = field.getString("key");
            boolean require = field.getBoolean("required");

            // "ext_data" must be a JSON array; otherwise the catch skips the whole selector.
            JSONArray jsonArray = field.getJSONArray("ext_data");

            JSONObject condition = parseVisibilityFilter(field);

            final AppCompatSpinner spinnerType = new AppCompatSpinner(view.getContext(), null);
            spinnerType.setPrompt(fieldLabel);

            final HashMap<String,String> mapSelectorField = new HashMap<String, String>();
            List<String> list = new ArrayList<String>();
            // A string entry is shown as-is with no map entry; an object entry shows its "ru" text
            // and maps that text to its "name" value, so {"ru":"A","name":"a"} shows A and maps A
            // to a. A bad entry is skipped alone by the inner catch.
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    if (jsonArray.get(i) instanceof String) {
                        list.add(jsonArray.getString(i));
                        String added = "createSelector String add:" + jsonArray.getString(i);
                    } else if (jsonArray.get(i) instanceof JSONObject) {
                        String name = jsonArray.getJSONObject(i).getString("ru");
                        String value = jsonArray.getJSONObject(i).getString("name");
                        list.add(name);
                        mapSelectorField.put(name,value);
                        String added = "createSelector JSONObject add:" + value;
                    }
                } catch (JSONException e) {
                    e.printStackTrace(System.out);
                }
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(view.getContext(),
                    R.layout.layout_spinner_item, list);
            adapter.setDropDownViewResource(R.layout.layout_spinner_item);
            spinnerType.setAdapter(adapter);
            // The first list item starts selected, so a selector always has a value when the list
            // is not empty.
            spinnerType.setSelection(0);
            spinnerType.setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                            String name = arg0.getItemAtPosition(arg2).toString();
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                        }
                    }
            );

            // Small gray caption shown above the spinner; it is also passed at registration along
            // with the spinner.
            final TextView textView = new TextView(view.getContext());
            textView.setText(fieldLabel);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
            textView.setTextColor(getResources().getColor(R.color.gray));

            String description = "createSelector name:" + fieldLabel+
                    "key:" + fieldKey+
                    "category:" + category;

            // The label-to-value map goes with the spinner, so the activity can turn a shown label
            // back into its value.
            stepperActivity.registerSpinner(spinnerType, fieldLabel, fieldKey, category,mapSelectorField, require, condition,textView);

            rootLayout.addView(textView);
            rootLayout.addView(spinnerType);
        } catch (JSONException e) {
            e.printStackTrace(System.out);
        }
    }

    public final void addTextField(final JSONObject field, final View view) {
        try {
            if (!isFormEnabled()) {
                return;
            }

            String fieldLabel = field.getString("name");
            final String fieldKey = field.getString("key");
            boolean require = field.getBoolean("required");
            JSONObject condition = parseVisibilityFilter(field);

            MaterialEditText editText = new MaterialEditText(view.getContext());
            // Keys surname, name and patronymic get the word-capitalization flag; every other key
            // gets plain text input.
            if (fieldKey.equals("surname") || fieldKey.equals("name") || fieldKey.equals("patronymic")){
                editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            } else {
                editText.setInputType(InputType.TYPE_CLASS_TEXT );
            }
            editText.setHint(fieldLabel);
            editText.setTextColor(getResources().getColor(R.color.white_color));
            if (require) {
                // Only required fields get a minimum length, which validateStep uses to block
                // empty input.
                editText.setMinCharacters(1);
            }
            editText.setMetTextColor(getResources().getColor(R.color.white_color));
            editText.setHintTextColor(getResources().getColor(R.color.gray));
            editText.setMetHintTextColor(getResources().getColor(R.color.gray));
            editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            editText.setBaseColor(getResources().getColor(R.color.white_color));
            editText.setErrorColor(getResources().getColor(R.color.colorPrimary));
            editText.setFloatingLabel(MaterialEditText.FLOATING_LABEL_HIGHLIGHT);
            editText.setPrimaryColor(getResources().getColor(R.color.white_color));
            editText.setSingleLineEllipsis(true);
            editText.setHelperTextColor(getResources().getColor(R.color.white_color));
            editText.setFloatingLabelTextColor(getResources().getColor(R.color.white_color));
            editText.setUnderlineColor(getResources().getColor(R.color.white_color));
            editText.setFloatingLabelText(fieldLabel);
            // Registered before being shown, like the other fields, so validateStep sees it under
            // this step's category.
            stepperActivity.registerEditText(editText, fieldKey, category, require, condition);
            rootLayout.addView(editText);


        } catch (JSONException e) {
            e.printStackTrace(System.out);
        }
    }

    public final void addSelectorFilterField(final JSONObject field, final View containerView) {
        try {

            if (!isFormEnabled()) {
                return;
            }

            final String fieldKey = field.getString("key");
            final String fieldLabel = field.getString("name");
            JSONArray jsonArray = field.getJSONArray("ext_data");

            boolean require = field.getBoolean("required");


            final AutoCompleteTextView autoCompleteTextView = new AutoCompleteTextView(containerView.getContext());

            autoCompleteTextView.setClickable(true);
            // Only required fields get the validator and the click listener below.
            if (require) {
                final AutoCompleteTextView autoCompleteTextView2 = autoCompleteTextView;
                autoCompleteTextView.setValidator(new AutoCompleteTextView.Validator() {
                    @Override
                    public boolean isValid(CharSequence chars) {
                        try {
                            String description = "Charsec: " + chars;
                            // Any non-blank text is valid, not only an item from the list; blank
                            // text, or an exception while checking, falls through to the error and
                            // toast and returns false.
                            if (chars.toString().trim().length() > 0) {
                                return true;
                            }


                        } catch (Exception e) {
                            e.getMessage();
                        }
                        autoCompleteTextView2.setError("Please select exact one from list2");
                        Toast.makeText(containerView.getContext(), "Please select exact one from list", Toast.LENGTH_SHORT).show();
                        return false;
                    }

                    @Override
                    public CharSequence fixText(CharSequence invalidText) {
                        // Returning null means no corrected text is proposed for invalid input.
                        return null;
                    }
                });
                final AutoCompleteTextView autoCompleteTextView3 = autoCompleteTextView;
                // Picking an item from the dropdown clears an error left by an earlier validation.
                autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                        autoCompleteTextView3.setError(null, null);
                    }
                });
            }
            // A themed context gives the layout the exposed dropdown style; the box background is
            // then removed and the hint and end icon are tinted white.
            TextInputLayout outlTil = new TextInputLayout(new android.view.ContextThemeWrapper(containerView.getContext(),
                    R.style.Widget_MaterialComponents_TextInputLayout_FilledBox_ExposedDropdownMenu));
            outlTil.setHint(fieldLabel);
            outlTil.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_NONE);
            ColorStateList whiteColors = ColorStateList.valueOf(ContextCompat.getColor(containerView.getContext(), R.color.white));
            outlTil.setHintTextColor(whiteColors);
            outlTil.setEndIconTintList(whiteColors);
            final List<String> list = new ArrayList<>();
            // Each "ext_data" element is read as a string for the suggestion list.
            for (int i2 = 0; i2 < jsonArray.length(); i2++) {
                list.add(jsonArray.getString(i2));
            }
            autoCompleteTextView.setAdapter(new ArrayAdapter(containerView.getContext(), android.R.layout.simple_spinner_item, list));
            autoCompleteTextView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    String name = arg0.getItemAtPosition(arg2).toString();
                }
                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

            JSONObject condition = parseVisibilityFilter(field);

            // The TextInputLayout is passed at registration along with the autocomplete; the
            // autocomplete then goes inside it, and it inside the step.
            stepperActivity.registerAutoComplete(autoCompleteTextView,  fieldKey, category, require,condition, outlTil);
            outlTil.addView(autoCompleteTextView);
            rootLayout.addView(outlTil);
        } catch (JSONException e) {
            e.printStackTrace(System.out);
        }

    }

    public final void addButtonField(final JSONObject field, final View view) {

        try {
            String fieldLabel = field.getString("name");
            final String fieldKey = field.getString("key");
            boolean require = field.getBoolean("required");
            JSONObject condition = parseVisibilityFilter(field);
            Button button = new Button(view.getContext());
            button.setText(fieldLabel);

            // 8 dp converted to pixels for the top and bottom margins; at a density of 2.0 that is
            // 16 px.
            int paddingPixel = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, view.getContext().getResources().getDisplayMetrics());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams
                    (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0,paddingPixel,0,paddingPixel);
            button.setLayoutParams(lp);
            button.setBackgroundResource(R.drawable.button_background_foto);
            button.setTextColor(getResources().getColor(R.color.white_color));
            // setTextSize without a unit uses sp.
            button.setTextSize(20);
            // Index taken before buttonCount is incremented below, so the first photo button of
            // the fragment gets 0.
            final int butIndex = buttonCount;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View tv) {
                    StepperActivity activity = stepperActivity;
                    if (activity != null) {
                        // A click asks the activity to take a photo for this field's key.
                        activity.takePhotoFor(fieldKey);
                        return;
                    }
                }
            });

            // Registered with the captured index, required flag, label and key; the
            // application-side photo lists that validateStep reads are indexed per photo field.
            stepperActivity.registerPhoto(butIndex, button, require, fieldLabel, fieldKey, category, condition);
            buttonCount++;
            rootLayout.addView(button);
        } catch (JSONException e) {
            e.printStackTrace(System.out);
        }
    }

    public final void addYearField(JSONObject field, View view) {

        try {
            if (!isFormEnabled()) {
                return;
            }

            String fieldLabel = field.getString("name");
            final String fieldKey = field.getString("key");
            boolean require = field.getBoolean("required");
            JSONObject condition = parseVisibilityFilter(field);

            // "ext_data" is a year offset relative to the current year; -11 is used when it is
            // missing or not an int.
            int ext_data = -11;
            try {
                ext_data = field.getInt("ext_data");
            } catch (JSONException e) {
                e.printStackTrace(System.out);
            }

            int currentYear = Calendar.getInstance().get(Calendar.YEAR);
            final AppCompatSpinner spinnerType = new AppCompatSpinner(view.getContext(), null);
            final TextView textView = new TextView(view.getContext());
            textView.setText(fieldLabel);
            textView.setTextColor(getResources().getColor(R.color.gray));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
            spinnerType.setClickable(true);
            List<String> list = new ArrayList<String>();
            // Lists years from currentYear + ext_data up to currentYear, oldest first; an offset
            // of -2 gives three entries, two years back, last year and this year, and any positive
            // offset gives an empty list.
            for (int i = (ext_data + currentYear); i <= currentYear; i++) {
                list.add(String.valueOf(i));
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(view.getContext(),
                    R.layout.layout_spinner_item, list);
            adapter.setDropDownViewResource(R.layout.layout_spinner_item);
            spinnerType.setAdapter(adapter);
            // Position 0 is the oldest year in the list.
            spinnerType.setSelection(0);
            spinnerType.setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                            String name = arg0.getItemAtPosition(arg2).toString();
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                        }
                    }
            );


            String description = "createYear name:" + fieldLabel+
                    "key:" + fieldKey+
                    "category:" + category;
            // A null map is passed because the shown year is itself the value.
            stepperActivity.registerSpinner(spinnerType, fieldLabel, fieldKey, category, null,require, condition,textView);

            rootLayout.addView(textView);
            rootLayout.addView(spinnerType);

        } catch (JSONException e) {
            e.printStackTrace(System.out);
        }
    }

    /**
     * Always true, so every add method guarded by this check goes on to build its field.
     */
    public final boolean isFormEnabled() {
        return true;
    }
}
