/*
 * Builds a multi-step form from the JSON "response" intent extra, shows or hides its fields and
 * categories according to spinner choices, captures photos and uploads the answers. Each field is
 * registered through a register method that appends to parallel lists, so one index ties a view to
 * its key, label, visibility rule, visibility flag and cached value; photo data is kept in
 * parallel lists on the application object instead. The update visibility methods re-evaluate
 * every rule from the current spinner selections and refresh the cached texts, and
 * validateStepsFrom submits early when all remaining categories are hidden. submitForm posts the
 * text answers, and sendPhoto then sends one visible photo per call on the shared progress dialog,
 * ending with the success dialog after the last one.
 */
package telsanix.stepper;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.stepstone.stepper.StepperLayout;
import com.stepstone.stepper.VerificationError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sidemenu.SidemenuSampleActivity;

import unnamed.BaseActivity;
import unnamed.FormApiClient;
import unnamed.FormErrorListener;
import unnamed.FormStepperAdapter;
import unnamed.FormSuccessListener;
import unnamed.JsonFormStepFragment;

import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

public class StepperActivity extends BaseActivity implements StepperLayout.StepperListener
{

    /**
     * Built in onCreate from the raw response JSON, and it receives this activity so the steps can
     * reach the register and update methods.
     */
    public FormStepperAdapter stepperAdapter;
    public StepperLayout.OnNextClickedCallback stepperCallback;
    public FormApiClient apiClient;

    public List<JsonFormStepFragment> categories = new ArrayList<>();
    /**
     * Reassigned from the "category_list" array every time updateCategoryVisibility runs.
     */
    public JSONArray categoryList;
    /**
     * The edit text lists below are parallel: registerEditText appends to each of them at
     * editTextCount, so index i in every list describes the same field.
     */
    public List<MaterialEditText> editTexts = new ArrayList<>();
    public List<String> editTextNameKeys = new ArrayList<>();
    /**
     * Cached field texts, refreshed only by updateEditTextVisibility; submitForm posts these
     * cached strings, so it sends the text as of the last visibility update rather than the live
     * view text.
     */
    public List<String> editTextValues = new ArrayList<>();
    public List<String> editTextFieldNames = new ArrayList<>();
    /**
     * An empty JSONObject means the field is always visible; otherwise it holds "name_key", naming
     * the controlling spinner, and "allowed_values", a JSON array in string form.
     */
    public List<JSONObject> editTextVisibilityRules = new ArrayList<>();
    public List<Boolean> editTextVisibility = new ArrayList<>();
    //Все что касается autoCompleteTextView
    public List<AutoCompleteTextView> autoCompleteViews = new ArrayList<>();
    /**
     * Parallel to autoCompleteViews; registerAutoComplete fills every autocomplete list at the
     * same autoCompleteCount index.
     */
    public List<String> autoCompleteNameKeys = new ArrayList<>();
    public List<Boolean> autoCompleteVisibility = new ArrayList<>();
    public List<JSONObject> autoCompleteVisibilityRules = new ArrayList<>();
    /**
     * Cached autocomplete texts, copied from the views by updateAutoCompleteVisibility and trimmed
     * when submitForm posts them.
     */
    public List<String> autoCompleteValues = new ArrayList<>();
    public List<TextInputLayout> autoCompleteLayouts = new ArrayList<>();
    public List<String> autoCompleteFieldNames = new ArrayList<>();

    //Все что касется Spinner
    public List<AppCompatSpinner> spinners = new ArrayList<>();
    /**
     * Parallel to spinners; the visibility rules of every field kind find their controlling
     * spinner by looking up its name key in this list.
     */
    public List<String> spinnerNameKeys = new ArrayList<>();
    public List<TextView> spinnerLabels = new ArrayList<>();
    public List<Boolean> spinnerVisibility = new ArrayList<>();
    public List<JSONObject> spinnerVisibilityRules = new ArrayList<>();
    public List<String> spinnerFieldNames = new ArrayList<>();
    public List<String> spinnerIdKeys = new ArrayList<>();

    /**
     * Each counter is the next free index of its field kind and also the size of its parallel
     * lists.
     */
    public int editTextCount = 0;
    public int spinnerCount = 0;
    public int autoCompleteCount = 0;
    public String bortId;
    public OsmandApplication app;
    /**
     * Passed to requestPermissions in takePhotoFor and matched again in
     * onRequestPermissionsResult.
     */
    public int permissionRequestCode = 1001;
    public final String[] STORAGE_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Index into the application's photo lists, set by takePhotoFor and reused after a permission
     * grant.
     */
    public int currentPhotoIndex; //id button
    /**
     * Text of the final dialog that sendPhoto shows once no visible photo is left; it stays empty
     * unless assigned elsewhere.
     */
    public String successMessage = "";
    public ProgressDialog progressDialog;
    public StepperActivity activityRef;
    /**
     * Per spinner, maps the displayed option text to the option value that visibility rules and
     * category filters compare against.
     */
    public List<HashMap<String, String>> spinnerOptionMaps = new ArrayList<>();
    /**
     * One flag per entry of "category_list", rebuilt from scratch by updateCategoryVisibility and
     * read by validateStepsFrom.
     */
    public List<Boolean> categoryVisibility = new ArrayList<>(); //видимость таба

