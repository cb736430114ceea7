// Declaration for the orphan ProviderHolder: stands in for a Dagger-generated factory wrapping another provider.
package unnamed;

import javax.inject.Provider;

public class SingletonFactory<T> implements Provider<T> {

    public final Provider<T> factory;

    public SingletonFactory(Provider<T> factory) {
        this.factory = factory;
    }

    @Override
    public T get() {
        return factory.get();
    }
}
