/*
 * Stand-in: the vendor's web cloud, the HTTPS API that WebCloudClient posts to
 * (https://www.cloudvendor.example/tool/webapi/private/index.php/<name>/).
 * It keeps real state: accounts, cookie sessions, devices and their owners, guests with their
 * permission codes and channel ACLs, notification flags, GCM registrations, firmware per model
 * (served as downloadable images), the IoTC server list and the device SDP answers. Tests start
 * it, seed it and read it through the static members below.
 */
package standin.cloud;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.lan.Lan;

public final class Cloud {

    public static final String HOST = "www.cloudvendor.example";
    public static final String API = "/tool/webapi/private/index.php/";
    private static final String FW = "/fw/";

    public static final class Account {
        public String username, password, name = "", surname = "", mail, language = "", country = "";
        /** GCM registration id to app id. */
        public final Map<String, String> gcm = new HashMap<>();
    }

    public static final class Guest {
        public final int id;
        public final Account account;
        /** 2 = off (access requested or switched off), 3 = on, 4 = invitation pending. */
        public int permission;
        /** One '0'/'1' per NVR channel. */
        public String acl = "11111111111111111111111111111111";

        Guest(int id, Account account, int permission) {
            this.id = id;
            this.account = account;
            this.permission = permission;
        }
    }

    public static final class Device {
        public final String uid;
        /** "tlc" for a camera, "nvr", or "nvr-iotc" for an NVR reached through IotcWrap. */
        public String type;
        /** Matched against the firmware table by check_fw_api(_m18). */
        public String model = "";
        public Account owner;
        public String password = "", name = "", description = "", position = "";
        public int nvrPort = 9000;
        public final List<Guest> guests = new ArrayList<>();
        /** Per account: {push, mail}, 1 = on. */
        public final Map<Account, int[]> notify = new HashMap<>();

        Device(String uid, String type) {
            this.uid = uid;
            this.type = type;
        }

        public Guest guest(Account a) {
            for (Guest g : guests)
                if (g.account == a)
                    return g;
            return null;
        }

        /** Owner, or guest switched on. */
        boolean usable(Account a) {
            Guest g = guest(a);
            return a != null && (owner == a || g != null && g.permission == 3);
        }
    }

    private static final class Firmware {
        final int version;
        final String file;
        final byte[] image;

        Firmware(int version, String file, byte[] image) {
            this.version = version;
            this.file = file;
            this.image = image;
        }
    }

    private static final Map<String, Account> accounts = new HashMap<>();
    private static final Map<String, Account> sessions = new HashMap<>();
    private static final Map<String, Device> devices = new LinkedHashMap<>();
    private static final Map<String, Firmware> firmware = new HashMap<>();
    /** The IoTC servers client_getIoTc_servers lists: {ip, username, password}. */
    private static final List<String[]> iotcServers = new ArrayList<>();
    private static final SecureRandom random = new SecureRandom();
    private static int nextGuestId = 1;
    private static Https server;

    static {
        clear();
    }

    private Cloud() {
    }

    /**
     * Listens on port 443 of the address named by the system property cloud.address (127.0.0.1 by
     * default), with the key store named by the system property cloud.keystore.
     */
    public static synchronized void start() throws IOException {
        if (server == null)
            server = new Https(System.getProperty("cloud.keystore"), System.getProperty("cloud.address", "127.0.0.1"), 443, Cloud::handle);
    }

    public static synchronized void stop() throws IOException {
        if (server != null)
            server.close();
        server = null;
    }

    /** Forgets all state; the IoTC server list is the cloud's own address again. */
    public static synchronized void clear() {
        accounts.clear();
        sessions.clear();
        devices.clear();
        firmware.clear();
        iotcServers.clear();
        iotcServers.add(new String[]{System.getProperty("cloud.address", "127.0.0.1"), "iotc", "iotc"});
    }

    public static synchronized Account addAccount(String username, String password, String mail) {
        Account a = new Account();
        a.username = username;
        a.password = password;
        a.mail = mail;
        accounts.put(username, a);
        return a;
    }

    public static synchronized Account account(String username) {
        return accounts.get(username);
    }

    /** A device the cloud knows; owner may be null (not yet added by anyone). */
    public static synchronized Device addDevice(String uid, String type, Account owner, String password) {
        Device d = new Device(uid, type);
        d.owner = owner;
        d.password = password;
        devices.put(uid, d);
        return d;
    }

