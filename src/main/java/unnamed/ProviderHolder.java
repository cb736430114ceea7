/*
 * Supplies one shared ConfigData: INSTANCE wraps a ConfigDataFactory in SingletonFactory and
 * Dagger's SingleCheck, and get() delegates to that wrapped provider.
 */
package unnamed;

import javax.inject.Provider;

import dagger.internal.SingleCheck;

/**
 * Shared holder. Every get() goes through SingleCheck wrapped around one SingletonFactory.
 */
public final class ProviderHolder implements Provider<ConfigData> {

    public static final ProviderHolder INSTANCE = new ProviderHolder();
    public final Provider<ConfigData> provider;

    public ProviderHolder() {
        ConfigDataFactory getFactory = new ConfigDataFactory();
        provider = SingleCheck.provider(new SingletonFactory<ConfigData>(getFactory));
    }

    @Override
    public final ConfigData get() {
        return provider.get();
    }


}
