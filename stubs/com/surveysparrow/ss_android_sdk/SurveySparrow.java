// Stand-in for the SurveySparrow Android SDK's com.surveysparrow.ss_android_sdk.SurveySparrow (not served
// here). It shows nothing: each survey it is asked to start is recorded, with its theme and request code,
// for a run or test to read with started() and clear with reset().
package com.surveysparrow.ss_android_sdk;

import android.app.Activity;
import java.util.ArrayList;
import java.util.List;

public class SurveySparrow {
    /** One startSurveyForResult call. */
    public static final class StartedSurvey {
        public final SsSurvey survey;
        public final int activityTheme;
        public final int requestCode;

        StartedSurvey(SsSurvey survey, int activityTheme, int requestCode) {
            this.survey = survey;
            this.activityTheme = activityTheme;
            this.requestCode = requestCode;
        }
    }

    private static final List<StartedSurvey> started = new ArrayList<>();

    private final SsSurvey survey;
    private int activityTheme;

    /** The real SDK opens its survey screen over {@code activity}; this one only records. */
    public SurveySparrow(Activity activity, SsSurvey survey) {
        this.survey = survey;
    }

    public SurveySparrow setActivityTheme(int themeId) {
        this.activityTheme = themeId;
        return this;
    }

    public void startSurveyForResult(int requestCode) {
        synchronized (started) {
            started.add(new StartedSurvey(survey, activityTheme, requestCode));
        }
    }

    public static List<StartedSurvey> started() {
        synchronized (started) {
            return new ArrayList<>(started);
        }
    }

    public static void reset() {
        synchronized (started) {
            started.clear();
        }
    }
}
