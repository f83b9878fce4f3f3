package com.ixledor.preference;

import android.database.MatrixCursor;

/** AGDProvider's answer: count rows (0 or 1) of one column holding the value. */
public final class ResultCursor extends MatrixCursor {

    public ResultCursor(int count, Object value) {
        super(new String[]{"value"}, count);
        for (int i = 0; i < count; i++) {
            addRow(new Object[]{value});
        }
    }
}
