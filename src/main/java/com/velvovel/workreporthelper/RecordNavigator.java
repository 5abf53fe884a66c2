/*
 * Callbacks a host implements to show or edit one record.
 */
package com.velvovel.workreporthelper;

import android.os.Bundle;

public interface RecordNavigator {

    public void viewRecord(long id);

    public void editRecord(Bundle args);
}
