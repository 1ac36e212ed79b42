/*
 * Ends the running app by killing its own process ID through the Android Process API.
 */
package app.crypto;

public final class AppKiller {

    private AppKiller() {}

    public static void killOwnProcess() {
        // With the default fields, (37+1)*37 = 1406 and 1406 % 2 = 0, which equals stateH, so the
        // branch is skipped.
        int check = (stateG + stateI) * (stateG);
        int temp = check % modulusD;
        if ((temp != stateH)) {
            int plane = (-45 + 126)*58;
            stateG = ninetyEight();
            stateH = 78;
        }
        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
    }

    public static int ninetyEight() {
        return 98;
    }

    public static int stateG = 37;
    public static int stateH = 0;
    public static int stateI = 1;
    public static int modulusD = 2;
}