    public static synchronized Device device(String uid) {
        return devices.get(uid);
    }

    public static synchronized Guest addGuest(Device d, Account a, int permission) {
        Guest g = new Guest(nextGuestId++, a, permission);
        d.guests.add(g);
        return g;
    }

    /** The latest firmware of a model; check_fw_api offers it to older versions. */
    public static synchronized void addFirmware(String model, int version, byte[] image) {
        String file = model.replaceAll("[^A-Za-z0-9]", "_") + "_" + version + ".img";
        firmware.put(model, new Firmware(version, file, image));
    }

    private static synchronized Https.Reply handle(String method, String path, Map<String, String> headers, byte[] body) {
        try {
            if (method.equals("GET") && path.startsWith(FW)) {
                for (Firmware f : firmware.values())
                    if (path.equals(FW + f.file))
                        return new Https.Reply(200, "application/octet-stream", f.image, null);
            } else if (method.equals("POST") && path.startsWith(API)) {
                String name = path.substring(API.length()).split("[/?]")[0];
                Object reply = answer(name, form(new String(body, StandardCharsets.US_ASCII)),
                        sessions.get(cookie(headers.get("Cookie"), "sid")));
                if (reply instanceof Https.Reply)
                    return (Https.Reply) reply;
                if (reply != null)
                    return json(reply, null);
            }
        } catch (JSONException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return new Https.Reply(404, "text/plain", new byte[0], null);
    }

    /** The reply to an API call: a JSON value, an HTTP reply, or null for an unknown name. */
    private static Object answer(String name, Map<String, String> f, Account me) throws JSONException {
        switch (name) {
            case "web_preauth_yokis":
            case "web_url":
                return login(f.get("httpd_username"), f.get("httpd_password"));
            case "register":
                return exit(register(f));
            case "psw_reset":
                return exit(byMail(f.get("mail")) == null ? 1 : 0);
            case "gcm_unregister":
                for (Account a : accounts.values())
                    if (f.get("appid").equals(a.gcm.get(f.get("reg_id")))) {
                        a.gcm.remove(f.get("reg_id"));
                        return exit(0);
                    }
                return exit(-1);
            default:
        }
        // A request without a live session is refused as a wrong login is.
        if (me == null)
            return new Https.Reply(403, "text/plain", new byte[0], null);
        Device d = devices.get(first(f, "uid", "cam_uid", "new_uid"));
        switch (name) {
            case "getuserinfo":
                return exit(0).put("email", me.mail);
            case "updateuser":
                return exit(updateUser(me, f.get("param_id"), f.get("value")));
            case "updateuserlang":
                me.language = f.get("new_lang");
                return exit(0);
            case "mycamlist":
                return myDevices(me);
            case "checkuid":
                return d == null ? exit(-1)
                        : exit(d.owner == null ? 0 : d.owner == me ? 1 : 2).put("device_type", d.type);
            case "newcam":
                return exit(d == null ? -1 : newDevice(d, me, f));
            case "removecam":
                return exit(d == null ? -1 : removeDevice(d, me));
            case "updatecam":
                return exit(d == null || d.owner != me ? -1 : updateDevice(d, f.get("param_id"), f.get("value")));
            case "getcamguests":
                return d == null || d.owner != me ? exit(-1) : guests(d);
            case "removeguest":
            case "setcampermission": {
                Guest g = d == null || d.owner != me ? null : guestById(d, f.get("guest_id"));
                if (g == null || name.equals("setcampermission") && g.permission == 4)
                    return exit(-1);
                if (name.equals("removeguest"))
                    d.guests.remove(g);
                else
                    g.permission = "true".equals(f.get("action")) ? 3 : 2;
                return exit(0);
            }
            case "get_dev_acl":
            case "update_dev_acl": {
                Account a = accounts.get(f.get("user"));
                Guest g = d == null || d.owner != me ? null : d.guest(a);
                if (g == null)
                    return exit(-1);
                if (name.equals("get_dev_acl"))
                    return exit(0).put("acl", g.acl);
                if (!f.get("new_acl").matches("[01]*"))
                    return exit(-1);
                g.acl = f.get("new_acl");
                return exit(0);
            }
            case "invite_guest_api": {
                Account a = accounts.get(f.get("guest_user"));
                if (d == null || d.owner != me)
                    return exit(-1);
                if (a == null)
                    return exit(1);
                if (a == me || d.guest(a) != null)
                    return exit(2);
                addGuest(d, a, 4);
                return exit(0);
            }
            case "accept_invite_api": {
                Guest g = d == null ? null : d.guest(me);
                if (g == null || g.permission != 4)
                    return exit(-1);
                g.permission = 3;
                return exit(0);
            }
            case "checknotificationstatus": {
                if (d == null || !d.usable(me))
                    return exit(-1);
                int[] n = notify(d, me);
                return exit(0).put("push_status", n[0]).put("mail_status", n[1]);
            }
            case "setnotificationstatus": {
                int i = "0x01".equalsIgnoreCase(f.get("type")) ? 0 : "0x02".equalsIgnoreCase(f.get("type")) ? 1 : -1;
                if (d == null || !d.usable(me) || i < 0 || !f.get("new_status").matches("[01]"))
                    return exit(-1);
                notify(d, me)[i] = Integer.parseInt(f.get("new_status"));
                return exit(0);
            }
            case "check_fw_api":
            case "check_fw_api_m18": {
                if (d == null || !d.usable(me) || !f.get("fw_ver").matches("-?[0-9]{1,9}"))
                    return exit(-1);
                Firmware fw = firmware.get(d.model);
                boolean newer = fw != null && fw.version > Integer.parseInt(f.get("fw_ver"));
                JSONObject r = exit(0).put("upgrade_available", newer ? 1 : 0);
                return newer ? r.put("last_fw_url", "https://" + HOST + FW + fw.file) : r;
            }
            case "gcm_register":
                if (!me.username.equals(f.get("my_username")) || f.get("reg_id").isEmpty())
                    return exit(-1);
                for (Account a : accounts.values())
                    a.gcm.remove(f.get("reg_id"));
                me.gcm.put(f.get("reg_id"), f.get("appid"));
                return exit(0);
            case "client_getIoTc_servers": {
                JSONArray list = new JSONArray();
                for (String[] s : iotcServers)
                    list.put(new JSONObject().put("srv_ip", s[0]).put("srv_username", s[1]).put("srv_psw", s[2]));
                return list;
            }
            case "iotc_connect": {
                Lan.Device at = Lan.find(f.get("uid"));
                if (d == null || !d.usable(me) || at == null)
                    return exit(-1);
                return exit(0).put("ice_sdp_dev", "v=0\r\no=- " + random.nextInt(Integer.MAX_VALUE) + " 1 IN IP4 "
                        + at.address + "\r\ns=-\r\nc=IN IP4 " + at.address + "\r\nt=0 0\r\n");
            }
            default:
                return null;
        }
    }

    private static Https.Reply login(String username, String password) throws JSONException {
        Account a = accounts.get(username);
        if (a == null || !a.password.equals(password))
            return new Https.Reply(403, "text/plain", new byte[0], null);
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sid = new StringBuilder();
        for (byte x : b)
            sid.append(String.format("%02x", x));
        sessions.put(sid.toString(), a);
        return json(exit(0), "sid=" + sid + "; Path=/");
    }

    private static int register(Map<String, String> f) {
        for (String k : new String[]{"name", "surname", "mail", "username", "password"})
            if (f.get(k).isEmpty())
                return -1;
        if (byMail(f.get("mail")) != null)
            return 1;
        if (accounts.containsKey(f.get("username")))
            return 2;
        Account a = addAccount(f.get("username"), f.get("password"), f.get("mail"));
        a.name = f.get("name");
        a.surname = f.get("surname");
        a.language = f.get("my_lang");
        a.country = f.get("country");
        return 0;
    }

    private static int updateUser(Account me, String param, String value) {
        if ("0x01".equalsIgnoreCase(param) && !value.isEmpty())
            me.password = value;
        else if ("0x02".equalsIgnoreCase(param) && !value.isEmpty() && (byMail(value) == null || byMail(value) == me))
            me.mail = value;
        else
            return -1;
        return 0;
    }

    private static JSONArray myDevices(Account me) throws JSONException {
        JSONArray list = new JSONArray();
        for (Device d : devices.values()) {
            Guest g = d.guest(me);
            int permission = d.owner == me ? 1 : g != null ? g.permission : -1;
            if (permission < 0)
                continue;
            JSONObject o = new JSONObject().put("cam_uid", d.uid).put("cam_permission", permission)
                    .put("dev_type", d.type).put("cam_name", d.name).put("cam_desc", d.description)
                    .put("cam_position", d.position).put("nvr_port", d.nvrPort)
                    .put("device_acl", g != null ? g.acl : "11111111111111111111111111111111")
                    .put("iotc_type", "nvr-iotc".equalsIgnoreCase(d.type) ? 1 : 0).put("app_lite", 1);
            if (permission == 1 || permission == 3)
                o.put("cam_psw", d.password);
            list.put(o);
        }
        return list;
    }

    /** The owner (re)adds the device with its PIN; anyone else asks the owner for access. */
    private static int newDevice(Device d, Account me, Map<String, String> f) {
        if (d.owner != null && d.owner != me) {
            if (d.guest(me) == null)
                addGuest(d, me, 2);
            return 1;
        }
        d.owner = me;
        d.password = f.get("cam_psw");
        if (f.get("nvr_port").matches("[0-9]{1,5}"))
            d.nvrPort = Integer.parseInt(f.get("nvr_port"));
        d.name = f.get("cam_name");
        d.description = f.get("cam_desc");
        d.position = f.get("cam_position");
        return 0;
    }

    /** The owner releases the device (guests and flags go with it); a guest leaves it. */
    private static int removeDevice(Device d, Account me) {
        if (d.owner == me) {
            d.owner = null;
            d.password = "";
            d.guests.clear();
            d.notify.clear();
        } else if (d.guest(me) != null) {
            d.guests.remove(d.guest(me));
            d.notify.remove(me);
        } else
            return -1;
        return 0;
    }

    private static int updateDevice(Device d, String param, String value) {
        switch (param.toLowerCase()) {
            case "0x11":
                d.password = value;
                break;
            case "0x12":
                d.name = value;
                break;
            case "0x13":
                d.position = value;
                break;
            case "0x14":
                d.description = value;
                break;
            case "0x15":
                if (!value.matches("[0-9]{1,5}"))
                    return -1;
                d.nvrPort = Integer.parseInt(value);
                break;
            default:
                return -1;
        }
        return 0;
    }

    private static JSONObject guests(Device d) throws JSONException {
        JSONArray list = new JSONArray();
        for (Guest g : d.guests)
            list.put(new JSONObject().put("guest_id", g.id).put("guest", g.account.username)
                    .put("guest_name", g.account.name).put("guest_surname", g.account.surname)
                    .put("guest_permission", g.permission));
        return exit(0).put("guests", list);
    }

    private static Guest guestById(Device d, String id) {
        for (Guest g : d.guests)
            if (String.valueOf(g.id).equals(id))
                return g;
        return null;
    }

    private static int[] notify(Device d, Account a) {
        int[] n = d.notify.get(a);
        if (n == null)
            d.notify.put(a, n = new int[]{1, 0});
        return n;
    }

    private static Account byMail(String mail) {
        for (Account a : accounts.values())
            if (a.mail.equalsIgnoreCase(mail))
                return a;
        return null;
    }

    private static JSONObject exit(int code) throws JSONException {
        return new JSONObject().put("exit_code", code);
    }

    /** JSON reply, kept ASCII: the app decodes each 8 KB chunk on its own. */
    private static Https.Reply json(Object value, String cookie) {
        StringBuilder b = new StringBuilder();
        for (char c : value.toString().toCharArray())
            b.append(c < 0x7f ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        return new Https.Reply(200, "application/json", b.toString().getBytes(StandardCharsets.US_ASCII), cookie);
    }

    /** Form fields; a field not sent reads as "". */
    private static Map<String, String> form(String body) throws UnsupportedEncodingException {
        // Unlike a plain HashMap, get on this map gives "" rather than null for a key that was
        // never put. Callers can therefore call equals, isEmpty or matches on any field without a
        // null check, while containsKey and iteration still see only the fields the body carried.
        Map<String, String> f = new HashMap<String, String>() {
            @Override
            public String get(Object key) {
                String v = super.get(key);
                return v == null ? "" : v;
            }
        };
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                f.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return f;
    }

    private static String first(Map<String, String> f, String... keys) {
        for (String k : keys)
            if (!f.get(k).isEmpty())
                return f.get(k);
        return "";
    }

    private static String cookie(String header, String name) {
        if (header != null)
            for (String c : header.split(";")) {
                String[] nv = c.trim().split("=", 2);
                if (nv.length == 2 && nv[0].equals(name))
                    return nv[1];
            }
        return null;
    }
}
