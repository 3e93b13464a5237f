/*
 * Returns the given Context's private files directory as the log directory; the context must be
 * non-null.
 */
package com.ralvinia.smartcircle.client.constants;

import android.content.Context;

import java.io.File;

public class StatusInteractionLogConstants {
    public static File LOG_DIR_INTERNAL_STORAGE(Context context) {
        return context.getFilesDir();
    }

}
