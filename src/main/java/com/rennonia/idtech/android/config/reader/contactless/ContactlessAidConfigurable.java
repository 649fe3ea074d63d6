/*
 * Reader operations the contactless AID configurator relies on: clearing all application data and
 * setting one AID, with logging access.
 */
package com.rennonia.idtech.android.config.reader.contactless;

import com.rennonia.idtech.android.family.Loggable;
import com.idtechproducts.device.ResDataStruct;

public interface ContactlessAidConfigurable extends Loggable {
     int ctls_removeAllApplicationData();
     int ctls_setApplicationData(byte[] Application_data, ResDataStruct cResp);
}
