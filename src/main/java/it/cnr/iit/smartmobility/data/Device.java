/*
 * Describes a device registering for a user session.
 */
package it.cnr.iit.smartmobility.data;

import java.sql.Timestamp;
import java.util.Date;

public class Device {
    public static final int DEVICE_TYPE_MOBILE = 1;
    private static final String OS_ANDROID = "android";

    public Integer deviceType;
    public String accessToken;
    public String pushToken;
    public Integer userId;
    public Timestamp lastLogin;
    public String os;

    /**
     * Fixes the type as mobile and the OS as Android, and stamps lastLogin with the current time.
     */
    public static Device getCurrentDevice (String accessToken, String pushToken, Integer userId) {
        Device device = new Device();
        device.deviceType = DEVICE_TYPE_MOBILE;
        device.pushToken = pushToken;
        device.accessToken = accessToken;
        device.os = OS_ANDROID;
        device.userId = userId;
        // Timestamp is built from the current epoch milliseconds.
        device.lastLogin = new Timestamp(new Date().getTime());

        return device;
    }
}
