package unnamed;

/**
 * Shared holder. Every get() goes through SingleCheckProvider wrapped around one SingletonFactory.
 */
public final class ProviderHolder implements Provider<ConfigData> {

    public static final ProviderHolder INSTANCE = new ProviderHolder();
    public final Provider<ConfigData> provider;

    public ProviderHolder() {
        ConfigDataFactory getFactory = new ConfigDataFactory();
        provider = SingleCheckProvider.of(new SingletonFactory<ConfigData>(getFactory));
    }

    @Override
    public final ConfigData get() {
        return provider.get();
    }


}
