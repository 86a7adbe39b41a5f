/*
 * Wraps the app's cloud web API. Each public method URL-encodes its arguments into a form body,
 * posts it over HTTPS to an endpoint read from string resources (or a fixed address for the IoTC
 * calls), and turns the reply into a status code, a value, an array or an exception. All traffic
 * goes through post, which attaches the cookies held in cookieManager and stores cookies set by
 * any 200 reply. Session cookies gained by cloudAuth are therefore sent with every later call
 * until the next cloudAuth replaces the store. Most int-returning calls go through cloudPost,
 * which yields the reply's "exit_code" or CONNECTION_ERROR.
 */
package com.norbero.net;

import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.norbero.cloud.CheckUidResult;
import com.norbero.cloud.Guest;
import com.norbero.cloud.MyApplication;
import com.norbero.cloud.R;
import com.norbero.cloudsdk.Camera;
import com.norbero.cloudsdk.CloudDevice;
import com.norbero.cloudsdk.Nvr;
import com.norbero.exceptions.ConnectionException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebCloudClient
{
    private static final String TAG = "WebCloudClient";

    /**
     * Supplies the endpoint URLs and app name from string resources and the build flavour.
     */
    private MyApplication myApp;

    /**
     * Cookie store shared by every request of this instance. cloudAuth replaces it with a fresh
     * one, so cookies from a previous login are not sent afterwards.
     */
    private CookieManager cookieManager;

    /**
     * Static although it is set in the constructor, so all instances share the value written by
     * the most recently constructed client. Example: app name "Cam", version "1.4" and SDK 33 give
     * "Cam/1.4 Android/33".
     */
    private static String USER_AGENT;

    public final static int YOKIS_200 = 200;
    public final static int YOKIS_400 = 400;
    public final static int YOKIS_404 = 404;
    /**
     * Sentinel for local failures: an encoding error, an exception from post, a non-200 reply, or
     * a reply without a readable exit_code.
     */
    public final static int CONNECTION_ERROR = -255;



    /**
     * Builds the User-Agent from app name, version and SDK level, and starts with an empty cookie
     * store.
     */
    public WebCloudClient(MyApplication app)
    {
        myApp = app;
        String appVer = "0.00";
        // Falls back to "0.00" when the package lookup fails, so the User-Agent is always built.
        try {
            appVer = myApp.getPackageManager().getPackageInfo(myApp.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException nnfe) {}
        USER_AGENT = myApp.getString(R.string.app_name);
        USER_AGENT += "/" + appVer + " Android/" + Build.VERSION.SDK_INT;

        cookieManager = new CookieManager();
    }


    /**
     * Posts postString to urlString and returns the whole body on HTTP 200. It returns null for
     * any other status, or when reading the status throws. Exceptions while opening or writing the
     * connection propagate to the caller.
     */
    private String post(String postString, String urlString) throws IOException
    {
        HttpsURLConnection urlConnection;
        URL url = new URL(urlString);

        urlConnection = (HttpsURLConnection) url.openConnection();
        // The 5000 ms limit covers only establishing the connection.
        urlConnection.setConnectTimeout(5000);

        // Joins the stored cookies as "name=value; " and trims the final separator. Cookies a=1
        // and b=2 give "a=1; b=2; " and then "a=1; b=2". With no cookies the header is sent empty.
        List<HttpCookie> cookieList = cookieManager.getCookieStore().getCookies();
        String cookies = "";
        for (HttpCookie cookie : cookieList)
            cookies += cookie.getName() + "=" + cookie.getValue() +"; ";
        if (cookies.length()>2)
            cookies = cookies.substring(0,cookies.length()-2);

        urlConnection.setRequestProperty("Cookie", cookies);
        // Enabling output makes HttpURLConnection send the request as a POST.
        urlConnection.setDoOutput(true);
        urlConnection.setRequestProperty("User-Agent", USER_AGENT);
        urlConnection.setRequestProperty("Connection", "close");

        OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
        // The body is the already URL-encoded form string; getBytes uses the platform default
        // charset.
        out.write(postString.getBytes());
        out.flush();
        out.close();

        int HttpResult;
        try {
            // getResponseCode sends the request. An IOException here, such as a timeout or refused
            // connection, is logged and mapped to null instead of being thrown.
            HttpResult = urlConnection.getResponseCode();
        }
        catch (IOException e)
        {
            try
            {
                // Logs only the last path segment. For ".../api/login/", lastIndexOf("/",
                // length-2) skips the trailing slash and yields "/login/". With no slash,
                // substring(-1) throws and the generic message is logged instead.
                Log.w(TAG,"HTTP error for API " + urlString.substring(urlString.lastIndexOf("/",urlString.length()-2)));
            } catch (Exception e2) {
                Log.w(TAG,"HTTP error for unknown API");
            }
            return null;
        }

        if (HttpResult == HttpURLConnection.HTTP_OK)
        {
            String resultString = "";
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            byte[] buffer = new byte[8192];
            while (true)
            {
                // Reads in 8 KB chunks until end of stream, appending each chunk decoded with the
                // default charset.
                int readed = in.read(buffer);
                if (readed < 0) break;
                resultString += (new String(buffer,0,readed));
            }
            in.close();
            //Get cookie if present
            Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
            // Cookies are stored only from 200 replies. Each Set-Cookie header contributes just
            // the first cookie HttpCookie.parse returns. It is stored without a URI, and because
            // post sends the whole store, it goes to every endpoint.
            List<String> cookiesHeader = headerFields.get("Set-Cookie");
            if(cookiesHeader != null)
            {
                for (String cookie : cookiesHeader)
                    cookieManager.getCookieStore().add(null,HttpCookie.parse(cookie).get(0));
            }
            urlConnection.disconnect();
            return resultString;
        }
        else
        {
            try
            {
                Log.w(TAG,"HTTP "+HttpResult+" for API " + urlString.substring(urlString.lastIndexOf("/", urlString.length()-2)));
            } catch (Exception e) {
                Log.w(TAG,"HTTP "+HttpResult+" for unknown API");
            }

            return null;
        }
    }



    /**
     * Posts and reduces the reply to its integer "exit_code". An exception from post, a null body
     * (non-200), or a body without a numeric exit_code all give CONNECTION_ERROR. Callers
     * therefore cannot tell a transport failure from a malformed reply.
     */
    private int cloudPost(String postString, String urlString)
    {
        String result;
        try {
            result = post(postString, urlString);
        } catch (Exception e) {
            return CONNECTION_ERROR;
        }

        int exitCode;
        try {
            // A null result from post fails to parse here and is caught together with the JSON
            // errors.
            JSONObject json = new JSONObject(result);
            exitCode = json.getInt("exit_code");
        } catch (JSONException | NullPointerException e) {
            exitCode = CONNECTION_ERROR;
        }
        return exitCode;
    }




    /**
     * Returns true only when the pre-auth endpoint answers 200; the body is logged, not parsed. An
     * IOException thrown by post becomes ConnectionException, while a failure to read the status
     * makes post return null and this method return false.
     */
    public boolean cloudPreauth(String myUsername, String myPassword) throws ConnectionException
    {
        boolean success;
        String postString = "";
        try {
            postString += "httpd_username=" + URLEncoder.encode(myUsername, "UTF-8");
            postString += "&httpd_password=" + URLEncoder.encode(myPassword, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Reached only if the platform lacks UTF-8.
            return false;
        }

        try {
            String result = post(postString, myApp.getString(R.string.web_preauth_yokis));
            if (result!=null)
            {
                Log.w(TAG, "Preauth: " + result);
                success = true;
            }
            else
                success = false;
        } catch(IOException e) {
            e.printStackTrace();
            throw new ConnectionException();
        }
        return success;
    }





    /**
     * Authenticates by posting the credentials to the main web URL. Success means only an HTTP 200
     * reply; the body is ignored. Cookies set by the reply stay in the new store and go out with
     * every later request.
     */
    public boolean cloudAuth(String myUsername, String myPassword) throws ConnectionException
    {
        boolean success = false;

        // Every user has its own cookie database
        cookieManager = new CookieManager();

        // Get first yokis preauth cookie
        MyApplication.AppFlavour flavour = myApp.getFlavour();
        // Pre-auth runs only for the three NORBERO_CLOUD flavours. It runs after the store reset,
        // so its cookies are kept and sent with the auth post. Its boolean result is ignored, but
        // a ConnectionException from it aborts the login.
        if (flavour==MyApplication.AppFlavour.NORBERO_CLOUD_FULL ||
            flavour==MyApplication.AppFlavour.NORBERO_CLOUD_LITE ||
            flavour==MyApplication.AppFlavour.NORBERO_CLOUD_NET)
        {
            cloudPreauth(myUsername,myPassword);
        }

        String postString = "";
        try {
            postString += "httpd_username=" + URLEncoder.encode(myUsername, "UTF-8");
            postString += "&httpd_password=" + URLEncoder.encode(myPassword, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return false;
        }

        try {
            // post returns null on a non-200 reply, which leaves success false.
            String result = post(postString, myApp.getString(R.string.web_url));
            if (result!=null) success = true;
        } catch (IOException e) {
            e.printStackTrace();
            throw new ConnectionException();
        }

        return success;
    }



    /**
     * Asks the server about a device UID and returns its exit_code and device_type. A reply
     * without exit_code, or any failure, gives CONNECTION_ERROR with a null type. An exit_code
     * without device_type gives an empty type, so callers can tell "no type" from "no answer".
     */
    public CheckUidResult cloudCheckUid(String uid)
    {
        String postString = "";
        try {
            postString += "new_uid=" + URLEncoder.encode(uid, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new CheckUidResult(CONNECTION_ERROR, null);
        }

        String result;
        try {
            result = post(postString, myApp.getString(R.string.checkuid));
        } catch (Exception e) {
            return new CheckUidResult(CONNECTION_ERROR, null);
        }

        CheckUidResult res;
        try
        {
            JSONObject json = new JSONObject(result);

            if (!json.has("exit_code"))
            {
                res = new CheckUidResult(CONNECTION_ERROR, null);
            }
            else if (!json.has("device_type"))
            {
                res = new CheckUidResult(json.getInt("exit_code"), "");
            }
            else
            {
                String type = json.getString("device_type");
                res = new CheckUidResult(json.getInt("exit_code"), type);
            }
        }
        catch (JSONException | NullPointerException jsone)
        {
            res = new CheckUidResult(CONNECTION_ERROR, null);
        }
        return res;
    }

    /**
     * Registers a camera with its password, NVR port and descriptive fields, sending the port as
     * the text given. The result is the server exit_code or CONNECTION_ERROR.
     */
    public int cloudNewCam(String uid, String password, String port, String name, String description, String position)
    {
        String postString = "";
        try {
            postString += "new_uid=" + URLEncoder.encode(uid, "UTF-8");
            postString += "&cam_psw=" + URLEncoder.encode(password, "UTF-8");
            postString += "&nvr_port=" + URLEncoder.encode(port, "UTF-8");
            postString += "&cam_name=" + URLEncoder.encode(name, "UTF-8");
            postString += "&cam_desc=" + URLEncoder.encode(description, "UTF-8");
            postString += "&cam_position=" + URLEncoder.encode(position, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return CONNECTION_ERROR;
        }

        return cloudPost(postString, myApp.getString(R.string.newcam));
    }

    /**
     * Returns one Guest per entry of the reply's "guests" array, in server order, and an empty
     * array when that array is empty. It returns null on any failure, including a single entry
     * missing one of its five fields.
     */
    public Guest[] cloudGetCamGuests(String uid)
    {
        Guest[] guestsList = null;

        String postString = "";
        try {
            postString += "cam_uid=" + URLEncoder.encode(uid, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return guestsList;
        }

        String result;
        try {
            result = post(postString, myApp.getString(R.string.getcamguests));
        } catch (Exception e) {
            return guestsList;
        }

        try
        {
            JSONObject json = new JSONObject(result);
            // getJSONArray throws when "guests" is missing, which ends in the null result.
            JSONArray jsonGuests = json.getJSONArray("guests");
            guestsList = new Guest[jsonGuests.length()];
            for (int i=0; i<jsonGuests.length(); i++)
            {
                JSONObject g = jsonGuests.getJSONObject(i);
                Guest guest = new Guest(g.getInt("guest_id"), g.getString("guest"), g.getString("guest_name"), g.getString("guest_surname"), g.getInt("guest_permission"));
                guestsList[i] = guest;
            }
        }
        catch (JSONException | NullPointerException je)
        {
            guestsList = null;
        }
        return guestsList;
    }

    /**
     * Returns the "acl" string for one guest on one device. It is null when the reply lacks "acl"
     * or the call fails.
     */
    public String cloudGetGuestAcl(String uid,  String guest)
    {
        String acl = null;
        String postString = "";

        try
        {
            postString += "uid=" + URLEncoder.encode(uid, "UTF-8");
            postString += "&user=" + URLEncoder.encode(guest, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return acl;
        }

        String result;
        try
        {
            result = post(postString, myApp.getString(R.string.get_dev_acl));
        } catch (Exception e)
        {
            return acl;
        }
        try
        {
            JSONObject json = new JSONObject(result);
            if (json.has("acl"))
            {
                acl=json.getString("acl");
            }
        }
        catch (final JSONException | NullPointerException e)
        {
            acl = null;
        }
        return acl;
    }

    /**
     * Returns the pair {push_status, mail_status}.
     */
    public int[] cloudGetNotificationStatus(String uid)
    {
        int[] notification_status = null;

        String postString = "";
        try
        {
            postString += "uid=" + URLEncoder.encode(uid, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return notification_status;
        }

        String result;
        try
        {
            result = post(postString, myApp.getString(R.string.checknotificationstatus));
        } catch (Exception e)
        {
            return notification_status;
        }
        try
        {
            JSONObject json = new JSONObject(result);
            // The pair is built when at least one key is present, and then both are read. A reply
            // holding only one of them throws and yields null, as does any failure.
            if (json.has("push_status") || json.has("mail_status"))
            {
                notification_status = new int[]{json.getInt("push_status"), json.getInt("mail_status")};
            }
        }
        catch (JSONException | NullPointerException je)
        {
            notification_status = null;
        }
        return notification_status;
    }

    /**
     * Posts an empty body and returns the "email" value.
     */
    public String cloudGetUserInfo()
    {
        String userInfo = null;

        String result;
        try
        {
            result = post("", myApp.getString(R.string.getuserinfo));
        } catch (Exception e)
        {
            return userInfo;
        }
        try
        {
            JSONObject json = new JSONObject(result);
            // A reply with exit_code but no email reaches getString("email"), which throws and
            // yields null.
            if (json.has("email") || json.has("exit_code"))
            {
                userInfo = json.getString("email");
            }
        }
        catch (JSONException | NullPointerException je)
        {
            userInfo = null;
        }
        return userInfo;
    }

    /**
     * Unlike the other calls, this one throws instead of returning a failure value. It throws
     * IOException when post fails or returns null. It throws JSONException when the reply is not a
     * JSON array, or when an entry lacks a field read for its device type.
     */
    public CloudDevice[] cloudMyDevList() throws IOException, JSONException {
        CloudDevice[] devicesOnCloud;
        String result = post("",myApp.getString(R.string.mycamlist));
        if (result == null)
            throw new IOException("No device list from the cloud");

        JSONArray jsonDevices = new JSONArray(result);
        devicesOnCloud = new CloudDevice[jsonDevices.length()];
        for (int i=0; i<jsonDevices.length(); i++) {
            JSONObject d = jsonDevices.getJSONObject(i);
            String camPsw = "";
            int camStatus = 0;
            boolean isAuthorized = false, isOwner = false, isInvited = false;
            // Permission codes as handled here: 1 sets the password, authorized and owner; 3 sets
            // the password and authorized; 0 sets owner only; 4 sets invited only. Any other value
            // leaves all three false with an empty password.
            int aclParam = d.getInt("cam_permission");
            if (aclParam==1 || aclParam==3) {
                camPsw = d.getString("cam_psw");
                isAuthorized = true;
            }
            if (aclParam==0||aclParam==1)
                isOwner = true;
            if (aclParam==4)
                isInvited = true;
            // A dev_type starting with "nvr" in any case, for example "NVR16", makes an Nvr, which
            // also needs nvr_port, device_acl and iotc_type, and passes a fixed 2 in the slot
            // where Camera gets camStatus 0. The flavour expression reads as (not LITE and not
            // BITRONVIDEO) or app_lite==1. It is true for other flavours without reading app_lite,
            // and for those two flavours only when app_lite is 1.
            if (d.getString("dev_type") != null && d.getString("dev_type").regionMatches(true, 0, "nvr", 0, 3))
                devicesOnCloud[i] = new Nvr(d.getString("cam_uid"), camPsw, d.getInt("nvr_port"), d.getString("cam_name"), d.getString("cam_desc"), d.getString("cam_position"), 2, isAuthorized, isOwner, isInvited, d.getString("device_acl"), false, false,CloudDevice.NotificationMode.OFF, (myApp.getFlavour() != MyApplication.AppFlavour.NORBERO_CLOUD_LITE && myApp.getFlavour() != MyApplication.AppFlavour.BITRONVIDEO_CLOUD || d.getInt("app_lite")==1), null, d.getInt("iotc_type")==1);
            else
                devicesOnCloud[i] = new Camera(d.getString("cam_uid"), camPsw, d.getString("cam_name"), d.getString("cam_desc"), d.getString("cam_position"), camStatus, isAuthorized, isOwner, isInvited, (myApp.getFlavour() != MyApplication.AppFlavour.NORBERO_CLOUD_LITE && myApp.getFlavour() != MyApplication.AppFlavour.BITRONVIDEO_CLOUD || d.getInt("app_lite")==1), null);
        }

        return devicesOnCloud;
    }

    /**
     * Requests a password reset for the given mail address and returns exit_code or
     * CONNECTION_ERROR.
     */
    public int cloudPswReset(String mail)
    {
        String postString = "";
        try {
            postString += "mail=" + URLEncoder.encode(mail, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return CONNECTION_ERROR;
        }

        return cloudPost(postString, myApp.getString(R.string.psw_reset));
    }

    /**
     * Sends all seven fields, with the language under my_lang and the country code under country.
     */
    public int cloudRegister(String name, String surname, String mail, String username, String password, String myLanguage, String myCountryCode)
    {

        String postString = "";
        try {
            postString += "name=" + URLEncoder.encode(name, "UTF-8");
            postString += "&surname=" + URLEncoder.encode(surname, "UTF-8");
            postString += "&mail=" + URLEncoder.encode(mail, "UTF-8");
            postString += "&username=" + URLEncoder.encode(username, "UTF-8");
            postString += "&password=" + URLEncoder.encode(password, "UTF-8");
            postString += "&my_lang=" + URLEncoder.encode(myLanguage, "UTF-8");
            postString += "&country=" + URLEncoder.encode(myCountryCode, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return CONNECTION_ERROR;
        }

        return cloudPost(postString, myApp.getString(R.string.register));
    }

    public int cloudRemoveCamera(String uid)
    {
        String postString = "";
        try {
            postString += "cam_uid=" + URLEncoder.encode(uid, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return CONNECTION_ERROR;
        }

        return cloudPost(postString, myApp.getString(R.string.removecam));
    }

    public int cloudRemoveGuest(String uid, int guest_id)
    {
        String postString = "";
        try {
            postString += "cam_uid=" + URLEncoder.encode(uid, "UTF-8");
            // guest_id is sent as its decimal text.
            postString += "&guest_id=" + URLEncoder.encode(""+guest_id, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return CONNECTION_ERROR;
        }

        return cloudPost(postString, myApp.getString(R.string.removeguest));
    }

    public int cloudSetCamPermission(String uid, int guest_id, Boolean action)
    {
        String postString = "";
        try {
            postString += "cam_uid=" + URLEncoder.encode(uid, "UTF-8");
            postString += "&guest_id=" + URLEncoder.encode(""+guest_id, "UTF-8");
            // The Boolean is sent as the text "true" or "false".
            postString += "&action=" + URLEncoder.encode(action.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return CONNECTION_ERROR;
        }

        return cloudPost(postString, myApp.getString(R.string.setcampermission));
    }

    public int cloudSetGuestAcl(String uid, String guest, String acl)
    {
        String postString = "";
        try {
            postString += "uid=" + URLEncoder.encode(uid, "UTF-8");
            postString += "&user=" + URLEncoder.encode(guest, "UTF-8");
            postString += "&new_acl=" + URLEncoder.encode(acl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return CONNECTION_ERROR;
        }

        return cloudPost(postString, myApp.getString(R.string.update_dev_acl));
    }

    /**
     * param_id selects which camera value the server changes to value.
     */
    public int cloudUpdateCam(String uid, String param_id, String value)
    {
        String postString = "";
        try {
            postString += "param_id=" + URLEncoder.encode(param_id, "UTF-8");
            postString += "&value=" + URLEncoder.encode(value, "UTF-8");
            postString += "&cam_uid=" + URLEncoder.encode(uid, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return CONNECTION_ERROR;
        }

        return cloudPost(postString, myApp.getString(R.string.updatecam));
    }

    /**
     * Maps cloudUpdateCam codes as follows: CONNECTION_ERROR and -2 throw a bare Exception, -1
     * returns false, and every other code, including other negative ones, returns true.
     */
    public boolean cloudUpdateCamOrThrow(String UID, String code, String value) throws Exception
    {
        int result = cloudUpdateCam(UID, code, value);
        boolean res;
        switch (result) {
            case CONNECTION_ERROR:
            case -2:
                throw new Exception();
            case -1:
                res = false;
                break;
            default:
                res = true;
        }
        return res;
    }

    public int cloudUpdateNotificationStatus(String uid, String type, int value)
    {
        String postString = "";
        try {
            postString += "uid=" + URLEncoder.encode(uid, "UTF-8");
            postString += "&type=" + URLEncoder.encode(type, "UTF-8");
            // The int status is sent as its decimal text under new_status.
            postString += "&new_status=" + URLEncoder.encode("" + value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return CONNECTION_ERROR;
        }

        return cloudPost(postString, myApp.getString(R.string.setnotificationstatus));
    }

    public int cloudUpdateUser(String param_id, String value)
    {
        String postString = "";
        try {
            postString += "param_id=" + URLEncoder.encode(param_id, "UTF-8");
            postString += "&value=" + URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return CONNECTION_ERROR;
        }

        return cloudPost(postString, myApp.getString(R.string.updateuser));
    }

    public int cloudUpdateUserLang(String locale)
    {
        String postString = "";
        try {
            // Lowercases the encoded text, so "it_IT" is sent as "it_it"; percent escapes are
            // lowercased too.
            postString += "new_lang=" + URLEncoder.encode(locale, "UTF-8").toLowerCase();
        } catch (UnsupportedEncodingException e) {
            return CONNECTION_ERROR;
        }
        return cloudPost(postString, myApp.getString(R.string.updateuserlang));
    }

    /**
     * Invites another user to a device by username and returns exit_code or CONNECTION_ERROR.
     */
    public int cloudInviteFriend(String friendUsername, String uid)
    {
        String postString = "";
        try
        {
            postString += "guest_user=" + URLEncoder.encode(friendUsername, "UTF-8");
            postString += "&uid=" + URLEncoder.encode(uid, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return CONNECTION_ERROR;
        }
        return cloudPost(postString, myApp.getString(R.string.invite_guest_api));
    }

    /**
     * Accepts a pending invite for the device UID and returns exit_code or CONNECTION_ERROR.
     */
    public int cloudAcceptInvite(String uid)
    {
        String postString = "";
        try
        {
            postString += "uid=" + URLEncoder.encode(uid, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return CONNECTION_ERROR;
        }
        return cloudPost(postString, myApp.getString(R.string.accept_invite_api));
    }

    /**
     * Returns the decoded firmware URL only when "upgrade_available" is 1. Returns null when no
     * upgrade is available, and throws on any failure.
     */
    public String cloudCheckFw(String uid, int fwVer, String devModel) throws Exception
    {
        String postString;
        String resultString = null;
        try
        {
            postString = "uid=" + URLEncoder.encode(uid, "UTF-8");
            // fw_ver is appended raw, since an int needs no encoding.
            postString += "&fw_ver=" + fwVer;

            // Models containing "1093/184M18" use a separate firmware endpoint; a null model uses
            // the default one.
            if (devModel!=null && devModel.contains("1093/184M18"))
                resultString = post(postString, myApp.getString(R.string.check_fw_api_m18));
            else
                resultString = post(postString, myApp.getString(R.string.check_fw_api));
        }
        catch (Exception e)
        {
            // Post failures are logged and rethrown unchanged, so the caller sees the original
            // exception.
            Log.e(TAG, "cloudCheckFw post error");
            throw e;
        }

        try
        {
            // A null body from a non-200 reply fails to parse here and is rethrown like malformed
            // JSON.
            JSONObject json = new JSONObject(resultString);
            int upgradeAvailable = json.getInt("upgrade_available");
            Log.w(TAG, "cloudCheckFw OK");
            if (upgradeAvailable==1)
            {
                String fwUrl = json.getString("last_fw_url");
                // The URL arrives percent-encoded and is decoded before it is returned.
                resultString = URLDecoder.decode(fwUrl, "UTF-8");
            }
            else
                resultString = null;
        }
        catch (JSONException | NullPointerException | UnsupportedEncodingException jsone)
        {
            Log.e(TAG, "cloudCheckFw decode error");
            throw jsone;
        }
        return resultString;
    }

    /**
     * Registers a push registration ID for the user, tagged with the app name from resources as
     * appid. Returns exit_code or CONNECTION_ERROR.
     */
    public int gcmRegister(String userName, String regId)
    {
        String postString = "";
        try {
            postString += "my_username=" + URLEncoder.encode(userName, "UTF-8");
            postString += "&reg_id=" + URLEncoder.encode(regId, "UTF-8");
            postString += "&appid=" + URLEncoder.encode(myApp.getString(R.string.app_name), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return CONNECTION_ERROR;
        }
        return cloudPost(postString, myApp.getString(R.string.gcm_register));
    }

    /**
     * Removes a push registration ID for this app name and returns exit_code or CONNECTION_ERROR.
     */
    public int gcmUnregister(String regId)
    {
        String postString = "";
        try {
            postString += "reg_id=" + URLEncoder.encode(regId, "UTF-8");
            postString += "&appid=" + URLEncoder.encode(myApp.getString(R.string.app_name), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return CONNECTION_ERROR;
        }

        return cloudPost(postString, myApp.getString(R.string.gcm_unregister));
    }

    /**
     * Posts an empty body to a fixed endpoint and returns the raw reply unparsed. The result is
     * null on an exception or a non-200 reply.
     */
    public String cloudIotcGetServers(){
        String postString = "";
        String res;
        try
        {
            res = post(postString, "https://www.cloudvendor.example/tool/webapi/private/index.php/client_getIoTc_servers/");
        }
        catch (Exception e)
        {
            Log.e("HTTP", "Post exception");
            return null;
        }

        Log.d("HTTP","Servers: "+res);

        return res;
    }

    /**
     * Sends the device UID and the client's SDP, and returns "ice_sdp_dev" from the reply. The
     * result is null on an encoding or transport failure, a non-200 reply, or when that key is
     * missing.
     */
    public String cloudIotcConnect(String uid, String sdp) {
        String postString = "";
        String res;
        String answerSdp = null;
        try {
            postString += "uid=" + URLEncoder.encode(uid, "UTF-8");
            postString += "&ice_sdp_cli=" + URLEncoder.encode(sdp, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("HTTP", "Cannot encode!");
            return null;
        }

        Log.d("HTTP","post data: "+postString);

        try
        {
            res = post(postString, "https://www.cloudvendor.example/tool/webapi/private/index.php/iotc_connect/");
        }
        catch (Exception e)
        {
            Log.e("HTTP", "Post exception");
            return null;
        }

        Log.d("HTTP","Connect: "+res);
        try
        {
            JSONObject json = new JSONObject(res);
            answerSdp = json.getString("ice_sdp_dev");
        }
        catch (JSONException | NullPointerException je) {}

        return answerSdp;
    }

}
