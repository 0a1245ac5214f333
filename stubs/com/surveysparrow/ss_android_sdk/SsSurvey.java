// Stand-in for the SurveySparrow Android SDK's com.surveysparrow.ss_android_sdk.SsSurvey (not served here):
// which survey to show, by account domain and survey token.
package com.surveysparrow.ss_android_sdk;

public class SsSurvey {
    private final String domain;
    private final String token;

    public SsSurvey(String domain, String token) {
        this.domain = domain;
        this.token = token;
    }

    public String getDomain() { return domain; }

    public String getToken() { return token; }

    @Override
    public String toString() { return "SsSurvey{domain='" + domain + "', token='" + token + "'}"; }
}
