/*
 * Builds the registration stepper's pages from one form JSON string, parsed once in the
 * constructor. createStep and getViewModel both index categoryList by position, so each page's
 * fragment and title come from the same entry. If the JSON cannot be parsed, the defaults leave
 * zero pages.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.stepstone.stepper.Step;
import com.stepstone.stepper.adapter.AbstractFragmentStepAdapter;
import com.stepstone.stepper.viewmodel.StepViewModel;

import org.json.JSONArray;
import org.json.JSONObject;

import telsanix.stepper.StepperActivity;

/**
 * One stepper page per entry of the form's "category_list"; each page gets its position, its
 * category and the whole "body" field array.
 */
public class FormStepperAdapter extends AbstractFragmentStepAdapter {

    public final Context ctx;
    /**
     * These defaults stay when parsing fails; an empty list makes getCount return 0.
     */
    public JSONArray categoryList = new JSONArray();
    public String body = "[]";
    public int stepCount;

    public FormStepperAdapter(FragmentManager fm, Context context, String json, StepperActivity activity) {
        super(fm, context);
        this.ctx = context;
        try {
            JSONObject form = new JSONObject(json);
            // If category_list parses but body is missing, the pages still appear and each gets
            // "[]" as its body.
            categoryList = form.getJSONArray("category_list");
            body = form.getJSONArray("body").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The count is fixed here, so a later change to categoryList does not change getCount.
        stepCount = categoryList.length();
    }

    @Override
    public Step createStep(int position) {
        JsonFormStepFragment step = new JsonFormStepFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putString("category", categoryList.optJSONObject(position).optString("category"));
        // Every page gets the same full field array, not a slice for its own category.
        args.putString("body", body);
        step.setArguments(args);
        return step;
    }

    @Override
    public int getCount() {
        return stepCount;
    }

    @Override
    public StepViewModel getViewModel(int position) {
        return new StepViewModel.Builder(ctx)
                .setTitle(categoryList.optJSONObject(position).optString("category"))
                .create();
    }
}
