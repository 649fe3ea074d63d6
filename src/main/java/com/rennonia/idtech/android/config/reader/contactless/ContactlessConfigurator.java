/*
 * Runs contactless reader setup in three steps. Each step builds the matching configurator, using
 * the ReaderConfigurable as its device interface and a list taken from the mobile device payload.
 * The ConfigurationRequest carries a done flag for each step: a step whose flag is already set is
 * skipped with a true result. After a step runs, its flag is set to whether it succeeded, so a
 * repeated call resumes at the first step that has not yet succeeded. The first failing step stops
 * the sequence, and its result is passed to the reader's error handler.
 */
package com.rennonia.idtech.android.config.reader.contactless;

import com.rennonia.idtech.android.config.reader.domain.ConfigurationRequest;
import com.rennonia.idtech.android.config.reader.domain.ConfigurationResult;
import com.rennonia.idtech.android.config.reader.domain.MobileDeviceResponse;
import com.rennonia.idtech.android.family.ReaderConfigurable;

public class ContactlessConfigurator {

  private ReaderConfigurable readerConfigurable;
  private MobileDeviceResponse mobileDeviceResponse;

  public ContactlessConfigurator(ReaderConfigurable readerConfigurable, MobileDeviceResponse mobileDeviceResponse) {
    this.readerConfigurable = readerConfigurable;
    this.mobileDeviceResponse = mobileDeviceResponse;
  }

  /**
   * The result of configureContactless is dropped here; failures reach the outside only through
   * handleConfigurationErrors.
   */
  public void configure(ConfigurationRequest configurationRequest) {
      if (configurationRequest.isConfigureContactless()) {
        configureContactless(configurationRequest);
      }
  }

  /**
   * Configures contactless in the following order: groups, aids, capk
   */
  public ConfigurationResult configureContactless(ConfigurationRequest configurationRequest) {
    ConfigurationResult result = configureGroups(configurationRequest);
    if (!result.isSuccess()) {
      notifyError(result);
      return result;
    }
    result = configureContactlessAids(configurationRequest);
    if (!result.isSuccess()) {
      notifyError(result);
      return result;
    }
    result = configureContactlessCaPublicKeys(configurationRequest);
    if (!result.isSuccess()) {
      notifyError(result);
      return result;
    }
    return result;
  }

  ConfigurationResult configureGroups(ConfigurationRequest configurationRequest) {
    ConfigurationResult result = new ConfigurationResult(true);
    if (!configurationRequest.isContactlessGroupsConfigured()) {
      // readerConfigurable is passed as the ContactlessGroupConfigurable, so it must implement
      // that interface too. A null group list makes the group configurator fail with its
      // nothing-to-configure message.
      ContactlessGroupConfigurator contactlessGroupConfigurator = new ContactlessGroupConfigurator(readerConfigurable,
              mobileDeviceResponse.getMobileDevicePayload().getMobileDevice().getIdtechContactlessGroups(),
              readerConfigurable.getLogger());
      result = contactlessGroupConfigurator.configure();
      // Storing false lets the next call retry the groups; storing true makes later calls skip
      // them.
      configurationRequest.setContactlessGroupsConfigured(result.isSuccess());
      if (!result.isSuccess()) {
        readerConfigurable.getLogger().d("RENNONIA", "contactless groups failed to configure");
        return result;
      } else {
        readerConfigurable.getLogger().d("RENNONIA", "contactless groups configured");
      }
    } else {
      readerConfigurable.getLogger().d("RENNONIA", "contactless groups already configured");
    }
    return result;
  }

  ConfigurationResult configureContactlessAids(ConfigurationRequest configurationRequest) {
    ConfigurationResult result = new ConfigurationResult(true);
    if (!configurationRequest.isContactlessAidsConfigured()) {
      ContactlessAidConfigurator contactlessAidConfigurator = new ContactlessAidConfigurator(readerConfigurable,
              mobileDeviceResponse.getMobileDevicePayload().getMobileDevice().getIdTechContactlessAids(),
              readerConfigurable.getLogger());
      result = contactlessAidConfigurator.configure();
      configurationRequest.setContactlessAidsConfigured(result.isSuccess());
      if (!result.isSuccess()) {
        readerConfigurable.getLogger().d("RENNONIA", "contactless aids failed to configure");
        return result;
      } else {
        readerConfigurable.getLogger().d("RENNONIA", "contactless aids configured");
      }
    } else {
      readerConfigurable.getLogger().d("RENNONIA", "contactless aids already configured");
    }
    return result;
  }

  ConfigurationResult configureContactlessCaPublicKeys(ConfigurationRequest configurationRequest) {
    ConfigurationResult result = new ConfigurationResult(true);
    // Skipped once an earlier call recorded the keys as configured, so the reader's keys are not
    // removed and reloaded again.
    if (!configurationRequest.isContactlessCapkConfigured()) {
      ContactlessCaPublicKeysConfigurator contactlessCaPublicKeysConfigurator = new ContactlessCaPublicKeysConfigurator(readerConfigurable,
              mobileDeviceResponse.getMobileDevicePayload().getMobileDevice().getContactlessCaPublicKeys(),
              readerConfigurable.getLogger());
      result = contactlessCaPublicKeysConfigurator.configure();
      configurationRequest.setContactlessCapkConfigured(result.isSuccess());
      if (!result.isSuccess()) {
        readerConfigurable.getLogger().d("RENNONIA", "contactless capks failed to configure");
      } else {
        readerConfigurable.getLogger().d("RENNONIA", "contactless capks configured");
      }
    } else {
      readerConfigurable.getLogger().d("RENNONIA", "contactless capks already configured");
    }
    return result;
  }


  /**
   * Forwards the failing step's IDTech return code and message to the reader's error handler.
   */
  void notifyError(ConfigurationResult result) {
    readerConfigurable.handleConfigurationErrors(result.getIdTechCommandReturnCode(), result.getMessage());
  }


}
