/*
 * Reader operations for contactless CA public keys: remove all, retrieve one or the list, and set
 * one. Each returns an int code, with callers treating 0 as success.
 */
package com.rennonia.idtech.android.config.reader.contactless;

import com.rennonia.idtech.android.family.Loggable;
import com.idtechproducts.device.ResDataStruct;

public interface ContactlessCaPublicKeyConfigurable extends Loggable {

    int ctls_removeAllCAPK();

    int ctls_retrieveCAPK(byte[] CAPK, ResDataStruct cResp);

    int ctls_setCAPK(byte[] CAPK, ResDataStruct cResp);

    int ctls_retrieveCAPKList(ResDataStruct cResp);
}
