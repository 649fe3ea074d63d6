/*
 * Reader operation that sets one contactless configuration group from bytes, plus logging access
 * through Loggable.
 */
package com.rennonia.idtech.android.config.reader.contactless;

import com.rennonia.idtech.android.family.Loggable;
import com.idtechproducts.device.ResDataStruct;

public interface ContactlessGroupConfigurable extends Loggable {

     int ctls_setConfigurationGroup(byte[] Group_id_data, ResDataStruct cResp);

}
