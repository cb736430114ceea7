// Declaration for the orphan ProviderHolder: stands in for a Dagger-generated factory of ConfigData.
package unnamed;

import javax.inject.Provider;

public class ConfigDataFactory implements Provider<ConfigData> {

    @Override
    public ConfigData get() {
        return new ConfigData();
    }
}
