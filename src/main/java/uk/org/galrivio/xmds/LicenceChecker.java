package uk.org.galrivio.xmds;

import android.content.Context;

import com.google.common.base.Strings;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import uk.org.galrivio.log.LogManager;

/**
 * Asks the licence server whether this display is licensed. Only a reply from that server can
 * grant a licence; the local check merely lets a recent approval ride out a short outage.
 */
public final class LicenceChecker
{
    private static final String TAG = "XFA:LicenceChecker";

    /** Days a remote approval covers an unreachable server (as LicenceService's lease). */
    private static final int LEASE_DAYS = 15;

    private LicenceChecker()
    {
    }

    /**
     * POSTs the licence code and display details to &lt;licenceServerAddress&gt;/licence/check and
     * stores the licence type and trial days of the reply. Returns whether the server says
     * licensed; throws when there is no server, it cannot be reached, or its reply is unusable.
     */
    public static boolean checkRemote(Context context) throws Exception
    {
        if (Strings.isNullOrEmpty(Configuration.licenceServerAddress)) {
            throw new Exception("no licence server configured");
        }

        JSONObject body = new JSONObject();
        body.put("licenceCode", Strings.nullToEmpty(Configuration.emailAddress));
        body.put("hardwareKey", Configuration.hardwareKey);
        body.put("packageName", AppState.getPackageName(context));
        body.put("versionName", AppState.getVersionName(context));

        Request request = new Request.Builder()
            .url(Configuration.licenceServerAddress + "/licence/check")
            .post(RequestBody.create(body.toString(), MediaType.parse("application/json")))
            .build();

        String reply;
        try (Response response = AppState.httpClient.newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .build()
                .newCall(request)
                .execute()) {
            if (!response.isSuccessful()) {
                throw new Exception("Licence server returned status " + response.code());
            }

            reply = (response.body() != null) ? response.body().string() : "";
        }

        JSONObject result = new JSONObject(reply);
        boolean licensed = result.getBoolean("licensed");
        String type = result.getString("type");

        AppState.licenceType = type;
        AppState.trialDaysRemaining = result.optInt("trialDaysRemaining", 0);

        if (licensed) {
            AppState.setLastRemoteApproval(context, new Date());
        }

        LogManager.getLogger(TAG).info("checkRemote: licensed = %s, type = %s", licensed, type);

        return licensed;
    }

    /**
     * Offline grace: true only when the licence server approved a full licence within the lease.
     */
    public static boolean checkLocal(Context context)
    {
        Date approval = AppState.getLastRemoteApproval(context);
        if (approval == null || !"full".equals(AppState.licenceType)) {
            return false;
        }

        long age = System.currentTimeMillis() - approval.getTime();
        return age >= 0 && age <= TimeUnit.DAYS.toMillis(LEASE_DAYS);
    }
}
