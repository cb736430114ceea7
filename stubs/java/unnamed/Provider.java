// Declaration for the orphan ProviderHolder: stands in for javax.inject.Provider (test-scope only on this class path).
package unnamed;

public interface Provider<T> {

    T get();
}
