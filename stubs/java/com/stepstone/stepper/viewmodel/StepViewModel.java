// Stand-in for the stepstone material-stepper library's StepViewModel: the title a StepperLayout shows for a page.
package com.stepstone.stepper.viewmodel;

import android.content.Context;

public class StepViewModel {

    public final CharSequence title;

    public StepViewModel(CharSequence title) {
        this.title = title;
    }

    public static class Builder {

        public CharSequence title;

        /**
         * The context is ignored here, whereas the library uses it to resolve titles given as
         * string resource ids.
         */
        public Builder(Context context) {
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public StepViewModel create() {
            return new StepViewModel(title);
        }
    }
}
