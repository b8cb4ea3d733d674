/*
 * Holds app-wide constants; DOWNLOAD_SUBFOLDER is the public Pictures directory name.
 */
package com.ixnozo.momentummobile;

import android.os.Environment;

public class Globals {

    public static final boolean USE_EXTERNAL_STORAGE = true;
    public static final String DOWNLOAD_SUBFOLDER = Environment.DIRECTORY_PICTURES;
}
