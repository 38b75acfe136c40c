// Stand-in for the outside ad library's XavierAPI, which no registry serves.
// Ads are not rebuilt here: showInterstitial shows nothing and lets the screen open.
package xavier.lib;

import android.app.Activity;

public class XavierAPI {

    public static void showInterstitial(Activity activity) {
    }
}
