/*
 * Holds a camera found during a search, combining its UID and LAN flag with values read from a
 * database cursor. The constructor reads the password, web flag, name and device type from the
 * cursor's current row. Any value whose read throws falls back to an empty string or false, and
 * all of them fall back to those defaults when no cursor is given.
 */
package com.norbero.cloud;

import android.database.Cursor;

import com.norbero.utils.DB;

public class FoundCamera {
    private String UID;
    private boolean onLan;
    private String password;
    private boolean onWebDb;
    private String name;
    private String deviceType;

    public FoundCamera(String UID, boolean onLan, Cursor c) {
        this.UID = UID;
        this.onLan = onLan;
        if(c != null) {
            // A fresh cursor sits before its first row, so it is moved once to make a row
            // readable; a cursor that is already positioned is read where it is.
            if(c.isBeforeFirst())
                c.moveToNext();
            try {
                password = DB.getPasswordLan(c);
            } catch (Exception e) {
                password = "";
            }

            try {
                onWebDb = DB.getOnWeb(c);
            } catch (Exception e) {
                onWebDb = false;
            }

            try {
                name = DB.getName(c);
            } catch (Exception e) {
                name = "";
            }

            try {
                deviceType = DB.getDeviceType(c);
            } catch (Exception ignored) {
                deviceType = "";
            }

        } else {
            password = "";
            onWebDb = false;
            name = "";
            deviceType = "";
        }
    }

    public String getUID() {
        // These getters turn null into an empty string, so callers get a non-null value.
        return (UID != null) ? UID:"";
    }

    public String getPassword() {
        return (password != null) ? password:"";
    }

    public String getName() {
        return (name != null) ? name:"";
    }

    public boolean isOnLan() {
        return onLan;
    }

    public boolean isOnWebDb() {
        return onWebDb;
    }

    public boolean isNvr(){
        // Case-insensitive check of the first three characters, so "NVR-8" or "nvr" match, while a
        // shorter or empty type does not.
        return deviceType.regionMatches(true, 0, "nvr", 0, 3);
    }
}
