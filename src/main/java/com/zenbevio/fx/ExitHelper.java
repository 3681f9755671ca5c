/*
 * Offers an init method whose empty body means calls have no effect.
 */
package com.zenbevio.fx;

import android.content.Context;

public class ExitHelper {

    public static void init(Context context) {
    }

}
