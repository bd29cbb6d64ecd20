/*
 * Holds a process-wide fire status, starting at -2, that GraphView sets to 1 and logs on each set.
 */
package priravo.priravo;

import android.app.Application;
import android.util.Log;

public class Mystatus extends Application {
	
	public static int firestatus=-2;

	public static int getFireStatus() {
		return firestatus;
	}

	public static void setFireStatus(int fireStatus) {
		firestatus = fireStatus;
		Log.d("Tg-downloadstatus", String.valueOf(firestatus));
	}

}
