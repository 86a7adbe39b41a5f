package com.norbero.cloudsdk;

/**
 * Class containing raw camera settings.
 */
public class Settings {
    /**
     * Every int setting starts at -1, outside each documented range, so an unset field can be told
     * apart from a real value.
     */
    public boolean ready = false;                                              //!< device answered at least once to the retrieve settings
    public boolean error = false;                                              //!< device was not able to retrieve requested settings
    public int quality = -1;                                                   //!< vto quality (1 very good, 2 good (def), 3 average)
    public int orientation = -1;                                               //!< vto orientation (0 normal, 1 flip, 2 mirror, 3 mirror+flip (def))
    public int  recType = -1;                                                  //!< alarm video recording (0 disabled, 1 motion, 2 gpin'), N/A for house
    public int motionSensitivity = -1;                                         //!< vto motion sensitivity (1 very high, 2 high, 3 average (def), 4 low, 5 very low)
    public int wifiEnc = -1;                                                   //!< N/A
    public int wifiType = -1;                                                  //!< N/A
    public int wifiSelected = -1;                                              //!< N/A
    /**
     * Unlike the int fields, this one starts at OFF rather than an unset marker, so an unanswered
     * device reads the same as notifications switched off.
     */
    public CloudDevice.NotificationMode notificationMode = CloudDevice.NotificationMode.OFF;   //!< push notification
    //
    // hidden fields used to know how much slots are occupied
    //
    public int[] wifiSsidState = new int[0];                                   //!< N/A
    //
    // SSID settings arrays
    //
    public String[] wifiSsidStrings = new String[0];                           //!< N/A
    /**
     * The SSID arrays start empty rather than null, so a loop over any of them runs zero times
     * before settings arrive.
     */
    public int[] wifiSsidSignal = new int[0];                                  //!< N/A
    public int[] wifiSsidEnc = new int[0];                                     //!< N/A
    public int nightExposureStatus = -1;                                       //!< N/A
    public int nightExposureValue = -1;                                        //!< N/A
    public int gpout = -1;                                                     //!< output switch state
    public int icr = -1;                                                       //!< N/A
    public int gpinIdle = -1;                                                  //!< input safe state (0 open, 1 close (def), default N/A)
    public int gpinEvent = -1;                                                 //!< input detect event (0 disabled (def), 1 input, default N/A)
    public int pirEvent = -1;                                                  //!< motion detect event (0 disabled (def), 1 motion)
    public int audioEvent = -1;                                                //!< audio detect event (0 disabled (def), 1 audio)
    public int gpinRecordEnabled = -1;                                         //!< user record enable (only by input)
    public int pirRecordEnabled = -1;                                          //!< user record enable (only by motion)
    public int audioRecordEnabled = -1;                                        //!< user record enable (only by audio)
    public int motionRecStream = -1;                                           //!< motion alarm stream (0 high (def), 1 low)
    public int gpinRecStream = -1;                                             //!< input alarm stream (0 high (def), 1 low)
    public int pirRecStream = -1;                                              //!< motion alarm stream (0 high (def), 1 <5? low : high)
    public int audioRecStream = -1;                                            //!< audio alarm stream (0 high (def), 1 low)
    public int preAlarm = -1;                                                  //!< fixed pre alarm for all alarms
    public int postAlarmMotion = -1;                                           //!< post alarm timeout for motion event
    public int postAlarmGpin = -1;                                             //!< post alarm timeout for input event
    public int postAlarmPir = -1;                                              //!< post alarm timeout for PIR event
    public int postAlarmAudio = -1;                                            //!< post alarm timeout for audio event

    /**
     * Only ready through notificationMode are printed. The SSID arrays, night exposure,
     * gpin/gpout, event, record, stream and alarm timeout fields are left out.
     */
    @Override
    public String toString() {
        return "Ready state = " + ready + "\n" +
                "Error state = " + error + "\n" +
                "Quality = " + quality + "\n" +
                "Orientation = " + orientation + "\n" +
                "RecType = " + recType + "\n" +
                "Motion Sensitivity = " + motionSensitivity + "\n" +
                "WiFi Encryption = " + wifiEnc + "\n" +
                "WiFi Type = " + wifiType + "\n" +
                "WiFi Selected = " + wifiSelected + "\n" +
                "Notification Mode = " + notificationMode;
    }
}
