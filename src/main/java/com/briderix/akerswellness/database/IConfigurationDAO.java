/*
 * Separate version, save and load operations for the Oxi and Keto BreathSyncConfiguration sets; a
 * save reports success as a boolean.
 */
package com.briderix.akerswellness.database;

import com.briderix.akerswellness.util.breathsync.BreathSyncConfiguration;

public interface IConfigurationDAO {

    int getOxiConfigurationVersion();

    int getKetoConfigurationVersion();

    boolean saveOxiConfiguration(BreathSyncConfiguration configuration);

    boolean saveKetoConfiguration(BreathSyncConfiguration configuration);

    BreathSyncConfiguration loadOxiConfiguration();

    BreathSyncConfiguration loadKetoConfiguration();
}
