/*
 * Fetches a promo answer over HTTP on a worker thread and hands the result back through a Handler
 * to a caller-supplied delegate. getPromo builds the query with getRequest, downloads it with
 * loadUrl, and checks for an error prefix with getErrorMsg. On success, parseAppsInfo rebuilds a
 * banner-ID to app-ID map and success posts the raw answer. Otherwise fail posts the message.
 * promoClick reads that shared map, under a lock on it, to queue a click record for the transfer
 * manager.
 */
package ru.pelraro.mrgservice;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MRGSPromo {

    /**
     * Prefix that loadUrl puts on every failure string and that getErrorMsg strips, so one String
     * return carries both outcomes; it is 6 characters long.
     */
    private static final String ERROR_TAG = "Error:";

    /**
     * Callback pair run by the Handler's callback, never on the download thread.
     */
    public static interface MRGSPromoDelegate {
        public void loadDataSuccess(String answer);
        public void loadDataFail(String error);
    }

    /**
     * Created lazily by initHandler and reused afterwards, so it stays bound to the looper of the
     * thread that first called getPromo.
     */
    private static Handler _handler = null;

    /**
     * Values stored in Message.arg1 so the callback can tell success from failure.
     */
    private static int HANDLER_TYPE_PROMO_SUCCESS                   = 1000;
    private static int HANDLER_TYPE_PROMO_FAIL                      = 1001;


    /**
     * Static and overwritten by each getPromo call, so a result still in flight from an earlier
     * call reaches the most recent delegate.
     */
    private static MRGSPromoDelegate _delegate = null;
    /**
     * new Handler(callback) binds to the calling thread's Looper, so the first getPromo caller
     * must run on a thread that has one.
     */
    private static void initHandler() {

        if (_handler == null) {
            Handler.Callback callback = new Handler.Callback(){
                @Override
                public boolean handleMessage(Message msg) {
                    boolean ret = true;

                    int type = msg.arg1;



                    // A message counts as handled only when its type matches and obj is a String;
                    // anything else falls through and the callback returns false.
                    if (   (type == HANDLER_TYPE_PROMO_SUCCESS)
                        && (msg.obj != null) && (msg.obj instanceof String) ) {

                        String answer = (String)msg.obj;

                        if (null != _delegate) {
                            _delegate.loadDataSuccess(answer);
                        }
                    } else

                    if (   (type == HANDLER_TYPE_PROMO_FAIL)
                        && (msg.obj != null) && (msg.obj instanceof String) ) {

                        String answer = (String)msg.obj;

                        if (null != _delegate) {
                            _delegate.loadDataFail(answer);
                        }
                    } else {
                        ret = false;
                    }

                    return ret;
                }
            };

            _handler = new Handler(callback);
        }
    }

    /**
     * Stores the delegate and creates the Handler before the thread starts, because success and
     * fail send through _handler from that thread.
     */
    public static void getPromo(MRGSPromo.MRGSPromoDelegate delegate) {

        _delegate = delegate;

        initHandler();

        (new Thread(new Runnable() {
            @Override
            public void run() {
                String url = getRequest();
                String answer = loadUrl(url);
                MRGSMap answerMap = MRGSJson.mapWithString(answer);
                // A server body that itself starts with "Error:" is also routed to fail, since
                // only the prefix is checked.
                String errorMsg = getErrorMsg(answer);
                if (errorMsg == null) {
                    // The map is refilled before the success message is posted, so by the time the
                    // delegate runs, promoClick can resolve IDs from this answer.
                    parseAppsInfo(answerMap);
                    success(answer);
                } else {
                    fail(errorMsg);
                }

            }
        })).start();
    }

    public static void promoShow(int[] appIDs) {

        evenyNotifier("show", appIDs);
    }

    public static void promoClick(int appID) {

        int[] appIDs = {appID};

        evenyNotifier("click", appIDs);

        // The lookup key is the decimal text of the ID, matching the toString keys stored by
        // parseProductsMap; for example, 42 is looked up as "42".
        Object clickedMRGSAppId;

        synchronized (mIdsMap) {
            clickedMRGSAppId = mIdsMap.valueForKey(""+appID);
        }

        // Only clicks on banners that had an mrgs_id in the last answer are queued, with the
        // action as a GET parameter, the app ID as POST data and an immediate-send flag.
        if (null != clickedMRGSAppId){
            MRGSMap params2send = new MRGSMap();
            params2send.put("GET",  new MRGSMap("action", "appBannerClick"));
            params2send.put("POST", new MRGSMap("MRGSAppId", clickedMRGSAppId));
            params2send.put("SENDING_PARAMS", new MRGSMap("SEND_NOW", true));
            MRGSTransferManager.addToSendingBuffer(params2send);
        }
    }
    /**
     * Shared between the download thread, which fills it, and promoClick callers, which read it,
     * so every access locks on the map itself.
     */
    private static MRGSMap mIdsMap = new MRGSMap();

    private static void parseAppsInfo(MRGSMap answerMap) {

        synchronized (mIdsMap) {
            // Clearing first drops entries from any earlier answer, so IDs absent from the new
            // response stop resolving.
            mIdsMap.clear();
        }

        // A null answer or a missing "sections" key leaves the map empty rather than failing.
        MRGSList sectionList = (answerMap == null) ? null : (MRGSList)answerMap.valueForKey("sections");
        MRGSLog.v("sections = " + sectionList);
        if (sectionList != null)
        for (Object sectionElem: sectionList) {
            MRGSMap section = (MRGSMap)sectionElem;
            MRGSMap allApps =  (MRGSMap)section.valueForKey("all-apps");
            MRGSMap slotApps =  (MRGSMap)section.valueForKey("slot-apps");
            if (allApps != null) parseProductsMap(allApps);
            if (slotApps != null) parseProductsMap(slotApps);
            MRGSLog.v("obj" + section);
        }
    }

    private static void parseProductsMap(MRGSMap productsMap) {
        // Games are registered before apps, each entry keyed by its bannerID text and mapped to
        // its mrgs_id text.
        MRGSList games = (MRGSList) productsMap.valueForKey("games");
        MRGSList apps = (MRGSList) productsMap.valueForKey("apps");

        if (games != null)
            for (Object game : games) {
                MRGSMap gameMap = (MRGSMap)game;
                Object bannerID = gameMap.valueForKey("bannerID");
                Object mrgsId = gameMap.valueForKey("mrgs_id");

                // Entries lacking either ID cannot be matched to a click, so they are skipped.
                if (bannerID == null || mrgsId == null) {
                    // No unique product ID
                    continue;
                }

                synchronized (mIdsMap) {
                    mIdsMap.addObject(bannerID.toString(), mrgsId.toString());
                }
            }

        if (apps != null)
            for (Object app : apps) {
                MRGSMap appMap = (MRGSMap)app;
                Object bannerID = appMap.valueForKey("bannerID");
                Object mrgsId = appMap.valueForKey("mrgs_id");

                if (bannerID == null || mrgsId == null) {
                    // No unique product ID
                    continue;
                }

                synchronized (mIdsMap) {
                    mIdsMap.addObject(bannerID.toString(), mrgsId.toString());
                }
            }
    }

    private static String loadUrl(String url) {

        String ret = null;

        if (isInternetConnection()) {
            HttpClient httpclient = new DefaultHttpClient();

            // Prepare a request object
            HttpGet httpget =   new HttpGet(url);
            try {
                // Issue the request
                HttpResponse response = httpclient.execute(httpget);

                StatusLine line = response.getStatusLine();
                // Only status 200 returns the body; ByteArrayOutputStream.toString decodes it with
                // the platform default charset.
                if (line.getStatusCode() == HttpStatus.SC_OK) {

                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    response.getEntity().writeTo(body);

                    body.close();
                    return body.toString();
                } else {
                    // The response content is closed before throwing so the connection is
                    // released; the catch below turns the reason phrase into the result, for
                    // example 404 Not Found gives "Error:Not Found".
                    response.getEntity().getContent().close();
                    throw new IOException(line.getReasonPhrase());
                }
            } catch (ClientProtocolException e) {
                Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
                ret = e.getLocalizedMessage();
            } catch (IOException e) {
                Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
                ret = e.getLocalizedMessage();
            } catch (Exception e) {
                Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
                ret = e.getLocalizedMessage();
            }
        } else {
            // Without reachability no request is made and the caller gets "Error:no internet
            // connection".
            ret = "no internet connection";
        }
        return ERROR_TAG + ret;
    }

    private static String getErrorMsg(String answer) {
        String errorMsg = null;
        // The length check keeps substring in range; for "Error:timeout" the result is "timeout",
        // and a shorter or unprefixed answer gives null, meaning success.
        if (answer.length() >= ERROR_TAG.length()
                && answer.substring(0, ERROR_TAG.length()).equals(ERROR_TAG))
            errorMsg = answer.substring(ERROR_TAG.length(), answer.length());
        return errorMsg;
    }

    private static String getRequest() {
        MRGSMap promoRequestParams = new MRGSMap();

        promoRequestParams.addObject("sections", "");
        promoRequestParams.addObject("os", MRGSDevice.instance().getSystemName());
        promoRequestParams.addObject("osver", MRGSDevice.instance().getSystemVersion());
        promoRequestParams.addObject("app", MRGSApplication.instance().getApplicationBundleIdentifier());
        promoRequestParams.addObject("euname", MRGSDevice.instance().getName());
        promoRequestParams.addObject("appver", MRGSApplication.instance().getApplicationVersion());
        promoRequestParams.addObject("deviceId", MRGSDevice.instance().getOpenUDID());
        promoRequestParams.addObject("manufacture", Build.MANUFACTURER);
        promoRequestParams.addObject("lang", MRGSDevice.instance().getLanguage());
        promoRequestParams.addObject("location", "");
        promoRequestParams.addObject("w", MRGSDevice.instance().getApplicationWidth());
        promoRequestParams.addObject("h", MRGSDevice.instance().getApplicationHeight());
        String languageIso = MRGService.instance().getContext().getResources().getConfiguration().locale.getLanguage();
        String countryIso = MRGService.instance().getContext().getResources().getConfiguration().locale.getCountry();
        // Joins language and country with an underscore, for example "en" and "US" give "en_US";
        // an empty country gives "en_".
        String locale = String.format("%s_%s", languageIso, countryIso);
        promoRequestParams.addObject("locale", locale);
        promoRequestParams.addObject("version", "1");

        String paramsString = "";
        String request = "";
        try {
            for (Object key: promoRequestParams.keySet()) {
                // Each value is URL-encoded as UTF-8 and followed by "&"; the order follows the
                // map's key iteration.
                paramsString += String.format("%s=%s&", key, URLEncoder.encode(String.valueOf(promoRequestParams.get(key)), "UTF-8"));
            }
            // Drops the trailing "&", so "a=1&b=2&" becomes "a=1&b=2".
            paramsString = paramsString.substring(0, paramsString.length() - 1);

            String urlFormat = "https://ad.promo.example/mobile/%s?%s";
            // The first placeholder fills the path segment after /mobile/ and the second takes the
            // encoded query.
            request = String.format(urlFormat, "PROMO_SLOT_ID", paramsString);
        } catch (UnsupportedEncodingException e) {
            Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
            request = "";
        }

        return request;
    }
    private static boolean isInternetConnection() {
        // Any positive reachability value counts as connected.
        return MRGSDevice.instance().getReachability() > 0;
    }

    private static void success(String answer) {
        // The answer travels in obj and the type in arg1, which are the fields the Handler
        // callback checks.
        Message msg = new Message();

        msg.arg1 = HANDLER_TYPE_PROMO_SUCCESS;
        msg.obj = answer;
        _handler.sendMessage(msg);
    }

    private static void fail(String errorMsg) {
        Message msg = new Message();

        msg.arg1 = HANDLER_TYPE_PROMO_FAIL;
        msg.obj = errorMsg;
        _handler.sendMessage(msg);
    }


    public static void evenyNotifier(String action,int[] appIDs){

    }
}
