/*
 * A daemon thread that, once started, writes one log line naming the user. Being a daemon, it
 * never keeps the JVM running.
 */
package unity.util;

import unity.jdbc.UnityDriver;

/**
 * Notes who uses the driver in the driver's log. It contacts nothing.
 */
public class UsageTracker extends Thread {
    private String user;

    public UsageTracker(String user) {
        this.user = user;
        setDaemon(true);
    }

    @Override
    public void run() {
        UnityDriver.writeLog("Driver used by " + user);
    }
}
