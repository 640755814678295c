package ads.webview;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.widget.FrameLayout;

import app.attestation.ProtectionManager;

import io.adjoe.sdk.AdjoeCampaignListener;
import io.adjoe.sdk.AdjoeCampaignResponse;
import io.adjoe.sdk.AdjoeCampaignResponseError;
import io.adjoe.sdk.AdjoeClientException;
import io.adjoe.sdk.AdjoeGender;
import io.adjoe.sdk.AdjoePartnerApp;
import io.adjoe.sdk.AdjoePayoutError;
import io.adjoe.sdk.AdjoePayoutListener;
import io.adjoe.sdk.AdjoeRewardListener;
import io.adjoe.sdk.AdjoeRewardResponse;
import io.adjoe.sdk.AdjoeRewardResponseError;
import io.adjoe.sdk.AdjoeServerException;
import io.adjoe.sdk.BaseAdjoePartnerApp;
import io.adjoe.sdk.BaseClientAPI;
import io.adjoe.sdk.SharedPreferencesProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds and sends every SDK request to one API host, with paths that start at /v1. One instance
 * is shared per process through getInstance. The retrying client and the default headers are set
 * up once, in the constructor.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class EventTracker {

    // The API host every request goes to; a run or test may point it at another server.
    public static String baseUrl = "https://prod.adjoe.zone";

    // Set only by getInstance; null until the first call.
    public static EventTracker instance;

    // Created on the first sendEvent and reused for this instance's lifetime, so all events from
    // one process share a SessionID.
    public String sessionId;

    // Filled once in the constructor and never changed afterwards. buildRequestHeaders copies it
    // for each request, so per-request headers never leak into this map.
    public final Map<String, String> defaultHeaders;

    // Installs a retrying interceptor on the client and records the headers every request carries.
    public EventTracker(Context context) {
        OkHttpClient.Builder clientBuilder = new OkHttpClient().newBuilder();

        clientBuilder.readTimeout(60, TimeUnit.SECONDS);
        clientBuilder.connectTimeout(60, TimeUnit.SECONDS);
        clientBuilder.writeTimeout(60, TimeUnit.SECONDS);

        // Re-sends the same request inside the interceptor, so callers see only the last attempt's
        // response.
        clientBuilder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request request = chain.request();
                // Counts attempts that ended with no response or with a response that is not a
                // redirect; the loop ends once this reaches 3.
                int tryCount = 0;
                Response response = null;
                boolean retry;
                // Payout requests and HTTP 406 responses are not retried
                do {
                    // The previous attempt's response is closed first, so its connection goes
                    // back to the pool.
                    if (response != null) {
                        response.close();
                    }
                    response = chain.proceed(request);

                    // A redirect response does not increase tryCount.
                    if (response == null || !response.isRedirect()) {
                        tryCount++;
                    }

                    // A redirect that reaches this point could not be followed, so it is handed
                    // back at once and not resent.
                    retry = response == null || !response.isRedirect();

                    // The retry decision is only recomputed when a response exists and is not a
                    // redirect.
                    if (response != null && !response.isRedirect()) {
                        List<String> urlSegments;
                        // The payout exclusion matches 9 segments exactly, for example
                        // v1/reward/sdk/<hash>/user/<uuid>/device/<id>/payout, with "reward" at
                        // index 1 and "payout" at index 8. Adding or removing a segment in
                        // requestPayout's path would make its requests retry.
                        if (response.code() != 406 && (response.request() == null
                                || (urlSegments = response.request().url().pathSegments()) == null
                                || urlSegments.size() != 9
                                || !urlSegments.get(1).equals("reward")
                                || !urlSegments.get(2).equals("sdk")
                                || !urlSegments.get(4).equals("user")
                                || !urlSegments.get(6).equals("device")
                                || !urlSegments.get(8).equals("payout"))) {
                            // Outside the excluded cases, a retry follows only when the response was not successful.
                            retry = !response.isSuccessful();
                        } else {
                            retry = false;
                        }
                    }

                } while (retry && tryCount < 3);

                return response;
            }
        });

        f.c.a.c(context, clientBuilder.build());

        defaultHeaders = new HashMap<>();
        String sdkVersionName = BaseClientAPI.getVersionName();
        int sdkVersion = BaseClientAPI.getVersion();
        int sdkReportedWith = Build.VERSION.SDK_INT;
        // With version name 2.1, code 21 and API 33, this reads "Adjoe SDK v2.1 (21) Android 33".
        defaultHeaders.put("Adjoe-SDK-UserAgent", "Adjoe SDK v" + sdkVersionName + " (" + sdkVersion + ") Android " + sdkReportedWith);
        defaultHeaders.put("Adjoe-SDKHash", SdkStateHelper.getSdkHash(context));
        defaultHeaders.put("Adjoe-SDKVersion", String.valueOf(BaseClientAPI.getVersion()));
        defaultHeaders.put("Adjoe-SDKPreReleaseVersion", String.valueOf(0));
        // The hashed device ID goes out on every request. The raw ID is added per request only
        // after TOS acceptance; see buildRequestHeaders.
        defaultHeaders.put("Adjoe-DeviceID-Hashed", SdkStateHelper.getDeviceIdHash(context));
        defaultHeaders.put("Adjoe-AppVersion", String.valueOf(SdkStateHelper.getAppVersion(context)));
        defaultHeaders.put("Adjoe-AppID", context.getPackageName());
        defaultHeaders.put("Adjoe-DeviceType", SdkStateHelper.getDeviceType(context));
        defaultHeaders.put("Adjoe-DeviceName", Build.DEVICE);
        defaultHeaders.put("Adjoe-ApiLevel", String.valueOf(sdkReportedWith));
        defaultHeaders.put("Adjoe-TestGroup", String.valueOf(SdkStateHelper.getTestGroup(context)));
        defaultHeaders.put("Adjoe-SDKVariant", "standard");
        defaultHeaders.put("Adjoe-SupportUsageV2", String.valueOf(true));
    }

    // Static bridge that lets executeRequest's asynchronous listener reach deliverResponse.
    public static void processResponse(EventTracker eventTracker, f.c.c.b response, String body, BaseResponseHandler callback) {
        eventTracker.deliverResponse(response, body, callback);
    }

    // Synchronized so two threads cannot build two clients. Once the instance exists, the Context
    // passed on later calls is ignored.
    public static synchronized EventTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EventTracker(context);
        }

        return instance;
    }

    // Static bridge to extractBundle, for callers outside this class.
    public static void unpackBundle(EventTracker eventTracker, Context context, String checksum, int bundleVersion) {
        eventTracker.extractBundle(context, checksum, bundleVersion);
    }

    // Downloads to "ow.zip" in the bundle directory. extractBundle reads that same file name, so
    // the two must stay equal.
    public static void downloadBundle(EventTracker eventTracker, Context context, String url, int version, String checksum, boolean checkSignature) {
        f.c.c.a.j_2 httpRequest = f.c.a.a(
                url,
                SdkStateHelper.OfferwallStore.getBundleDirectory(context),
                "ow.zip"
        );

        httpRequest.o(
                eventTracker.buildRequestHeaders(context)
        );

        httpRequest.q();
        httpRequest.r();

        f.c.c.a getFileRequest = httpRequest.p();
        // With checkSignature, RetryableRequest handles the download result asynchronously.
        // Otherwise the download runs on the calling thread.
        if (checkSignature) {
            getFileRequest.Q(
                    new RetryableRequest(eventTracker, context, checksum, version)
            );
        } else {
            f.c.c.b fileResponse = getFileRequest.n();

            // Any failure while extracting, including a checksum mismatch, is swallowed here. The
            // stored bundle version then stays at its previous value.
            if (fileResponse.e()) {
                try {
                    eventTracker.extractBundle(context, checksum, version);
                } catch (Exception ignored) {
                }
            }
        }
    }

    // Replaces the whole group of stored configs for a prefix. Every stored key under the prefixed
    // name is removed before the new values are written, so a config missing from the new array
    // disappears. A null array only clears the group.
    public static void storeConfigs(EventTracker eventTracker, Context context, String prefix, JSONArray configs) {
        Map<String, String> allPrefs = SharedPreferencesProvider.getAll(context);
        SharedPreferencesProvider.Editor editor = new SharedPreferencesProvider.Editor();
        // Collects removals for all matching keys on a single editor, which is written once after
        // the loop.
        for (String storedKey : allPrefs.keySet()) {
            if (storedKey.startsWith(SdkStateHelper.OfferwallStore.toConfigKey(prefix))) {
                editor.remove(storedKey);
            }
        }
        editor.apply(context);

        if (configs == null) {
            return;
        }

        // Each entry is handled on its own. A missing Name or Value throws JSONException, and only
        // that entry is skipped.
        for (int i = 0; i < configs.length(); i++) {
            try {
                JSONObject config = configs.getJSONObject(i);
                String key = config.getString("Name");
                Object value = config.get("Value");
                String prefKey = prefix + key;
                if (value != null) {
                    SharedPreferencesProvider.Editor configPrefEditor;
                    // Only Integer, Long, Double, String and Boolean values are stored. Nested
                    // objects, arrays and JSON null are dropped without error.
                    if (value instanceof Integer) {
                        configPrefEditor = new SharedPreferencesProvider.Editor();
                        configPrefEditor.putInt(SdkStateHelper.OfferwallStore.toConfigKey(prefKey), (int) value);
                        configPrefEditor.apply(context);
                    } else if (value instanceof Long) {
                        configPrefEditor = new SharedPreferencesProvider.Editor();
                        configPrefEditor.putLong(SdkStateHelper.OfferwallStore.toConfigKey(prefKey), (long) value);
                        configPrefEditor.apply(context);
                    } else if (value instanceof Double) {
                        configPrefEditor = new SharedPreferencesProvider.Editor();
                        configPrefEditor.putDouble(SdkStateHelper.OfferwallStore.toConfigKey(prefKey), (double) value);
                        configPrefEditor.apply(context);
                    } else if (value instanceof String) {
                        configPrefEditor = new SharedPreferencesProvider.Editor();
                        configPrefEditor.putString(SdkStateHelper.OfferwallStore.toConfigKey(prefKey), (String) value);
                        configPrefEditor.apply(context);
                    } else if (value instanceof Boolean) {
                        configPrefEditor = new SharedPreferencesProvider.Editor();
                        configPrefEditor.putBoolean(SdkStateHelper.OfferwallStore.toConfigKey(prefKey), (boolean) value);
                        configPrefEditor.apply(context);
                    }
                }
            } catch (JSONException ignored) {
            }
        }
    }

    // Returns the raw device ID only after TOS acceptance, and the hash otherwise. After
    // validateSession passes, this always takes the raw-ID branch.
    public String getDeviceId(Context context) {
        if (SdkStateHelper.isTosAccepted(context)) {
            return SdkStateHelper.getDeviceId(context);
        } else {
            return SdkStateHelper.getDeviceIdHash(context);
        }
    }

    // Returns a fresh map each time. Every call gets a new Adjoe-Request-ID.
    public final Map<String, String> buildRequestHeaders(Context context) {
        Map<String, String> headers = new HashMap<>(defaultHeaders);
        headers.put("Adjoe-Request-ID", UUID.randomUUID().toString());

        // The raw device ID is sent only once TOS is accepted.
        if (SdkStateHelper.isTosAccepted(context)) {
            String deviceId = SdkStateHelper.getDeviceId(context);
            if (deviceId != null) {
                headers.put("Adjoe-DeviceID", deviceId);
            }
        }

        // The variable is reused for the external user ID below.
        String externalUserId = SdkStateHelper.getUserUuid(context);
        if (externalUserId != null) {
            headers.put("Adjoe-UserUUID", externalUserId);
        }

        externalUserId = SdkStateHelper.getExternalUserId(context);
        if (externalUserId != null) {
            headers.put("Adjoe-ExternalUserID", externalUserId);
        }

        String connectionType = SdkStateHelper.getConnectionType(context);
        headers.put("Adjoe-ConnectionType", connectionType);

        headers.put("Adjoe-Locale", Locale.getDefault().getLanguage());

        // Uses the iterator's remove so that entries can be dropped while looping without a
        // ConcurrentModificationException. Headers whose value is null or empty, from the defaults
        // or from this call, are never sent.
        for (Iterator<String> iterator = headers.keySet().iterator(); iterator.hasNext(); ) {
            String key = iterator.next();
            String value = headers.get(key);
            if (value == null || value.isEmpty()) {
                iterator.remove();
            }
        }

        return headers;
    }

    // Synchronous GET of the offerwall. It returns a JSONObject, a JSONArray or the raw body
    // String, depending on the body's first character. Validation failures are thrown as the
    // undeclared AdjoeClientException.
    public Object fetchOfferwallJson(Context context, String jobId, String creativeId) {
        try {
            validateSession(context);
        } catch (AdjoeClientException e) {
            // validateSession's checked exception escapes without a throws clause.
            throw sneakyThrow(e);
        }
        // The block check runs only on API 21 and above; older devices skip it. A block state of 0
        // refuses the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (SdkStateHelper.getBlockState(context) == 0) {
                throw sneakyThrow(new f.c.e.a("request blocked"));
            }
        }
        Map<String, String> queryParameters;
        // Uri.Builder with no scheme or authority yields a path such as
        // /v1/campaign-distribution/offerwall/user/<uuid>/device/<id>/sdk/<hash>/<lang>, which is
        // then appended to the API host.
        Uri uri = new Uri.Builder()
                .appendPath("v1")
                .appendPath("campaign-distribution")
                .appendPath("offerwall")
                .appendPath("user")
                .appendPath(SdkStateHelper.getUserUuid(context))
                .appendPath("device")
                .appendPath(getDeviceId(context))
                .appendPath("sdk")
                .appendPath(SdkStateHelper.getSdkHash(context))
                .appendPath(Locale.getDefault().getLanguage())
                .build();
        queryParameters = new HashMap<>();
        // Always true here, whereas fetchOfferwallCampaigns sends its isStart flag instead.
        queryParameters.put("internal", String.valueOf(true));
        queryParameters.put("suppress_cut_off", String.valueOf(BaseClientAPI.isCutOffSuppressed()));
        if (jobId != null && !jobId.isEmpty()) {
            queryParameters.put("sdksubid1", jobId);
        }
        if (creativeId != null && !creativeId.isEmpty()) {
            queryParameters.put("sdksubid2", creativeId);
        }
        f.c.c.a.k_2 httpRequest = f.c.a.b(baseUrl + uri);
        httpRequest.q(
                buildRequestHeaders(context)
        );
        httpRequest.s(queryParameters);

        // Runs on the calling thread, so this must not be called on the main thread.
        f.c.c.b response = httpRequest.t().o();

        if (response == null) {
            throw new ApiException(0, "response == null");
        }

        if (response.b() != null) {
            throw new ApiException(response.b().b(), response.b());
        }

        String body = (String) response.d();

        if (body == null) {
            throw new ApiException(0, "result == null");
        }

        Object result;

        try {
            // Only the first character decides the type. A body starting with whitespace, such as
            // " {}", comes back as a String.
            if (body.startsWith("{")) {
                result = new JSONObject(body);
            } else if (body.startsWith("[")) {
                result = new JSONArray(body);
            } else {
                result = body;
            }
        } catch (JSONException e) {
            throw new ApiException(0, "Error parsing JSON response " + body, e);
        }

        return result;
    }

    // Checks run in this order and the first failure wins, so its message names that condition.
    // The null check must stay first because every later check uses the context.
    public void validateSession(Context context) throws AdjoeClientException {
        if (context == null) {
            throw new AdjoeClientException("context is null");
        }
        if (SdkStateHelper.getSdkHash(context) == null || SdkStateHelper.getSdkHash(context).isEmpty()) {
            throw new AdjoeClientException("invalid SDK hash");
        }
        if (SdkStateHelper.OfferwallStore.isUserBlocked(context)) {
            throw new AdjoeClientException("not available for this user");
        }
        if (!SdkStateHelper.isTosAccepted(context)) {
            throw new AdjoeClientException("user has not accepted TOS");
        }
        if (!SdkStateHelper.hasUsagePermission(context)) {
            throw new AdjoeClientException("user has not accepted usage permission");
        }
    }

    // Fire-and-forget. Validation or block failures return with no callback and no exception.
    public void fetchAutoCampaigns(final Context context, final FrameLayout container, boolean checkSignature) {
        try {
            validateSession(context);
        } catch (AdjoeClientException e) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (SdkStateHelper.getBlockState(context) == 0) {
                return;
            }
        }
        Uri uri = new Uri.Builder()
                .appendPath("v1")
                .appendPath("campaign-distribution")
                .appendPath("auto")
                .appendPath("user")
                .appendPath(SdkStateHelper.getUserUuid(context))
                .appendPath("device")
                .appendPath(getDeviceId(context))
                .appendPath("sdk")
                .appendPath(SdkStateHelper.getSdkHash(context))
                .appendPath(Locale.getDefault().getLanguage())
                .build();

        // This passes null for the query parameters. For each campaign it reports a click and then
        // opens the returned tracking link in AUTO mode.
        getJson(context, uri.toString(), null, checkSignature, new BaseResponseHandler(context) {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    // A missing or JSON-null Campaigns field means there is nothing to do.
                    if (jsonObject.has("Campaigns") && jsonObject.get("Campaigns") != JSONObject.NULL) {
                        JSONArray campaigns = jsonObject.getJSONArray("Campaigns");
                        for (int i = 0; i < campaigns.length(); i++) {
                            JSONObject campaign = campaigns.getJSONObject(i);
                            String adsProviderIdentifier = campaign.getString("AppID");
                            final String clickUrl = campaign.getString("ClickURL");
                            final String creativeSetUuid = campaign.getString("CreativeSetUUID");

                            // Click reports go out one per campaign. If an entry fails to parse,
                            // the campaigns after it are skipped, but those before it have already
                            // been reported.
                            reportClick(context, clickUrl, creativeSetUuid, true, new BaseResponseHandler(context) {
                                @Override
                                public void onResponse(JSONObject clickResponse) {
                                    String trackingLink = clickResponse.optString("TrackingLink", null);
                                    if (trackingLink != null) {
                                        WebViewService.openTrackingLink(
                                                trackingLink,
                                                container,
                                                adsProviderIdentifier,
                                                null,
                                                null,
                                                null,
                                                WebViewService.NavigationMode.AUTO,
                                                null
                                        );
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        });
    }

    // Reports an open of a partner app as a "type=0" post to the app's click URL. reportClick uses
    // "type=1" for clicks.
    public void reportPartnerAppOpen(Context context, BaseAdjoePartnerApp partnerApp, boolean checkSignature, final BaseResponseHandler callback) {
        try {
            validateSession(context);
        } catch (AdjoeClientException e) {
            callback.onError(new f.c.e.a(e));
            return;
        }
        // A partner app without a click url is rejected before any request is built.
        if (partnerApp.getClickUrl() == null) {
            callback.onError(new f.c.e.a("package name " + partnerApp.getPackageName() + " does not belong to a partner app"));
            return;
        }

        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("CreativeSetUUID", partnerApp.getCreativeSetUuid());
            requestBody.put("Timestamp", SdkStateHelper.formatDate(new Date()));
            requestBody.put("AdFormat", "offerwall");
        } catch (JSONException e) {
            throw new ApiException(0, "Failed to build request body", e);
        }

        // The result is appended to the API host by postJson, so getClickUrl() must hold a path and
        // not a full URL.
        Uri clickUrl = Uri.parse(partnerApp.getClickUrl())
                .buildUpon()
                .appendQueryParameter("type", "0")
                .build();

        postJson(context, clickUrl.toString(), requestBody, checkSignature, callback);
    }

    // Checks ow.zip against the expected SHA-256 checksum and then unpacks it into the bundle
    // directory. The bundle version is recorded under "n" only after every entry has been
    // processed, and the zip is then deleted.
    public final void extractBundle(Context context, String checksum, int bundleVersion) {
        String bundleDirPath;

        try {
            // The canonical form resolves ".." and symbolic links, so the containment check below
            // compares like with like.
            bundleDirPath = new File(SdkStateHelper.OfferwallStore.getBundleDirectory(context)).getCanonicalPath();
        } catch (IOException e) {
            return;
        }

        File zipFile = new File(bundleDirPath, "ow.zip");

        byte[] checksumBytes = null;

        try {
            // A missing zip, or a directory with that name, hashes as zero bytes. It still goes on
            // to the checksum comparison instead of failing here.
            if (!zipFile.exists() || zipFile.isDirectory()) {
                checksumBytes = new byte[0];
            } else {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");

                FileInputStream fileInputStream = null;
                try {
                    fileInputStream = new FileInputStream(
                            zipFile
                    );

                    byte[] bytes = new byte[8192];

                    int length;

                    // Reads 8 KB at a time, so large bundles are hashed without loading them into
                    // memory.
                    while ((length = fileInputStream.read(bytes)) > 0) {
                        digest.update(bytes, 0, length);
                    }

                    checksumBytes = digest.digest();
                } catch (IOException ignored) {
                } finally {
                    if (fileInputStream != null) {
                        try {
                            fileInputStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        } catch (NoSuchAlgorithmException e) {
            throw new ApiException(0, e);
        }

        // The comparison is an exact String match, so the server's checksum must use the same hex
        // form toHex produces, including letter case.
        if (!SdkStateHelper.OfferwallStore.toHex(checksumBytes).equals(checksum)) {
            throw new ApiException(0, "checksums do not match");
        }

        int length;
        byte[] buffer = new byte[1024];

        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
            // Reads the zip only after the checksum matched, so a modified file is never unpacked.

            ZipEntry zipEntry;
            while ((zipEntry = zis.getNextEntry()) != null) {
                // Entry names come from the archive. Resolving them against the bundle directory
                // and then canonicalising makes entries containing ".." detectable.
                File newFile = new File(bundleDirPath, zipEntry.getName());
                String canonicalNewFilePath;
                try {
                    canonicalNewFilePath = newFile.getCanonicalPath();
                } catch (SecurityException e) {
                    // An entry whose canonical path cannot be computed is skipped, and the rest of
                    // the archive is still processed.
                    continue;
                }

                // Entries resolving outside the bundle directory are skipped
                if (canonicalNewFilePath.startsWith(bundleDirPath + File.separator)) {
                    if (zipEntry.isDirectory()) {
                        // A directory entry must come before the files inside it. A file whose
                        // parent directory does not exist makes createNewFile throw, which ends
                        // extraction with an ApiException.
                        newFile.mkdirs();
                    } else {
                        // An existing file is deleted and replaced, so a new bundle overwrites
                        // files from the old one.
                        newFile.delete();
                        newFile.createNewFile();
                        try (FileOutputStream fos = new FileOutputStream(newFile)) {
                            while ((length = zis.read(buffer)) != -1) {
                                fos.write(buffer, 0, length);
                            }
                        }
                    }
                }
                zis.closeEntry();
            }

            SharedPreferencesProvider.Editor editor = SharedPreferencesProvider.edit();

            // registerDevice sends this value back as "bundle-version", with 0 when nothing has
            // been stored.
            editor.putInt("n", bundleVersion);

            editor.apply(context);

            zis.close();

            // Runs only after a complete extraction. A failure midway leaves the zip in place and
            // "n" unchanged.
            zipFile.delete();
        } catch (IOException e) {
            throw new ApiException(0, e);
        }
    }

    // Sends gender, date of birth and source as the user's profile. It returns silently if
    // validation fails.
    public void updateUserProfile(Context context, String source, AdjoeGender gender, Date dayOfBirth, boolean checkSignature) {
        try {
            validateSession(context);
        } catch (AdjoeClientException e) {
            return;
        }
        JSONObject requestBody = new JSONObject();
        Calendar cal = Calendar.getInstance();
        cal.setTime(dayOfBirth);
        // The date is cut to local midnight before formatting.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        try {
            String genderString;
            if (gender != null) {
                // Depends on AdjoeGender's declaration order: ordinal 0 is male and 1 is female.
                // Reordering that enum changes what is sent.
                int ordinal = gender.ordinal();
                if (ordinal == 0) {
                    genderString = "male";
                } else if (ordinal == 1) {
                    genderString = "female";
                } else {
                    genderString = "unknown";
                }
            } else {
                genderString = "unknown";
            }

            requestBody.put("Gender", genderString);
            requestBody.put("DayOfBirth", SdkStateHelper.formatDate(cal.getTime()));
            requestBody.put("Source", source);
            requestBody.put("Platform", "android");
        } catch (JSONException e) {
            throw new ApiException(0, "Failed to build request body", e);
        }

        String userProfilePath = new Uri.Builder()
                .appendPath("v1")
                .appendPath("user")
                .appendPath(SdkStateHelper.getUserUuid(context))
                .appendPath("device")
                .appendPath(getDeviceId(context))
                .appendPath("sdk")
                .appendPath(SdkStateHelper.getSdkHash(context))
                .appendPath("profile")
                .build()
                .toString();

        BaseResponseHandler responseHandler = new BaseResponseHandler(context);
        postJson(context, userProfilePath, requestBody, checkSignature, responseHandler);
    }

    // Unlike most calls here, this does not require TOS or usage permission. It only needs an SDK
    // hash and a user UUID, and otherwise returns without sending.
    public void sendEvent(Context context, String message, String channel, JSONObject context2, JSONObject extra, String jobId, String creativeId, boolean checkSignature) {
        if (SdkStateHelper.getSdkHash(context) == null || SdkStateHelper.getSdkHash(context).isEmpty()) {
            return;
        }

        if (SdkStateHelper.getUserUuid(context) == null) {
            return;
        }

        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("Platform", "android");
            requestBody.put("Message", message);
            requestBody.put("Timestamp", SdkStateHelper.formatDate(new Date()));
            requestBody.put("Timezone", TimeZone.getDefault().getID());
            requestBody.put("Country", SdkStateHelper.getCountry(context));
            requestBody.put("Channel", channel);

            JSONObject contextJson = new JSONObject();
            contextJson.put("AppId", context.getPackageName());
            // The CampaignUUID of -1 is a default. Keys from context2 are copied afterwards and
            // can replace it or AppId.
            contextJson.put("CampaignUUID", -1);

            if (context2 != null) {
                JSONArray names = context2.names();
                if (names != null) {
                    for (int i = 0; i < names.length(); i++) {
                        String key = names.getString(i);
                        contextJson.put(key, context2.get(key));
                    }
                }
            }

            requestBody.put("Context", contextJson);

            JSONObject extraJson = new JSONObject();
            extraJson.put("SDKVersion", String.valueOf(BaseClientAPI.getVersion()));

            // 10 random hex digits, one per nextInt(16) call, for example "3fa09c1b2e".
            if (sessionId == null) {
                Random random = new Random();
                StringBuilder sessionIdBuilder = new StringBuilder();
                while (sessionIdBuilder.length() < 10) {
                    sessionIdBuilder.append(Integer.toHexString(random.nextInt(16)));
                }
                sessionId = sessionIdBuilder.toString();
            }

            extraJson.put("SessionID", sessionId);

            // Copied after SDKVersion and SessionID, so entries in extra can replace either.
            if (extra != null) {
                JSONArray names = extra.names();
                if (names != null) {
                    for (int i = 0; i < names.length(); i++) {
                        String key = names.getString(i);
                        extraJson.put(key, extra.get(key));
                    }
                }
            }

            requestBody.put("Extra", extraJson);
        } catch (JSONException e) {
            throw new ApiException(0, "Failed to build the request body", e);
        }

        Map<String, String> queryParameters = new HashMap<>();
        if (jobId != null && !jobId.isEmpty()) {
            queryParameters.put("sdksubid1", jobId);
        }
        if (creativeId != null && !creativeId.isEmpty()) {
            queryParameters.put("sdksubid2", creativeId);
        }

        String eventPath = new Uri.Builder()
                .appendPath("v1")
                .appendPath("user")
                .appendPath(SdkStateHelper.getUserUuid(context))
                .appendPath("device")
                .appendPath(getDeviceId(context))
                .appendPath("sdk")
                .appendPath(SdkStateHelper.getSdkHash(context))
                .appendPath("event")
                .build()
                .toString();

        BaseResponseHandler responseHandler = new BaseResponseHandler(context);
        postJsonWithHeaders(context, eventPath, requestBody, queryParameters, checkSignature, responseHandler);
    }

    public void sendSimpleEvent(Context context, String message, String channel, JSONObject context2, JSONObject extra, boolean checkSignature) {
        sendEvent(context, message, channel, context2, extra, null, null, checkSignature);
    }

    // Reports a click as a "type=1" post to clickUrl. Failures go to callback.onError and nothing
    // is sent.
    public void reportClick(Context context, String clickUrl, String creativeSetUuid, boolean checkSignature, final BaseResponseHandler callback) {
        try {
            validateSession(context);
        } catch (AdjoeClientException e) {
            callback.onError(new f.c.e.a(e));
            return;
        }
        if (clickUrl == null || creativeSetUuid == null) {
            callback.onError(new f.c.e.a("click url or creative set uuid is null"));
            return;
        }

        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("CreativeSetUUID", creativeSetUuid);
            requestBody.put("Timestamp", SdkStateHelper.formatDate(new Date()));
            requestBody.put("AdFormat", "offerwall");
        } catch (JSONException e) {
            throw new ApiException(0, "Failed to build request body", e);
        }
        // clickUrl must be a path, because postJson prefixes the API host.
        Uri clickUri = Uri.parse(clickUrl)
                .buildUpon()
                .appendQueryParameter("type", "1")
                .build();
        postJson(context, clickUri.toString(), requestBody, checkSignature, callback);
    }

    // Asynchronous or synchronous depending on checkSignature. Validation and block failures reach
    // callback.onError before anything is sent.
    public void fetchOfferwallCampaigns(
            Context context,
            String jobId,
            String creativeId,
            boolean isStart,
            boolean checkSignature,
            BaseResponseHandler callback
    ) {
        try {
            validateSession(context);
        } catch (AdjoeClientException e) {
            callback.onError(new f.c.e.a(e));
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (SdkStateHelper.getBlockState(context) == 0) {
                callback.onError(new f.c.e.a("request blocked"));
                return;
            }
        }

        String path = new Uri.Builder()
                .appendPath("v1")
                .appendPath("campaign-distribution")
                .appendPath("offerwall")
                .appendPath("user")
                .appendPath(SdkStateHelper.getUserUuid(context))
                .appendPath("device")
                .appendPath(getDeviceId(context))
                .appendPath("sdk")
                .appendPath(SdkStateHelper.getSdkHash(context))
                .appendPath(Locale.getDefault().getLanguage())
                .build()
                .toString();

        Map<String, String> queryParameters = new HashMap<>();
        if (jobId != null && !jobId.isEmpty()) {
            queryParameters.put("sdksubid1", jobId);
        }
        if (creativeId != null && !creativeId.isEmpty()) {
            queryParameters.put("sdksubid2", creativeId);
        }
        // Unlike fetchOfferwallJson, the "internal" flag here follows the caller's isStart.
        queryParameters.put("internal", String.valueOf(isStart));
        queryParameters.put("suppress_cut_off", String.valueOf(BaseClientAPI.isCutOffSuppressed()));
        getJson(context, path, queryParameters, checkSignature, callback);
    }

    // path is appended to the API host as given, so it must begin with "/". A null queryParameters
    // map is passed straight to s().
    public void getJson(Context context, String path, Map<String, String> queryParameters, boolean checkSignature, final BaseResponseHandler callback) {
        f.c.c.a.k_2 httpRequest = f.c.a.b(baseUrl + path);

        Map<String, String> headers = buildRequestHeaders(context);

        httpRequest.q(headers);
        httpRequest.s(queryParameters);

        executeRequest(httpRequest.t(), checkSignature, callback);
    }

    // Same as postJson, but also hands queryParams to the request.
    public final void postJsonWithHeaders(Context context, String path, JSONObject requestBody, Map<String, String> queryParams, boolean checkSignature, final BaseResponseHandler callback) {
        f.c.c.a.l_2 httpRequest = f.c.a.d(baseUrl + path);

        httpRequest.t(buildRequestHeaders(context));
        httpRequest.w(queryParams);

        httpRequest.u(requestBody);

        executeRequest(httpRequest.x(), checkSignature, callback);
    }

    // Each call builds new headers, so every POST gets its own Adjoe-Request-ID.
    public void postJson(Context context, String path, JSONObject requestBody, boolean checkSignature, final BaseResponseHandler callback) {
        f.c.c.a.l_2 httpRequest = f.c.a.d(baseUrl + path);

        httpRequest.t(buildRequestHeaders(context));

        httpRequest.u(requestBody);

        executeRequest(httpRequest.x(), checkSignature, callback);
    }

    // Looks up the stored partner app by package name. An unknown package is rejected before any
    // request.
    public void reportPartnerAppClick(Context context, String packageName, boolean checkSignature, BaseResponseHandler callback) {
        try {
            validateSession(context);
        } catch (AdjoeClientException e) {
            callback.onError(new f.c.e.a(e));
            return;
        }
        PartnerApp partnerApp = SdkStateHelper.OfferwallStore.findPartnerApp(context, packageName);
        if (partnerApp == null) {
            callback.onError(new f.c.e.a("package name " + packageName + " does not belong to a partner app"));
            return;
        }

        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("CreativeSetUUID", partnerApp.getCreativeSetUuid());
            requestBody.put("Timestamp", SdkStateHelper.formatDate(new Date()));
            requestBody.put("AdFormat", "offerwall");
        } catch (JSONException e) {
            throw new ApiException(0, "Failed to build request body", e);
        }

        // getClickUrl is appended to the API host, so it must hold a path.
        postJson(context, partnerApp.getClickUrl(), requestBody, checkSignature, callback);
    }

    // Registers or refreshes this device. The endpoint depends on whether a user UUID is known and
    // whether TOS is accepted. The response updates IDs, consent state, configs and bundles.
    public void registerDevice(Context context, String externalUserId, boolean firstTimeInit, boolean checkSignature) {
        JSONObject postData = new JSONObject();
        Point screenResolution = SdkStateHelper.getDisplayResolution(context);
        try {
            postData.put("SDKHash", SdkStateHelper.getSdkHash(context));
            postData.put("SDKVersion", BaseClientAPI.getVersion());
            postData.put("AppID", context.getPackageName());
            postData.put("ProductName", Build.PRODUCT);
            postData.put("DeviceName", Build.DEVICE);
            postData.put("IsRooted", SdkStateHelper.isRooted());
            postData.put("OsVersion", System.getProperty("os.version"));
            postData.put("ApiLevel", Build.VERSION.SDK_INT);
            postData.put("DeviceType", SdkStateHelper.getDeviceType(context));
            postData.put("DisplayResolution", screenResolution.x + "x" + screenResolution.y);
            postData.put("Country", SdkStateHelper.getCountry(context));
            postData.put("LocaleCode", Locale.getDefault().toString());
            postData.put("Platform", "android");
            postData.put("DeviceIDHash", SdkStateHelper.getDeviceIdHash(context));

            // Without TOS, DeviceID is sent as an empty string and no acceptance fields are
            // included.
            if (SdkStateHelper.isTosAccepted(context)) {
                postData.put("DeviceID", SdkStateHelper.getDeviceId(context));
                String acceptanceDate = SharedPreferencesProvider.getString(context, "j", null);
                postData.put("AcceptanceDate", SdkStateHelper.formatDate(acceptanceDate != null ? SdkStateHelper.parseDate(acceptanceDate) : null));
                postData.put("AcceptanceVersion", SharedPreferencesProvider.getInt(context, "k", -1));
                postData.put("Accepted", true);
            } else {
                postData.put("DeviceID", "");
            }
            // ProtectionInit is sent only when true; otherwise the key is left out.
            if (firstTimeInit) {
                postData.put("ProtectionInit", true);
            }
            // The argument takes precedence over the stored external user ID.
            if (externalUserId != null) {
                postData.put("ExternalUserID", externalUserId);
            } else if (SdkStateHelper.getExternalUserId(context) != null) {
                postData.put("ExternalUserID", SdkStateHelper.getExternalUserId(context));
            }
        } catch (JSONException e) {
            throw new ApiException(0, "Failed to build the request body", e);
        }

        Uri path;

        // Four endpoints are possible. With no UUID and no TOS, for example, the path is
        // /v1/sdk/<hash>/devicehash/<deviceIdHash>.
        if (SdkStateHelper.getUserUuid(context) != null) {
            if (SdkStateHelper.isTosAccepted(context)) {
                path = new Uri.Builder()
                        .appendPath("v1")
                        .appendPath("sdk")
                        .appendPath(SdkStateHelper.getSdkHash(context))
                        .appendPath("user")
                        .appendPath(SdkStateHelper.getUserUuid(context))
                        .appendPath("device")
                        .appendPath(SdkStateHelper.getDeviceId(context))
                        .build();
            } else {
                path = new Uri.Builder()
                        .appendPath("v1")
                        .appendPath("sdk")
                        .appendPath(SdkStateHelper.getSdkHash(context))
                        .appendPath("user")
                        .appendPath(SdkStateHelper.getUserUuid(context))
                        .appendPath("devicehash")
                        .appendPath(SdkStateHelper.getDeviceIdHash(context))
                        .build();
            }
        } else if (SdkStateHelper.isTosAccepted(context)) {
            path = new Uri.Builder()
                    .appendPath("v1")
                    .appendPath("sdk")
                    .appendPath(SdkStateHelper.getSdkHash(context))
                    .appendPath("device")
                    .appendPath(SdkStateHelper.getDeviceId(context))
                    .build();
        } else {
            path = new Uri.Builder()
                    .appendPath("v1")
                    .appendPath("sdk")
                    .appendPath(SdkStateHelper.getSdkHash(context))
                    .appendPath("devicehash")
                    .appendPath(SdkStateHelper.getDeviceIdHash(context))
                    .build();
        }
        // This map is passed as postJsonWithHeaders's queryParams argument.
        Map<String, String> headers = new HashMap<>();
        headers.put("bundle-version", String.valueOf(SharedPreferencesProvider.getInt(context, "n", 0)));
        headers.put("sdk-version", String.valueOf(BaseClientAPI.getVersion()));
        postJsonWithHeaders(context, path.toString(), postData, headers, checkSignature, new BaseResponseHandler(context) {
            @Override
            public void onError(f.c.e.a error) {
                super.onError(error);
                // Any registration failure withdraws TOS acceptance and turns protection off.
                // Later calls that use validateSession then fail until a new registration
                // succeeds.
                SdkStateHelper.setTosAccepted(context, false);

                ProtectionManager.setProtectionState(context, false);
            }

            @Override
            public void onResponse(JSONObject jsonObject) {
                // A null result from optString leaves the stored value unchanged.
                String externalUserId = jsonObject.optString("ExternalUserID", null);

                if (externalUserId != null) {
                    SdkStateHelper.setExternalUserId(context, externalUserId);
                }

                String internalUserId = jsonObject.optString("UserUUID", null);

                if (internalUserId != null) {
                    SdkStateHelper.setUserUuid(context, internalUserId);
                }

                boolean intervalRewardEnabled = jsonObject.optBoolean("IntervalRewardEnabled", false);

                SharedPreferencesProvider.Editor generalPreferenceEditor = SharedPreferencesProvider.edit();

                generalPreferenceEditor.putBoolean("ad", intervalRewardEnabled);

                generalPreferenceEditor.apply(context);

                JSONArray configs = jsonObject.optJSONArray("Configs");
                // An absent Configs field reaches storeConfigs as null, which clears the stored ""
                // group without writing anything.
                storeConfigs(EventTracker.this, context, "", configs);

                try {
                    // A missing Permission object or Accepted flag throws from inside the
                    // callback. By then IDs and configs are already stored, but bundles are not
                    // downloaded.
                    JSONObject permissions = jsonObject.getJSONObject("Permission");
                    boolean accepted = permissions.getBoolean("Accepted");

                    // Only a refusal withdraws TOS here; acceptance is not set by this branch.
                    if (!accepted) {
                        SdkStateHelper.setTosAccepted(context, false);
                    }

                    ProtectionManager.setProtectionState(context, accepted);

                    if (accepted) {
                        Date acceptanceDate = SdkStateHelper.parseDate(permissions.getString("AcceptanceDate"));
                        if (acceptanceDate != null) {
                            SharedPreferencesProvider.Editor dateEditor = new SharedPreferencesProvider.Editor();
                            dateEditor.putString("j", SdkStateHelper.formatDate(acceptanceDate));
                            dateEditor.apply(context);
                        }
                        int acceptanceVersion = permissions.getInt("AcceptanceVersion");
                        SharedPreferencesProvider.Editor versionEditor = new SharedPreferencesProvider.Editor();
                        versionEditor.putInt("k", acceptanceVersion);
                        versionEditor.apply(context);
                    }

                    SdkStateHelper.OfferwallStore.setNavigationState(context, SdkStateHelper.OfferwallStore.State.NONE);
                } catch (JSONException e) {
                    throw new ApiException(0, e);
                }

                // Downloads are on unless the server sends DownloadBundles false.
                boolean downloadBundles = jsonObject.optBoolean("DownloadBundles", true);

                if (downloadBundles) {
                    JSONArray bundles = jsonObject.optJSONArray("Bundles");
                    if (bundles != null) {
                        // One try covers the whole loop, so a malformed entry stops the entries
                        // after it.
                        try {
                            for (int i = 0; i < bundles.length(); i++) {
                                JSONObject bundleConfig = bundles.getJSONObject(i);
                                String bundleUrl = bundleConfig.getString("BundleURL");
                                int bundleVersion = bundleConfig.getInt("BundleVersion");
                                String checkSum = bundleConfig.getString("BundleCheckSum");
                                if (bundleUrl != null && !bundleUrl.isEmpty()) {
                                    downloadBundle(EventTracker.this, context, bundleUrl, bundleVersion, checkSum, checkSignature);
                                }
                            }
                        } catch (JSONException ignored) {
                        }
                    }
                }

                // An absent BundleConfigs field leaves the stored "bundle_" group untouched,
                // unlike Configs above.
                JSONArray bundleConfigs = jsonObject.optJSONArray("BundleConfigs");
                if (bundleConfigs != null) {
                    storeConfigs(EventTracker.this, context, "bundle_", bundleConfigs);
                }
            }
        });
    }

    // Uploads foreground time per app for the past year. Validation failures are thrown as the
    // undeclared AdjoeClientException.
    public void uploadUsageHistory(Context context, boolean checkSignature) {
        try {
            validateSession(context);
        } catch (AdjoeClientException e) {
            throw sneakyThrow(e);
        }
        // Runs only on API 21 and above, only with usage permission, and only while getBlockState
        // returns 0. The offerwall, auto-campaign and campaign requests are refused in exactly
        // that state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (SdkStateHelper.hasUsagePermission(context)) {
                if (SdkStateHelper.getBlockState(context) == 0) {
                    JSONObject requestBody = new JSONObject();
                    try {
                        requestBody.put("Platform", "android");
                        JSONArray userAppsUsageHistory = new JSONArray();
                        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService("usagestats");

                        PackageManager packageManager = context.getPackageManager();
                        if (usageStatsManager != null) {
                            long sessionTimestamp = System.currentTimeMillis();
                            // 31536000000 ms is 365 × 24 × 3600 × 1000, so this covers the 365
                            // days before now.
                            Map<String, UsageStats> statsMap = usageStatsManager.queryAndAggregateUsageStats(sessionTimestamp - 31536000000L, sessionTimestamp);
                            if (statsMap == null) {
                                throw sneakyThrow(new AdjoeClientException("usage permission is not accepted"));
                            }
                            for (Map.Entry<String, UsageStats> entry : statsMap.entrySet()) {
                                JSONObject appUsage = new JSONObject();
                                appUsage.put("AppID", entry.getKey());
                                appUsage.put("SecondsCum", entry.getValue().getTotalTimeInForeground());
                                // An app counts as a system app when it has no launch intent.
                                // FLAG_SYSTEM is not consulted here.
                                appUsage.put("IsSystemApp", packageManager.getLaunchIntentForPackage(entry.getKey()) == null);
                                userAppsUsageHistory.put(appUsage);
                            }
                            requestBody.put("UserAppsUsageHistory", userAppsUsageHistory);
                        } else {
                            throw sneakyThrow(new AdjoeClientException("usage permission is not accepted"));
                        }
                    } catch (JSONException e2) {
                        throw new ApiException(0, "Failed to build request body", e2);
                    }

                    Uri uploadUsagePath = new Uri.Builder()
                            .appendPath("v1")
                            .appendPath("user")
                            .appendPath(SdkStateHelper.getUserUuid(context))
                            .appendPath("device")
                            .appendPath(getDeviceId(context))
                            .appendPath("sdk")
                            .appendPath(SdkStateHelper.getSdkHash(context))
                            .appendPath("usage_history")
                            .build();
                    BaseResponseHandler bh = new BaseResponseHandler(context) {
                        @Override
                        public void onError(f.c.e.a error) {
                            super.onError(error);
                        }

                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            try {
                                // Stores getBlockState + 1 under "l" after a successful upload, so
                                // 0 becomes 1. Exceptions are ignored.
                                int uploadCount = SdkStateHelper.getBlockState(context);
                                SharedPreferencesProvider.Editor usageCount = new SharedPreferencesProvider.Editor();
                                usageCount.putInt("l", uploadCount + 1);
                                usageCount.apply(context);
                            } catch (Exception e2) {
                            }
                        }
                    };

                    postJson(context, uploadUsagePath.toString(), requestBody, checkSignature, bh);
                }
            }
        }
    }

    // Lists partner apps the user currently has installed, with their reward levels. Every outcome
    // reaches the listener, including validation, block, type and parse failures.
    public void getCampaigns(Context context, boolean checkSignature, AdjoeCampaignListener callback) {
        try {
            validateSession(context);
        } catch (AdjoeClientException e) {
            callback.onCampaignsReceivedError(new AdjoeCampaignResponseError(e));
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (SdkStateHelper.getBlockState(context) == 0) {
                callback.onCampaignsReceivedError(new AdjoeCampaignResponseError(new AdjoeClientException("request blocked")));
                return;
            }
        }

        Uri offerwallProtocol = new Uri.Builder()
                .appendPath("v1")
                .appendPath("reward")
                .appendPath("offerwall")
                .appendPath("sdk")
                .appendPath(SdkStateHelper.getSdkHash(context))
                .appendPath("user")
                .appendPath(SdkStateHelper.getUserUuid(context))
                .appendPath("device")
                .appendPath(getDeviceId(context))
                .build();

        getJson(context,
                offerwallProtocol.toString(),
                null,
                checkSignature,
                new BaseResponseHandler(context) {
                    // Only an object response is valid. Array and string responses are reported as
                    // server errors.
                    @Override
                    public void onResponse(JSONArray r) {
                        if (callback != null) {
                            callback.onCampaignsReceivedError(new AdjoeCampaignResponseError(new AdjoeServerException("Unexpected server response (JSONArray)")));
                        }
                    }

                    @Override
                    public void onResponse(String r) {
                        if (callback != null) {
                            callback.onCampaignsReceivedError(new AdjoeCampaignResponseError(new AdjoeServerException("Unexpected server response (string)")));
                        }
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        if (callback != null) {
                            try {
                                ArrayList<AdjoePartnerApp> apps = new ArrayList<>();
                                JSONObject appsJson = response.getJSONObject("Apps");
                                Iterator<String> iterator = appsJson.keys();
                                while (iterator.hasNext()) {
                                    String appId = iterator.next();
                                    JSONObject app = appsJson.getJSONObject(appId);
                                    Date appInstalledAt = SdkStateHelper.parseDate(app.getString("InstalledAt"));
                                    Date appRemovedAt = SdkStateHelper.parseDate(app.getString("UnInstalledAt"));
                                    // An app counts as installed when InstalledAt is present and
                                    // it was either never uninstalled or installed again after its
                                    // last uninstall.
                                    if (appInstalledAt != null && (appRemovedAt == null || appInstalledAt.after(appRemovedAt))) {
                                        String appName = app.getString("AppTitle");
                                        String appIconUrl = app.getString("AppIconURL");
                                        String appImageUrl = app.getString("AppImageURL");
                                        String appDescription = app.optString("AppDescription", null);
                                        String videoUrl = app.optString("AppVideoURL", null);
                                        boolean inAppPurchaseEnabled = app.optBoolean("InAppPurchaseEnabled", false);
                                        Date campaignCreatedAt = SdkStateHelper.parseDate(app.optString("CampaignCreatedAt", null));
                                        double multiplier = app.optDouble("Multiplier", 1.0);
                                        String category = app.optString("AppCategory", null);
                                        String portraitImageURL = app.optString("PortraitImageURL", null);
                                        String portraitVideoURL = app.optString("PortraitVideoURL", null);

                                        // Every listed app needs an entry in RewardConfigs. One
                                        // missing entry fails the whole response with "Invalid
                                        // server response".
                                        JSONObject rewardConfigs = response.getJSONObject("RewardConfigs");
                                        JSONArray rewardConfigEntries = rewardConfigs.getJSONArray(appId);

                                        ArrayList<BaseAdjoePartnerApp.RewardLevel> levels = new ArrayList<>(rewardConfigEntries.length());
                                        for (int i = 0; i < rewardConfigEntries.length(); i++) {
                                            JSONObject rewardConfigEntry = rewardConfigEntries.getJSONObject(i);
                                            int level = rewardConfigEntry.getInt("Level");
                                            long seconds = rewardConfigEntry.getLong("Seconds");
                                            long coins = rewardConfigEntry.getLong("Coins");
                                            levels.add(new BaseAdjoePartnerApp.RewardLevel(level, seconds, coins));
                                        }

                                        AdjoePartnerApp adjoePartnerApp = new AdjoePartnerApp(appId, appName, appDescription, appIconUrl, appImageUrl,
                                                videoUrl, appInstalledAt, levels, false, null, null, inAppPurchaseEnabled,
                                                campaignCreatedAt, multiplier, category, portraitImageURL, portraitVideoURL);
                                        apps.add(adjoePartnerApp);
                                    }
                                }
                                AdjoeCampaignResponse adjoeCampaignResponse = new AdjoeCampaignResponse(apps);
                                callback.onCampaignsReceived(adjoeCampaignResponse);
                            } catch (JSONException e) {
                                callback.onCampaignsReceivedError(new AdjoeCampaignResponseError(new AdjoeClientException("Invalid server response", e)));
                            }
                        }
                    }

                    // super.onError may throw an ApiException. That path reports the exception's
                    // code instead of error.b().
                    @Override
                    public void onError(f.c.e.a error) {
                        try {
                            super.onError(error);
                            if (callback != null) {
                                callback.onCampaignsReceivedError(new AdjoeCampaignResponseError(new AdjoeServerException("A server error occurred (HTTP " + error.b() + ")", error)));
                            }
                        } catch (ApiException exception) {
                            if (callback != null) {
                                callback.onCampaignsReceivedError(new AdjoeCampaignResponseError(new AdjoeServerException("A server error occurred (HTTP " + exception.getCode() + ")", exception)));
                            }
                        }
                    }
                });
    }

    // Requests a payout of the user's coins. The interceptor never retries this path, so each call
    // sends at most one request.
    public void requestPayout(Context context, boolean checkSignature, AdjoePayoutListener callback) {
        try {
            validateSession(context);
        } catch (AdjoeClientException e) {
            if (callback != null) {
                // Reason 1 marks a missing TOS acceptance; every other validation failure uses 0.
                int reason = !SdkStateHelper.isTosAccepted(context) ? 1 : 0;
                AdjoePayoutError payoutError = new AdjoePayoutError(reason, e);
                callback.onPayoutError(payoutError);
            }
            return;
        }
        JSONObject requestData = new JSONObject();
        try {
            // After validateSession, this is the raw device ID.
            requestData.put("DeviceID", getDeviceId(context));
        } catch (JSONException e) {
            throw new ApiException(0, "Failed to build request body", e);
        }

        Uri payoutProtocol = new Uri.Builder()
                .appendPath("v1")
                .appendPath("reward")
                .appendPath("sdk")
                .appendPath(SdkStateHelper.getSdkHash(context))
                .appendPath("user")
                .appendPath(SdkStateHelper.getUserUuid(context))
                .appendPath("device")
                .appendPath(getDeviceId(context))
                .appendPath("payout")
                .build();

        BaseResponseHandler handler = new BaseResponseHandler(context) {
            @Override
            public void onResponse(String s) {
                if (callback != null) {
                    callback.onPayoutError(new AdjoePayoutError(new AdjoeClientException("Unexpected server response (string)")));
                }
            }

            @Override
            public void onResponse(JSONArray r) {
                if (callback != null) {
                    callback.onPayoutError(new AdjoePayoutError(new AdjoeClientException("Unexpected server response (JSONArray)")));
                }
            }

            @Override
            public void onResponse(JSONObject response) {
                if (callback != null) {
                    try {
                        int coins = response.getInt("Coins");
                        callback.onPayoutExecuted(coins);
                    } catch (JSONException ex) {
                        callback.onPayoutError(new AdjoePayoutError(new AdjoeClientException("Invalid server response", ex)));
                    }
                }
            }

            @Override
            public void onError(f.c.e.a error) {
                try {
                    super.onError(error);
                    if (callback != null) {
                        // Only HTTP 400 bodies are read as JSON. Their "Code" field, or 0 when it
                        // is absent, becomes the payout error.
                        if (error != null && error.b() == 400) {
                            try {
                                JSONObject errorResponse = new JSONObject(error.a());
                                int errCode = errorResponse.optInt("Code", 0);
                                callback.onPayoutError(new AdjoePayoutError(errCode));
                            } catch (JSONException e) {
                                callback.onPayoutError(new AdjoePayoutError(new AdjoeClientException("Invalid server response")));
                            }
                        } else {
                            callback.onPayoutError(new AdjoePayoutError(new AdjoeClientException("Invalid server response", error)));
                        }
                    }
                } catch (ApiException ex) {
                    if (callback != null) {
                        callback.onPayoutError(new AdjoePayoutError(new AdjoeServerException("A server error occurred (HTTP " + ex.getCode() + ")", ex)));
                    }
                }
            }
        };
        postJson(context, payoutProtocol.toString(), requestData, checkSignature, handler);
    }

    // Fetches the coin totals for the user. The result is delivered only through the listener.
    public void requestReward(Context context, boolean checkSignature, final AdjoeRewardListener callback) {
        try {
            validateSession(context);
        } catch (AdjoeClientException e) {
            callback.onUserReceivesRewardError(new AdjoeRewardResponseError(e));
            return;
        }
        Uri rewardProtocol = new Uri.Builder()
                .appendPath("v1")
                .appendPath("reward")
                .appendPath("offerwall")
                .appendPath("sdk")
                .appendPath(SdkStateHelper.getSdkHash(context))
                .appendPath("user")
                .appendPath(SdkStateHelper.getUserUuid(context))
                .appendPath("device")
                .appendPath(getDeviceId(context))
                .build();

        BaseResponseHandler handler = new BaseResponseHandler(context) {
            @Override
            public void onError(f.c.e.a error) {
                try {
                    super.onError(error);
                    if (callback != null) {
                        // 404 is reported as no reward being available, separately from other
                        // server errors.
                        if (error.b() == 404) {
                            callback.onUserReceivesRewardError(new AdjoeRewardResponseError(new AdjoeServerException("no reward available for this user")));
                        } else {
                            callback.onUserReceivesRewardError(new AdjoeRewardResponseError(new AdjoeServerException("A server error occurred (HTTP " + error.b() + ")", error)));
                        }
                    }
                } catch (ApiException e) {
                    if (callback != null) {
                        callback.onUserReceivesRewardError(new AdjoeRewardResponseError(new AdjoeServerException("A server error occurred (HTTP " + e.getCode() + ")", e)));
                    }
                }
            }

            @Override
            public void onResponse(JSONArray jsonArray) {
                if (callback != null) {
                    callback.onUserReceivesRewardError(new AdjoeRewardResponseError(new AdjoeClientException("Unexpected server response" + "(JSONArray)")));
                }
            }

            @Override
            public void onResponse(String r) {
                if (callback != null) {
                    callback.onUserReceivesRewardError(new AdjoeRewardResponseError(new AdjoeClientException("Unexpected server response (string)")));
                }
            }

            @Override
            public void onResponse(JSONObject jsonObject) {
                if (callback != null) {
                    try {
                        int coinsSum = jsonObject.getInt("CoinsSum");
                        int availablePayoutCoins = jsonObject.getInt("AvailablePayoutCoins");
                        int alreadySpentCoins = jsonObject.getInt("AlreadySpentCoins");
                        AdjoeRewardResponse adjoeRewardResponse = new AdjoeRewardResponse(
                                coinsSum,
                                availablePayoutCoins,
                                alreadySpentCoins
                        );
                        callback.onUserReceivesReward(adjoeRewardResponse);
                    } catch (JSONException e) {
                        callback.onUserReceivesRewardError(new AdjoeRewardResponseError(new AdjoeClientException("Invalid server response", e)));
                    }
                }
            }
        };

        getJson(context, rewardProtocol.toString(), null, checkSignature, handler);
    }

    // GET of the usage endpoint. Validation failures go to callback.onError.
    public void uploadUsage(Context context, boolean checkSignature, BaseResponseHandler callback) {
        try {
            validateSession(context);
        } catch (AdjoeClientException e) {
            callback.onError(new f.c.e.a(e));
            return;
        }
        Uri usageHistoryProtocol = new Uri.Builder()
                .appendPath("v1")
                .appendPath("user")
                .appendPath(SdkStateHelper.getUserUuid(context))
                .appendPath("device")
                .appendPath(SdkStateHelper.getDeviceId(context))
                .appendPath("sdk")
                .appendPath(SdkStateHelper.getSdkHash(context))
                .appendPath("usage")
                .build();

        getJson(context, usageHistoryProtocol.toString(), null, checkSignature, callback);
    }

    // Uploads installed packages and then marks the reported partner apps as installed. With
    // initialSync, only packages installed or updated since the last successful upload are sent.
    public void uploadInstalledApps(Context context, boolean initialSync, boolean isForceDataSync, boolean checkSignature) {
        try {
            validateSession(context);
        } catch (AdjoeClientException ignored) {
            return;
        }
        // The default Integer.MIN_VALUE is earlier than any install time, so before the first
        // successful upload nothing is filtered out.
        long lastDeviceTimestamp = SharedPreferencesProvider.getLong(context, "e", Integer.MIN_VALUE);
        JSONObject requestBody = new JSONObject();
        List<PartnerApp> partnerApps = SdkStateHelper.OfferwallStore.getOfferwallApps(context);
        Map<String, PartnerApp> appsMapIndexedByPackageName = new HashMap<>();
        for (PartnerApp app : partnerApps) {
            appsMapIndexedByPackageName.put(app.getPackageName(), app);
        }
        try {
            requestBody.put("Platform", "android");
            JSONArray userApps = new JSONArray();
            List<PackageInfo> packages;
            PackageManager packageManager = context.getPackageManager();
            packages = packageManager.getInstalledPackages(0);
            for (PackageInfo pkg : packages) {
                // On an initial sync, only apps installed or updated since the last snapshot are sent
                if (initialSync && pkg.firstInstallTime < lastDeviceTimestamp && pkg.lastUpdateTime < lastDeviceTimestamp) {
                    continue;
                }
                JSONObject userApp = new JSONObject();
                userApp.put("AppID", pkg.packageName);
                userApp.put("InstalledAt", SdkStateHelper.formatDate(new Date(pkg.firstInstallTime)));
                userApp.put("Installer", packageManager.getInstallerPackageName(pkg.packageName));

                // InstallSource is attached only to stored partner apps that have a click or view
                // UUID.
                if (appsMapIndexedByPackageName.containsKey(pkg.packageName)) {
                    String clickUUID = appsMapIndexedByPackageName.get(pkg.packageName).getClickUuid();
                    String viewUUID = appsMapIndexedByPackageName.get(pkg.packageName).getViewUuid();
                    if (clickUUID != null || viewUUID != null) {
                        JSONObject installSource = new JSONObject();
                        installSource.put("ClickUUID", clickUUID);
                        installSource.put("ViewUUID", viewUUID);
                        installSource.put("AdFormat", "offerwall");
                        userApp.put("InstallSource", installSource);
                    }
                }

                // HasLaunchIntent and HasSystemFlag are sent only when true; otherwise the keys
                // are absent.
                boolean hasLaunchIntent = packageManager.getLaunchIntentForPackage(pkg.packageName) != null;
                if (hasLaunchIntent) {
                    userApp.put("HasLaunchIntent", true);
                }
                boolean hasSystemFlag = (pkg.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                if (hasSystemFlag) {
                    userApp.put("HasSystemFlag", true);
                }
                userApps.put(userApp);
            }

            // Nothing is sent, and no event is logged, when no package passes the filter.
            if (userApps.length() == 0) {
                return;
            }

            requestBody.put("UserApps", userApps);
        } catch (JSONException e) {
            throw new ApiException(0, "Failed to build the request body", e);
        }
        String path = new Uri.Builder()
                .appendPath("v1")
                .appendPath("user")
                .appendPath(SdkStateHelper.getUserUuid(context))
                .appendPath("device")
                .appendPath(getDeviceId(context))
                .appendPath("sdk")
                .appendPath(SdkStateHelper.getSdkHash(context))
                .appendPath("applist")
                .build()
                .toString();

        // Taken before the request, so packages installed while it is in flight are sent again
        // next time instead of being missed.
        final long snapshotTimestamp = System.currentTimeMillis();

        // Always signature-checked, whatever checkSignature says.
        sendEvent(context, "send_device_apps", "system", null, null, null, null, true);
        postJson(
                context,
                path,
                requestBody,
                checkSignature,
                new BaseResponseHandler(context) {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The snapshot time is stored only on success, so a failed upload is
                        // repeated in full on the next initial sync.
                        SharedPreferencesProvider.Editor deviceAppsSnapshot = SharedPreferencesProvider.edit();
                        deviceAppsSnapshot.putLong("e", snapshotTimestamp);
                        deviceAppsSnapshot.apply(context);
                        JSONObject apps = response.optJSONObject("Apps");
                        if (apps == null) {
                            return;
                        }
                        Iterator<String> iter = apps.keys();
                        while (iter.hasNext()) {
                            String partnerAppPackageName = iter.next();
                            PartnerApp partnerApp = SdkStateHelper.OfferwallStore.findPartnerApp(context, partnerAppPackageName);
                            if (partnerApp == null) {
                                continue;
                            }

                            partnerApp.setInstalled(true);

                            String clickUUID = apps.optJSONObject(partnerAppPackageName).optString("ClickUUID", null);
                            if (clickUUID != null) {
                                partnerApp.setClickUuid(clickUUID);
                            }
                            SdkStateHelper.OfferwallStore.savePartnerApp(context, partnerApp);
                        }
                        // Runs after all partner apps have been saved.
                        if (isForceDataSync) {
                            SdkStateHelper.updateState(context);
                        }
                    }
                }
        );
    }

    // With checkSignature, the response arrives later on a listener. Otherwise the call blocks,
    // reports failures to the callback and then throws ApiException as well.
    public final void executeRequest(f.c.c.a request, boolean checkSignature, final BaseResponseHandler callback) {
        if (checkSignature) {
            request.r(new f.c.g.l_2() {
                @Override
                public void a(Response response, String body) {
                    f.c.c.b<String> fetchResponse = new f.c.c.b<>(body);
                    fetchResponse.f(response);
                    // deliverResponse has already called callback.onError before throwing, so the
                    // exception is dropped here.
                    try {
                        processResponse(EventTracker.this, fetchResponse, body, callback);
                    } catch (ApiException ignored) {
                    }
                }

                @Override
                public void onError(f.c.e.a error) {
                    callback.onError(error);
                }
            });
        } else {
            // Runs on the calling thread.
            f.c.c.b response = request.o();

            if (response == null) {
                callback.onError(new f.c.e.a("response == null"));
                throw new ApiException(0, "response == null");
            }

            // The callback sees the error first, then the caller gets an ApiException carrying the
            // same code.
            if (response.b() != null) {
                f.c.e.a error = response.b();
                callback.onError(error);
                throw new ApiException(error.b(), error);
            }

            deliverResponse(response, (String) response.d(), callback);
        }
    }

    // Passes the body to the matching onResponse overload, chosen by its first character. A null
    // body or a parse failure goes to onError and is then thrown as ApiException.
    public final void deliverResponse(f.c.c.b response, String result, BaseResponseHandler callback) {
        if (result == null) {
            callback.onError(new f.c.e.a("result == null", response.b()));
            throw new ApiException(response.b() == null ? 0 : response.b().b(), "result == null", response.b());
        }

        try {
            // "{" gives a JSONObject, "[" gives a JSONArray, and anything else, including an empty
            // body, goes out as a String.
            if (result.startsWith("{")) {
                callback.onResponse(new JSONObject(result));
            } else if (result.startsWith("[")) {
                callback.onResponse(new JSONArray(result));
            } else {
                callback.onResponse(result);
            }
        } catch (JSONException e) {
            callback.onError(new f.c.e.a("Error parsing JSON response " + result, response.c(), e));
            throw new ApiException(0, "Error parsing JSON response " + result, e);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased at runtime, so this cast checks nothing and the original checked exception
        // is thrown unchanged. The RuntimeException return type exists only so that callers can
        // write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}