    public StepperActivity()
    {
        new Handler();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_main);
        app = (OsmandApplication) getApplication();
        activityRef = this;
        stepperLayout = findViewById(R.id.stepperLayout);
        // The same response string is parsed again later by updateCategoryVisibility and
        // countMatchingFields, so it must hold "category_list" and "body" arrays.
        String jsonData = getIntent().getStringExtra("response");
        apiClient = new FormApiClient(app);
        stepperAdapter = new FormStepperAdapter(getSupportFragmentManager(), this, jsonData, activityRef);
        stepperLayout.setAdapter(stepperAdapter);
        stepperLayout.setListener(this);
        // Photo lists live on the application and outlive this activity, so they are emptied here
        // so that registerPhoto indices start from zero again.
        clearPhotoState();
        // A policy built from an empty builder enables no detection, replacing any VM policy set
        // earlier in the process.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder(); //Удаление file:///
        StrictMode.setVmPolicy(builder.build());
        //Восстановление выбранных значений после смены ориентации
        if (savedInstanceState != null)
        {
            photoFileName = savedInstanceState.getString("fileName");
        }
    }

    public void submitForm()
    {
        try
        {
            // Phone and password come from the launching intent and go both into the request and
            // into the JSON payload.
            String phone = getIntent().getStringExtra("phone");
            String pass = getIntent().getStringExtra("pass");
            HashMap<String, String> values = new HashMap<>();
            values.put("method_name", "driver_form");
            values.put("phone", phone);
            JSONObject postParams = new JSONObject();
            postParams.put("pass", pass);
            postParams.put("phone", phone);
            // The parent phone is added only when it is non-empty and differs from this user's
            // phone.
            if (!app.parentPhone.equals("") && !app.parentPhone.equals(phone))
            {
                postParams.put("phone_predka", app.parentPhone);
            }
            // Visibility flags are not consulted here, so hidden fields are posted too, with
            // whatever text they cached.
            for (int i = 0; i < editTextNameKeys.size(); i++)
                postParams.put(editTextNameKeys.get(i), editTextValues.get(i).trim());
            String spinner_value = "";
            // Unlike the text fields, spinners are read live; a spinner with no selection
            // contributes no key at all.
            for (int i = 0; i < spinnerNameKeys.size(); i++)
            {
                AppCompatSpinner spiner = spinners.get(i);
                if (spiner != null && spiner.getSelectedItem() != null)
                {
                    spinner_value = spiner.getSelectedItem().toString();
                    postParams.put(spinnerNameKeys.get(i), spinner_value);
                }
            }
            for (int i = 0; i < autoCompleteNameKeys.size(); i++)
                postParams.put(autoCompleteNameKeys.get(i), autoCompleteValues.get(i).trim());
            values.put("json", postParams.toString());
            // The progress maximum is one step for the form request plus one step per visible
            // photo; for example, 3 visible photos give a maximum of 4, and sendPhoto adds one
            // step per photo sent without error.
            int count = countVisiblePhotos();
            showProgressDialog(count + 1);
            apiClient.sendRequest(values,
                    new FormSuccessListener(this),
                    new FormErrorListener(this));
        }
        catch (Exception ecg)
        {
            // Any failure while building the request, including a null intent extra, reports it in
            // a toast and sends nothing.
            Toast.makeText(this, "Error -> " + ecg.getMessage(), Toast.LENGTH_SHORT).show();
            ecg.printStackTrace(System.out);
        }
    }

    //Messages dialog
    public void showMessageDialog(String type, String message)
    {
        // Only the "ok" type gets a click handler; any other type yields a dialog whose button
        // just closes it.
        DialogInterface.OnClickListener okListener = null;
        if (type.equals("ok"))
        {
            okListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Confirming success stores the credentials, opens the side menu screen when
                    // no main activity exists, otherwise switches an offline main activity to
                    // online mode, and then closes this activity.
                    String pass = getIntent().getStringExtra("pass");
                    String phone = getIntent().getStringExtra("phone");
                    app.saveCredentials(phone, pass, false);
                    if (app.mainActivity == null)
                    {
                        app.openActivity(SidemenuSampleActivity.class);
                    }
                    else if (!app.isOnlineMode())
                    {
                        app.mainActivity.startOnlineMode(3);
                    }
                    activityRef.finish();
                }
            };
        }
        MaterialAlertDialogBuilder builder =
                new MaterialAlertDialogBuilder(activityRef, R.style.Body_ThemeOverlay_MaterialComponents_MaterialAlertDialog)
                        .setMessage(message);
        builder.setPositiveButton("\u041e\u041a", okListener);
        AlertDialog alertDialog = builder.show();
        alertDialog.getButton(-2).setTextColor(getResources().getColor(R.color.telsanix_logo_color));
        alertDialog.getButton(-1).setTextColor(getResources().getColor(R.color.telsanix_logo_color));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Other request codes are ignored; this one comes from takePhotoFor, and a grant resumes
        // the capture for the photo that asked for it.
        if (requestCode == permissionRequestCode)
        {
            boolean allPermissionsGranted = hasStoragePermission();
            if (allPermissionsGranted)
            {
                startCameraIntent(currentPhotoIndex);
            }
            else
            {
                Toast.makeText(this, "Permissions not granted by the user.", Toast.LENGTH_SHORT).show();
                // Refusing the storage permission closes the whole form, not just the photo
                // capture.
                finish();
            }
        }
    }

    public final boolean hasStoragePermission()
    {
        // Returns true only when every permission in STORAGE_PERMISSIONS is granted; the first
        // missing one gives false.
        for (String p : STORAGE_PERMISSIONS)
        {
            if (ContextCompat.checkSelfPermission(this, p) !=
                    PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The request code of a camera result is the photo index that startCameraIntent passed to
        // startActivityForResult.
        super.onActivityResult(requestCode, resultCode, data);
        try
        {
            String strLog = "";
            strLog = "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode;
            Bitmap bitmap = null;
            if (resultCode == Activity.RESULT_OK)
            {
                strLog = "Activity.RESULT_OK) requestCode:" + requestCode + " resultCode:" + resultCode;
                // requestCode is the photo index given to startActivityForResult. It selects the
                // key and button of the photo just taken; the path comes from photoFileName, which
                // is restored after recreation.
                String photoPath = photoFileName.substring("file://".length());
                // The camera writes the full image to the file; it is decoded and then deleted, so
                // the photo survives only as the Base64 string below.
                bitmap = BitmapFactory.decodeFile(photoPath);
                new File(photoPath).delete();
                //Сжимаем изображение для меньшего размера в запросе
                float scale = (float) 1024 / bitmap.getWidth();
                int newHeight = (int) (bitmap.getHeight() * scale);
                Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, 1024, newHeight, true);
                byte[] byteArrayfromBitmap = compressToPng(newBitmap);
                strLog = "ByteArrayfromBitmap.length=" + byteArrayfromBitmap.length;
                // Stored under the field key of that photo, which sendPhoto later looks up through
                // the same key.
                app.photoBase64.put(app.photoKeys.get(requestCode), Base64.encodeToString(byteArrayfromBitmap, Base64.DEFAULT));

                String base64photoFild = app.photoBase64.get(app.photoKeys.get(requestCode));
                // Only a non-empty encoding marks the button as ready and sets the ready flag for
                // this index.
                if (base64photoFild != null && base64photoFild.length() > 0)
                {
                    Button buton = app.photoButtons.get(requestCode);
                    buton.setBackgroundResource(R.drawable.button_background_foto_ready);
                    strLog = "setBackgroundResource.RESULT_OK) requestCode:" + requestCode + " resultCode:" + resultCode;
                    buton.invalidate();
                    app.photoReady.set(requestCode, true);
                }
            }
            // A result with this request code starts a capture again for the current photo index,
            // whatever the result code was.
            if (requestCode == 2515)
            {
                takePhotoFor(app.photoKeys.get(currentPhotoIndex));
            }
        }
        catch (Exception ecg)
        {
            // Errors in decoding, scaling or index lookups are logged and shown in a toast; the
            // photo stays not ready.
            app.logError(ecg);
            Toast.makeText(this,
                    getResources().getString(R.string.error_loading) + " " + ecg.getMessage(),
                    Toast.LENGTH_SHORT).show();
            ecg.toString();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can restore the path when the activity is recreated while the
        // camera is open.
        outState.putString("fileName", photoFileName);
    }

    public void takePhotoFor(String key)
    {
        try
        {
            // The key is turned into an index of the application's photo lists; an unknown key
            // gives -1.
            currentPhotoIndex = app.photoKeys.indexOf(key);
            String strLog = "key" + key + " currentId:" + currentPhotoIndex;
            // From Android O on, a missing storage permission is requested first and the capture
            // continues in onRequestPermissionsResult; older versions capture at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                boolean allPermissionsGranted = hasStoragePermission();
                if (!allPermissionsGranted)
                {
                    ActivityCompat.requestPermissions(this, STORAGE_PERMISSIONS, permissionRequestCode);
                    return;
                }
                startCameraIntent(currentPhotoIndex);
            }
            else
            {
                startCameraIntent(currentPhotoIndex);
            }
        }
        catch (Exception ecg)
        {
            Toast.makeText(this, ecg.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    public void registerPhoto(int photoIndex, Button button, boolean visibility, String btTitle,
                              String fieldKey, String fieldName, JSONObject visibilityRules)
    {
        // Every photo list is filled at the same photoIndex, so callers must register photos in
        // increasing order starting from zero after clearPhotoState.
        app.photoVisibilityRules.add(photoIndex, visibilityRules);
        app.photoFieldNames.add(photoIndex, fieldName);
        app.photoKeys.add(photoIndex, fieldKey);
        app.photoTitles.add(photoIndex, btTitle);
        app.photoButtons.add(photoIndex, button);
        app.photoPaths.add(photoIndex, null);
        // A photo that starts hidden counts as ready, because it will not be required.
        app.photoReady.add(photoIndex, visibility == false ? true : false);
        // The key is registered with no image yet; onActivityResult fills it after a capture.
        app.photoBase64.put(fieldKey, null); //base64photo
        app.photoVisibility.add(photoIndex, visibility);
    }

    public void registerAutoComplete(AutoCompleteTextView autoCompleteTextView, String nameKey, String fieldName,
                                     boolean visibility, JSONObject visibilityRules, TextInputLayout autoAutoCompleteLayout)
    {
        // All autocomplete lists get their entry at the same index, and the cached value starts
        // empty until updateAutoCompleteVisibility reads the view.
        autoCompleteLayouts.add(autoCompleteCount, autoAutoCompleteLayout);
        autoCompleteFieldNames.add(autoCompleteCount, fieldName);
        autoCompleteViews.add(autoCompleteCount, autoCompleteTextView);
        autoCompleteNameKeys.add(autoCompleteCount, nameKey);
        autoCompleteVisibility.add(autoCompleteCount, visibility);
        autoCompleteVisibilityRules.add(autoCompleteCount, visibilityRules);
        autoCompleteValues.add(autoCompleteCount, "");
        autoCompleteCount++;
    }

    public void registerSpinner(AppCompatSpinner spinner, String spinnerFieldName, String spinnerNameKey,
                                String spinnerIdKey, HashMap<String, String> option_map, boolean visibility,
                                JSONObject visibilityRules, TextView tVprompt)
    {
        // The option map is stored at the same index as the spinner, which lets other fields'
        // rules translate the shown text into an option value.
        spinnerLabels.add(spinnerCount, tVprompt);
        spinnerOptionMaps.add(spinnerCount, option_map);
        spinnerFieldNames.add(spinnerCount, spinnerFieldName);
        spinnerIdKeys.add(spinnerCount, spinnerIdKey);
        spinnerNameKeys.add(spinnerCount, spinnerNameKey);
        spinners.add(spinnerCount, spinner);
        spinnerVisibility.add(spinnerCount, visibility);
        spinnerVisibilityRules.add(spinnerCount, visibilityRules);
        spinnerCount++;
    }

    /*
    Добавление EditText в список контроля видимости/невидимости перед отправкой
     */
    public void registerEditText(MaterialEditText editText, String nameKey, String fieldName, boolean visibility,
                                 JSONObject visibilityRules)
    {
        // The cached text starts empty and is filled from the view only by
        // updateEditTextVisibility.
        editTextValues.add(editTextCount, "");
        editTextVisibilityRules.add(editTextCount, visibilityRules);
        editTextFieldNames.add(editTextCount, fieldName);
        editTextNameKeys.add(editTextCount, nameKey);
        editTexts.add(editTextCount, editText);
        editTextVisibility.add(editTextCount, visibility);
        editTextCount++;
    }

    //Проверка видимости кнопок
    public void updateButtonVisibility()
    {
        try
        {
            String ct = "checkVisibilityButton size:" + app.photoVisibilityRules.size();
            // Each photo rule names a spinner by name key; the shown text of that spinner is
            // looked up in its option map, and the photo button is visible only when the resulting
            // value is in allowed_values. For example, with allowed_values "[\"2\",\"5\"]" and the
            // shown text mapping to "5", the button stays visible.
            for (int f = 0; f < app.photoVisibilityRules.size(); f++)
            {
                JSONObject visibilityObj = app.photoVisibilityRules.get(f);
                if (visibilityObj.length() > 0)
                {
                    String nameKey = visibilityObj.getString("name_key");
                    // A name key that matches no spinner gives -1, and the failed list access ends
                    // the whole pass through the catch below.
                    int sp_name_key_pos = spinnerNameKeys.indexOf(nameKey);
                    TextView spinnerView = (TextView) spinners.get(sp_name_key_pos).getSelectedView();
                    if (spinnerView == null)
                    {
                        //Если спинер еще ничего не выбирали, записываем отображение на true
                        app.photoButtons.get(f).setVisibility(View.VISIBLE);
                        app.photoVisibility.set(f, true);
                        // The break ends the whole loop, so photos after this one keep their
                        // previous state during this pass.
                        break;
                    }
                    String cString = spinnerView.getText().toString().trim();
                    String visVal = spinnerOptionMaps.get(sp_name_key_pos).get(cString);
                    String allowedValues = visibilityObj.getString("allowed_values");
                    // A rule whose allowed_values is not bracketed, or is an empty array, leaves
                    // the current visibility unchanged.
                    if (allowedValues.startsWith("[") && allowedValues.endsWith("]"))
                    {
                        JSONArray allowedValuesArray = new JSONArray(allowedValues);
                        if (allowedValuesArray.length() > 0)
                        {
                            // Hidden first, then shown again if any allowed value matches the
                            // selected option value.
                            app.photoButtons.get(f).setVisibility(View.GONE);
                            app.photoVisibility.set(f, false);
                            for (int g = 0; g < allowedValuesArray.length(); g++)
                            {
                                String valueAllowed = allowedValuesArray.getString(g);
                                if (visVal.equals(valueAllowed))
                                {
                                    app.photoButtons.get(f).setVisibility(View.VISIBLE);
                                    app.photoVisibility.set(f, true);
                                }
                            }
                        }
                    }
                }
                else
                {
                    app.photoButtons.get(f).setVisibility(View.VISIBLE);
                    app.photoVisibility.set(f, true);
                }
            }
        }
        catch (Exception ecs)
        {
            ecs.printStackTrace(System.out);
        }
    }

    // Autocomplet Text View
    public void updateAutoCompleteVisibility()
    {
        try
        {
            String ct = "checkVisibilityAutocomlitTextView size:" + autoCompleteVisibilityRules.size();
            // Follows the same rule evaluation as updateButtonVisibility, and also copies the
            // current view text into autoCompleteValues before checking the rule.
            for (int i = 0; i < autoCompleteVisibilityRules.size(); i++)
            {
                JSONObject visibilityObj = autoCompleteVisibilityRules.get(i);
                if (autoCompleteViews.get(i) != null)
                {
                    if (autoCompleteViews.get(i).getText() != null)
                    {
                        autoCompleteValues.set(i, autoCompleteViews.get(i).getText().toString());
                    }
                }
                if (visibilityObj.length() > 0)
                {
                    String nameKey = visibilityObj.getString("name_key");
                    int sp_name_key_pos = spinnerNameKeys.indexOf(nameKey);
                    TextView spinnerView = (TextView) spinners.get(sp_name_key_pos).getSelectedView();
                    if (spinnerView == null)
                    {
                        //Если спинер еще ничего не выбирали, записываем отображение на true
                        autoCompleteViews.get(i).setVisibility(View.VISIBLE);
                        autoCompleteVisibility.set(i, true);
                        autoCompleteLayouts.get(i).setVisibility(View.VISIBLE);
                        // The break stops the loop, so later autocomplete fields are neither
                        // re-evaluated nor have their cached text refreshed during this pass.
                        break;
                    }
                    String cString = spinnerView.getText().toString().trim();
                    String visVal = spinnerOptionMaps.get(sp_name_key_pos).get(cString);
                    String allowedValues = visibilityObj.getString("allowed_values");
                    if (allowedValues.startsWith("[") && allowedValues.endsWith("]"))
                    {
                        JSONArray allowedValuesArray = new JSONArray(allowedValues);
                        if (allowedValuesArray.length() > 0)
                        {
                            // Both the text view and its surrounding input layout are hidden, and
                            // shown again on a match.
                            autoCompleteViews.get(i).setVisibility(View.GONE);
                            autoCompleteVisibility.set(i, false);
                            autoCompleteLayouts.get(i).setVisibility(View.GONE);
                            for (int j = 0; j < allowedValuesArray.length(); j++)
                            {
                                String valueAllowed = allowedValuesArray.getString(j);
                                if (visVal.equals(valueAllowed))
                                {
                                    autoCompleteViews.get(i).setVisibility(View.VISIBLE);
                                    autoCompleteVisibility.set(i, true);
                                    autoCompleteLayouts.get(i).setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                }
                else
                {
                    autoCompleteViews.get(i).setVisibility(View.VISIBLE);
                    autoCompleteVisibility.set(i, true);
                    autoCompleteLayouts.get(i).setVisibility(View.VISIBLE);
                }
            }
        }
        catch (Exception ecs)
        {
            ecs.printStackTrace(System.out);
        }
    }

    // EditText
    public void updateEditTextVisibility()
    {
        try
        {
            String ct = "checkVisibilityEditText size:" + editTextVisibilityRules.size();
            // Copies each view's text into editTextValues and then applies the same spinner-based
            // rule as the other update methods.
            for (int k = 0; k < editTextVisibilityRules.size(); k++)
            {
                if (editTexts.get(k) != null)
                {
                    if (editTexts.get(k).getText() != null)
                    {
                        editTextValues.set(k, editTexts.get(k).getText().toString());
                    }
                }
                JSONObject visibilityObj = editTextVisibilityRules.get(k);
                if (visibilityObj.length() > 0)
                {
                    String nameKey = visibilityObj.getString("name_key");
                    int sp_name_key_pos = spinnerNameKeys.indexOf(nameKey);
                    TextView spinnerView = (TextView) spinners.get(sp_name_key_pos).getSelectedView();
                    if (spinnerView == null)
                    {
                        //Если спинер еще ничего не выбирали, записываем отображение на true
                        editTexts.get(k).setVisibility(View.VISIBLE);
                        editTextVisibility.set(k, true);
                        // Because of the break, later edit texts keep their old visibility and
                        // their old cached value until the next pass.
                        break;
                    }
                    String cString = spinnerView.getText().toString().trim();
                    String visVal = spinnerOptionMaps.get(sp_name_key_pos).get(cString);
                    String allowedValues = visibilityObj.getString("allowed_values");
                    if (allowedValues.startsWith("[") && allowedValues.endsWith("]"))
                    {
                        JSONArray allowedValuesArray = new JSONArray(allowedValues);
                        if (allowedValuesArray.length() > 0)
                        {
                            editTexts.get(k).setVisibility(View.GONE);
                            editTextVisibility.set(k, false);
                            for (int g = 0; g < allowedValuesArray.length(); g++)
                            {
                                String valueAllowed = allowedValuesArray.getString(g);
                                if (visVal.equals(valueAllowed))
                                {
                                    editTexts.get(k).setVisibility(View.VISIBLE);
                                    editTextVisibility.set(k, true);
                                }
                            }
                        }
                    }
                }
                else
                {
                    editTexts.get(k).setVisibility(View.VISIBLE);
                    editTextVisibility.set(k, true);
                }
            }
        }
        catch (Exception ecs)
        {
            ecs.printStackTrace(System.out);
        }
    }

    // Spinner Visibility
    public void updateSpinnerVisibility()
    {
        try
        {
            String ct = "checkVisibilitySpiner size:" + spinnerVisibilityRules.size();
            // Besides its own rule, each spinner with a selection and an option map rebuilds
            // categoryVisibility from its selected value, so the categories end up reflecting the
            // last such spinner in the list.
            for (int s = 0; s < spinnerVisibilityRules.size(); s++)
            {
                JSONObject visibilityObj = spinnerVisibilityRules.get(s);
                String spinnerVal = "";
                if (spinners.get(s) != null)
                {
                    if (spinners.get(s).getSelectedItem() != null)
                    {
                        spinnerVal = spinners.get(s).getSelectedItem().toString();
                        HashMap<String, String> optionMap = spinnerOptionMaps.get(s);
                        if (optionMap != null)
                        {
                            String option = optionMap.get(spinnerVal);
                            updateCategoryVisibility(option, spinnerNameKeys.get(s));
                        }
                    }
                }
                if (visibilityObj.length() > 0)
                {
                    String nameKey = visibilityObj.getString("name_key");
                    int sp_pos = spinnerNameKeys.indexOf(nameKey);
                    // The controlling spinner may be this same spinner or another one; its shown
                    // text decides through its own option map.
                    TextView spinnerView = (TextView) spinners.get(sp_pos).getSelectedView();
                    if (spinnerView == null)
                    {
                        //Если спинер еще ничего не выбирали, записываем отображение на true
                        spinners.get(s).setVisibility(View.VISIBLE);
                        spinnerVisibility.set(s, true);
                        // A spinner and its label are always hidden or shown together.
                        spinnerLabels.get(s).setVisibility(View.VISIBLE);
                        break;
                    }
                    String cString = spinnerView.getText().toString().trim();
                    String visVal = spinnerOptionMaps.get(sp_pos).get(cString);
                    String allowedValues = visibilityObj.getString("allowed_values");
                    if (allowedValues.startsWith("[") && allowedValues.endsWith("]"))
                    {
                        JSONArray allowedValuesArray = new JSONArray(allowedValues);
                        if (allowedValuesArray.length() > 0)
                        {
                            spinners.get(s).setVisibility(View.GONE);
                            spinnerVisibility.set(s, false);
                            spinnerLabels.get(s).setVisibility(View.GONE);
                            for (int v = 0; v < allowedValuesArray.length(); v++)
                            {
                                String allowedVal = allowedValuesArray.getString(v);
                                if (visVal.equals(allowedVal))
                                {
                                    spinners.get(s).setVisibility(View.VISIBLE);
                                    spinnerVisibility.set(s, true);
                                    spinnerLabels.get(s).setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                }
                else
                {
                    spinners.get(s).setVisibility(View.VISIBLE);
                    spinnerVisibility.set(s, true);
                    spinnerLabels.get(s).setVisibility(View.VISIBLE);
                }
            }
        }
        catch (Exception ecs)
        {
            ecs.printStackTrace(System.out);
        }
    }

    // Проверка категорий на видимость (спинер тяну)
    public void updateCategoryVisibility(String spinnerVal, String spinnerKey)
    {
        try
        {
            // The response extra is parsed again on each call; one flag is added per category, in
            // the order of "category_list".
            String jsonData = getIntent().getStringExtra("response");
            JSONObject jsonObject = new JSONObject(jsonData);
            categoryList = jsonObject.getJSONArray("category_list");
            categoryVisibility = new ArrayList<>();
            int count = 0;
            for (int c = 0; c < categoryList.length(); c++)
            {
                count = countMatchingFields(categoryList.getJSONObject(c).getString("category"), spinnerVal, spinnerKey);
                String strLog = "category:" + categoryList.getJSONObject(c).getString("category") + " count=" + count;

                // A category stays visible when at least one body entry of that category applies
                // to the given spinner value; a count of zero hides it.
                if (count == 0)
                {
                    categoryVisibility.add(c, false);
                }
                else
                {
                    categoryVisibility.add(c, true);
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace(System.out);
        }
    }

    /**
     * The order matters: updateSpinnerVisibility rebuilds categoryVisibility, which
     * validateStepsFrom then reads, and the edit text and autocomplete updates refresh the cached
     * texts that submitForm posts.
     */
    public boolean updateVisibilityFrom(int from)
    {
        updateButtonVisibility();
        updateEditTextVisibility();
        updateSpinnerVisibility();
        updateAutoCompleteVisibility();
        return validateStepsFrom(from);
    }

    public boolean validateStepsFrom(int from)
    {
        // When no category was evaluated, len is 0, so from 0 gives count_tab 0 == 0 and the form
        // is submitted at once; a from above len never matches and returns true.
        int len = categoryVisibility.size();
        String strLog = "checkVisibilityTab2:" + categoryVisibility.toString();
        int count_tab = 0;
        for (int j = from; j < len; j++)
        {
            boolean visibiliti = categoryVisibility.get(j);
            if (!visibiliti)
            {
                count_tab++;
            }
        }
        strLog = "count_tab:" + count_tab + " length:" + len;
        // Submits the form and returns false when every category from index from to the end is
        // hidden. For example, with len 4 and from 2, hiding categories 2 and 3 gives
        // count_tab 2 == 2. Otherwise the stepper keeps going with true.
        if (count_tab == len - from)
        {
            submitForm();
            return false;
        }
        return true;
    }

    /**
     * Counts the body entries of the given category that apply for the spinner with key
     * cur_name_key set to vfVal.
     */
    public int countMatchingFields(String category, String vfVal, String cur_name_key)
    {
        String strLog = "getFildFromBody" +
                " vfVal:" + vfVal +
                " cur_name_key:" + cur_name_key;
        int count = 0;
        try
        {
            String jsonData = getIntent().getStringExtra("response");
            JSONObject jsonObject = new JSONObject(jsonData);
            JSONArray bodyArray = jsonObject.getJSONArray("body");
            for (int i = 0; i < bodyArray.length(); i++)
            {
                strLog = "getFildFromBody category:" + bodyArray.getJSONObject(i).getString("category") + " [" + i + "]=" + bodyArray.getJSONObject(i).toString();
                String bodyCategory = bodyArray.getJSONObject(i).getString("category");
                if (bodyCategory.equals(category))
                {
                    // An entry with no usable filter always counts; for example, a category
                    // holding one unfiltered entry and one entry filtered on another spinner's key
                    // gives a count of 1.
                    JSONObject visibilityObj = parseVisibilityFilter(bodyArray.getJSONObject(i));
                    if (visibilityObj != null && visibilityObj.length() > 0)
                    {
                        JSONArray allowedValuesArray = visibilityObj.getJSONArray("allowed_values");
                        String visObjNameKey = visibilityObj.getString("name_key");
                        // A filter on a different spinner's key adds nothing here, even when its
                        // values would match.
                        if (cur_name_key.equals(visObjNameKey))
                        {
                            if (allowedValuesArray != null)
                            {
                                for (int g = 0; g < allowedValuesArray.length(); g++)
                                {
                                    // Object equality is used, so only string entries of
                                    // allowed_values can equal the selected value.
                                    if (allowedValuesArray.get(g).equals(vfVal))
                                    {
                                        count++;
                                        strLog = "if category:" + category + " count[" + i + "]=" + bodyArray.getJSONObject(i).toString();
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        count++;
                        strLog = "else category:" + category + " count[" + i + "]=" + bodyArray.getJSONObject(i).toString();
                    }
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace(System.out);
        }
        return count;
    }

    /**
     * Never returns null: a missing key, text not wrapped in braces or unparsable JSON all give an
     * empty object, which callers treat as having no filter.
     */
    public JSONObject parseVisibilityFilter(JSONObject rowVisibility)
    {
        try
        {
            String rawStr = rowVisibility.getString("visibility_filtr");
            if (rawStr.startsWith("{") && rawStr.endsWith("}"))
            {
                return new JSONObject(rawStr);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace(System.out);
        }
        return new JSONObject();
    }

    /**
     * Turns a position among visible photos into an index of the full photo lists; for example,
     * with visibility [true, false, true], position 1 gives index 2, and a position past the
     * visible photos gives -1.
     */
    public int findPhotoIndex(int photoIndex)
    {
        int c = 0;
        for (int j = 0; j < app.photoVisibility.size(); j++)
        {
            boolean visib = (boolean) app.photoVisibility.get(j);
            if (visib)
            {
                if (c == photoIndex)
                    return j;
                c++;
            }
        }
        return -1;
    }

    public void sendPhoto(int filePosition, boolean hasError)
    {
        // filePosition counts only visible photos; findPhotoIndex turns it into the index used for
        // titles, keys and encodings.
        String strLog = "sendFoto:" + filePosition + " size:" + countVisiblePhotos();
        app.updateLastActivity();
        // While positions are left, one photo request is sent; a position at or past the visible
        // count closes the progress dialog and shows the success dialog, whose confirmation
        // finishes the activity.
        if (countVisiblePhotos() > filePosition)
        {
            // A retry after an error shows the resending text and does not advance the progress
            // bar, so each photo advances it only once.
            if (!hasError)
            {
                progressDialog.setMessage(app.getResString(R.string.sending) + " " +
                        app.photoTitles.get(findPhotoIndex(filePosition)));
                progressDialog.incrementProgressBy(1);
            }
            else
                progressDialog.setMessage(app.getResString(R.string.resending) + " " + app.photoTitles.get(findPhotoIndex(filePosition)));
            HashMap<String, String> values = new HashMap<>();
            values.put("method_name", "driver_form_photo");
            values.put("base64photo", app.photoBase64.get(app.photoKeys.get(findPhotoIndex(filePosition))));
            // The server gets the visible position as "key" but the field key under "name_fild".
            values.put("key", String.valueOf(filePosition));
            values.put("name_fild", app.photoKeys.get(findPhotoIndex(filePosition)));
            values.put("idbort", bortId);
            apiClient.sendRequest(values,
                    new FormSuccessListener(this),
                    new FormErrorListener(this));
        }
        else
        {
            progressDialog.dismiss();
            showMessageDialog("ok", successMessage);
        }
    }

    //Подсчет видимых фото для загрузки
    public int countVisiblePhotos()
    {
        // Counts the true entries of photoVisibility, which the update methods keep in step with
        // the rules.
        int c = 0;
        for (int j = 0; j < app.photoVisibility.size(); j++)
        {
            boolean visiblePhoto = (boolean) app.photoVisibility.get(j);
            if (visiblePhoto) c++;
        }
        return c;
    }

    //Очистка данных фото
    public void clearPhotoState()
    {
        // Empties every photo list and the encoding map, so registerPhoto can fill them again from
        // index zero.
        app.photoVisibility.clear();
        app.photoVisibilityRules.clear();
        app.photoFieldNames.clear();
        app.photoKeys.clear();
        app.photoTitles.clear();
        app.photoButtons.clear();
        app.photoPaths.clear();
        app.photoReady.clear();
        app.photoBase64.clear();
    }

    public void showProgressDialog(int max)
    {
        // Each call creates a new dialog that the progressDialog field then holds; sendPhoto reads
        // and dismisses it through that field.
        progressDialog = new ProgressDialog(activityRef);
        progressDialog.setMax(max);
        progressDialog.setMessage(app.getResString(R.string.sending_questionnaire_data));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();
        // The dialog cannot be dismissed by the user, so only sendPhoto closes it after the last
        // photo.
        progressDialog.setCancelable(false);
    }

    public void showSnackbar(String message)
    {
        try
        {
            // Failures while showing the message, such as a missing layout, are logged instead of
            // thrown.
            Snackbar.make((StepperLayout) findViewById(R.id.stepperLayout), message, Snackbar.LENGTH_SHORT).show();
        }
        catch (Exception ec)
        {
            app.logError(ec);
        }
    }

    @Override
    public void onCompleted(View completeButton)
    {
        // The stepper's complete button posts the form regardless of category visibility.
        submitForm();
    }

    @Override
    public void onError(VerificationError verificationError)
    {

    }

    @Override
    public void onStepSelected(int newStepIndex)
    {

    }

    @Override
    public void onReturn()
    {
        // Leaving the first step closes the form without sending anything.
        finish();
    }

    public byte[] compressToPng(Bitmap bitmap)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The compressed bytes are returned whole and Base64-encoded by onActivityResult.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);
        return baos.toByteArray();
    }

    public StepperLayout stepperLayout;
    public String photoFileName;
    public File photoFile;

    /**
     * The photo index doubles as the request code, which is how onActivityResult knows which photo
     * was taken.
     */
    public final void startCameraIntent(int flowNumber)
    {
        try
        {
            Intent cameraAppIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            photoFile = createImageFile();
            String strLog = "";
            // From Android N on, the file is shared through a FileProvider content URI with read
            // and write grants; earlier versions pass a plain file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N /*24*/)
            {
                Uri photoUri = FileProvider.getUriForFile(getApplicationContext(), "telsanix.mycityd.FileProvider", photoFile);
                cameraAppIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                cameraAppIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                app.photoPaths.add(flowNumber, photoFile.getAbsolutePath());
                strLog = "1 imageUriList[" + flowNumber + "]:" + photoUri + " exists:" + photoFile.exists() + " canWrite:" + photoFile.canWrite();
            }
            else
            {
                Uri photoUri = Uri.fromFile(photoFile);
                app.photoPaths.add(flowNumber, photoFile.getAbsolutePath());
                cameraAppIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                strLog = "2 imageUriList[" + flowNumber + "]:" + photoUri + " exists:" + photoFile.exists() + " canWrite:" + photoFile.canWrite();
            }
            strLog.toString();
            // Without an app that handles the capture intent, only a toast is shown and no result
            // will arrive.
            if (cameraAppIntent.resolveActivity(getPackageManager()) != null)
            {
                //reply while onActivityResult
                startActivityForResult(cameraAppIntent, flowNumber);
            }
            else
            {
                Toast.makeText(this, getResources().getString(R.string.your_device_does_not_support_shooting), Toast.LENGTH_LONG).show();
            }
        }
        catch (ActivityNotFoundException anfe)
        {
            String errorMessage = getResources().getString(R.string.your_device_does_not_support_shooting);
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
        catch (Exception ecg)
        {
            String errorMessage = ecg.getMessage();
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    public final File createImageFile() throws IOException
    {
        // The timestamp plus the random suffix added by createTempFile give a unique name for each
        // capture in the app's own pictures folder.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "StepperActivity");

        // A failed mkdirs only shows a toast; the following createTempFile then throws, and
        // startCameraIntent reports that message.
        if (!storageDir.exists() && !storageDir.mkdirs())
        {
            Toast.makeText(this, "failed to create directory", Toast.LENGTH_LONG).show();
        }
        File image = File.createTempFile(
                imageFileName,
                ".jpg",
                storageDir);

        // photoFileName is overwritten on every capture, so only the latest file can be read back
        // in onActivityResult.
        photoFileName = "file://" + image.getAbsolutePath();
        return image;
    }

}
