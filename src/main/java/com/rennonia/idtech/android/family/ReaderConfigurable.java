package com.rennonia.idtech.android.family;

import com.rennonia.idtech.android.Logger;
import com.rennonia.idtech.android.config.reader.contactless.ContactlessAidConfigurable;
import com.rennonia.idtech.android.config.reader.contactless.ContactlessCaPublicKeyConfigurable;
import com.rennonia.idtech.android.config.reader.contactless.ContactlessGroupConfigurable;

/**
 * A reader that ContactlessConfigurator can configure.
 */
public interface ReaderConfigurable extends ContactlessGroupConfigurable, ContactlessAidConfigurable, ContactlessCaPublicKeyConfigurable {
    Logger getLogger();

    /**
     * Called with the failing step's reader return code (null when the reader was not asked) and
     * message.
     */
    void handleConfigurationErrors(Integer idTechCommandReturnCode, String message);
}
