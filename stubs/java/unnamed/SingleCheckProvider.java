// Declaration for the orphan ProviderHolder: stands in for Dagger's SingleCheck (the first value is kept).
package unnamed;

public class SingleCheckProvider<T> implements Provider<T> {

    public final Provider<T> provider;
    public T instance;

    public SingleCheckProvider(Provider<T> provider) {
        this.provider = provider;
    }

    public static <T> Provider<T> of(Provider<T> provider) {
        return new SingleCheckProvider<T>(provider);
    }

    @Override
    public T get() {
        if (instance == null) {
            instance = provider.get();
        }
        return instance;
    }
}
