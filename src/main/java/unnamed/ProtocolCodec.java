/*
 * encode goes through encrypt, so the two always give the same result. decrypt declares
 * IOException without throwing it, so callers must still handle it.
 */
package unnamed;

import java.io.IOException;

/**
 * Line codec of the dispatch protocol behind app.getCrypto() / app.getProtocol(). The code holds no
 * cipher, so both directions pass the line through unchanged.
 */
public class ProtocolCodec {

    public String encrypt(String line) {
        return line;
    }

    public String encode(String line) {
        return encrypt(line);
    }

    public String decrypt(String line) throws IOException {
        return line;
    }
}
