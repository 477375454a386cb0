/*
 * Decides on an IntentService worker thread whether this display is licenced, then records or
 * clears the licence fault and reports the result. Configuration is loaded from the default shared
 * preferences first. With no email address set, any held licence is revoked and fault 1000 is
 * recorded. Otherwise the last result is reused only when a licence is held, the lease window is
 * not exceeded, the last check date plus LEASE_DURATION days is still ahead and a full check has
 * already run. Failing that, a remote check runs with a local fallback, the outcome is stored
 * through AppState.setLicenced under the AppState class lock, and a status DispatchTask is
 * submitted.
 */
package uk.org.galrivio.xmds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.common.base.Strings;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import uk.org.galrivio.log.FaultEvent;
import uk.org.galrivio.log.FaultRecorder;
import uk.org.galrivio.log.LogManager;

public class LicenceService
    extends IntentService
{
    private static final String TAG = "XFA:LicenceService";

    /**
     * Lease length in days, added with Calendar.DATE to the last check date: a check made on the
     * 1st at 10:00 stays reusable until the 16th at 10:00.
     */
    private static final int LEASE_DURATION = 15;

    public LicenceService()
    {
        // The simple class name becomes the name of the IntentService worker thread.
        super(LicenceService.class.getSimpleName());
    }

    @Override
    public final void onHandleIntent(Intent intent)
    {
        // read in the configuration
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The configuration must be loaded before emailAddress is read below.
        Configuration.load(preferences, getApplicationContext(), false);

        boolean hadLicence = AppState.hasLicence(getApplicationContext());

        // A null or empty address counts as having no licence code, and no remote or local check
        // is made on this path.
        if (Strings.isNullOrEmpty(Configuration.emailAddress)) {

            LogManager.getLogger(TAG).info("Email address is empty, or we've been asked not to request");

            if (hadLicence) {
                LogManager.getLogger(TAG).info("Revoke existing licence without checking");

                // The third argument is false, as for a remote call that threw: no server answer
                // backs this change.
                AppState.setLicenced(getApplicationContext(), false, false);
            }

            FaultRecorder.record(new FaultEvent(1000, "This display does not have a licence"));
        } else {

            // do we need a licence check or can we reuse the last one?
            boolean reuseLastCheck = false;

            // Reuse is only considered for a held licence still inside the lease window; otherwise
            // reuseLastCheck stays false and a full check runs.
            if (hadLicence && !AppState.isOutsideLeaseWindow(getApplicationContext())) {
                Context context = getApplicationContext();
                boolean withinLease;

                // The date read and lease arithmetic run under the AppState class lock, the same
                // lock held around setLicenced below.
                synchronized (AppState.class) {
                    Date now = new Date();
                    Calendar leaseEnd = Calendar.getInstance();
                    leaseEnd.setTime(AppState.getLastLicenceCheckDate(context));
                    leaseEnd.add(Calendar.DATE, LEASE_DURATION);
                    withinLease = leaseEnd.getTime().after(now);
                }

                if (withinLease) {
                    synchronized (AppState.class) {
                        // Even inside the lease, the result is reused only once licenceRequested
                        // is true, which this method sets after a full check.
                        reuseLastCheck = AppState.licenceRequested;
                    }
                }
            }

            if (!reuseLastCheck) {
                // Starts from the stored state, so that value survives a failed remote call made
                // inside the lease window.
                boolean isLicenced = AppState.isLicenced(getApplicationContext(), false);

                LogManager.getLogger(TAG).info("Calling licence service with licence code %s, currently %s", Configuration.emailAddress, isLicenced ? "licenced" : "not licenced");

                // Only an answer of the licence server renews the lease.
                boolean answered = false;
                try {
                    isLicenced = LicenceChecker.checkRemote(getApplicationContext());
                    // Reached only if checkRemote returns without throwing; this flag is later
                    // passed to setLicenced.
                    answered = true;
                } catch (Exception e) {
                    LogManager.getLogger(TAG).info("Remote Licence failed, e = %s", e.getMessage());

                    // Outside the window a failed remote call forces false. Inside it, the stored
                    // value is kept, so an unreachable server does not drop a licence mid-lease.
                    if (AppState.isOutsideLeaseWindow(getApplicationContext())) {
                        LogManager.getLogger(TAG).info("We are outside the lease window so setting has licence to false");
                        isLicenced = false;
                    }
                }

                LogManager.getLogger(TAG).info("%s after remote check", isLicenced ? "licenced" : "not licenced");

                // The local check runs both when the server said no and when a failed remote call
                // was forced to false.
                if (!isLicenced) {
                    LogManager.getLogger(TAG).info("Trying a local check");

                    try {
                        // If this throws, isLicenced keeps its false value.
                        isLicenced = LicenceChecker.checkLocal(getApplicationContext());
                    } catch (Exception e) {
                        LogManager.getLogger(TAG).info("Local Licence failed, e = %s", e.getMessage());
                    }

                    LogManager.getLogger(TAG).info("%s after local check", isLicenced ? "licenced" : "not licenced");
                }

                AppState.licenceRequested = true;

                synchronized (AppState.class) {
                    // The fault state below follows hasLicence after this update, not isLicenced
                    // directly.
                    AppState.setLicenced(getApplicationContext(), isLicenced, answered);
                }

                if (AppState.hasLicence(getApplicationContext())) {
                    FaultRecorder.clear();
                } else {
                    FaultRecorder.record(new FaultEvent(1000, "This display does not have a licence"));
                }

                try {
                    // now report our status
                    JSONObject statusDetails = new JSONObject();

                    if (isLicenced) {
                        statusDetails.put("licenceResult", "Licensed fully");
                    } else {
                        // Only the "trial" licence type adds trialDaysRemaining to the report; any
                        // other unlicenced type reports "Not licenced".
                        if (AppState.licenceType.equals("trial")) {
                            statusDetails.put("licenceResult", "Trial");
                            statusDetails.put("trialDaysRemaining", AppState.getTrialDaysRemaining(getApplicationContext()));
                        } else {
                            statusDetails.put("licenceResult", "Not licenced");
                        }
                    }

                    // The report goes through the Dispatcher; a JSONException while building it
                    // only logs a warning and nothing is sent.
                    DispatchTask statusUpdateTask = new DispatchTask(getApplicationContext(), statusDetails);
                    Dispatcher.submit(statusUpdateTask);

                } catch (JSONException e) {
                    LogManager.getLogger(TAG).warn("LicenceCheckEvent: Unable to get install details: %s", e.getMessage());
                }
            } else {
                // the last check is still valid
                FaultRecorder.clear();
            }
        }
    }
}
