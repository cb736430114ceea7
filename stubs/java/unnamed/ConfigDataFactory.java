// Declaration for the orphan ProviderHolder: stands in for a Dagger-generated factory of ConfigData.
package unnamed;

public class ConfigDataFactory implements Provider<ConfigData> {

    @Override
    public ConfigData get() {
        return new ConfigData();
    }
}
