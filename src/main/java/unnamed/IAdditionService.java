/*
 * The Stub is its own binder because asBinder returns this. An instance of a subclass is therefore
 * both the IInterface and the IBinder.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder interface of AdditionService; it has no methods.
 */
public interface IAdditionService extends IInterface {

    public abstract static class Stub extends Binder implements IAdditionService {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
