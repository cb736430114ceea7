// Declaration for the orphan ProviderHolder: stands in for the value its Dagger factory provides.
package unnamed;

public class ConfigData {
}
