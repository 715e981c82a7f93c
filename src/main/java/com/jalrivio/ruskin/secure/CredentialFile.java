/*
 * Loads named credentials from an encrypted JSON file and keeps them in one map keyed by service
 * name. readFile reads the file text, decrypts it with Security.decrypt, parses the plain JSON
 * into name-to-Credential entries and hands them to the constructor, which copies them into MAP.
 * Because MAP is static, every instance reads and writes the same entries, so loading a second
 * file adds to or replaces earlier entries rather than starting fresh.
 */
package com.jalrivio.ruskin.secure;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrivio.ruskin.common.Security;
import com.jalrivio.ruskin.data.io.FileUtilities;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class CredentialFile {

    /**
     * This is an example of the plain text content of a file that
     * can be read using this class.
     *
     * Note that the file itself is stored in an encrypted form.
     */
    public static final String SECRET = "{\n" +
            "    \"salesforce\" : {\n" +
            "        \"username\" : \"XG4Vp3iRbQRj/08xEglfIoSUkkoGRuDMll+9NG1lxgI=\",\n" +
            "        \"password\" : \"4pJD8DGuFkuEZGaGy0jHsw==\",\n" +
            "        \"token\" : \"f8MlRLo88ohJKOMmkWzN88QIFD9CPcw8MmdKxH8d6/Q=\"\n" +
            "    },\n" +
            "    \"arena\" :{\n" +
            "        \"username\" : \"arena_user\",\n" +
            "        \"password\" : \"<password>\",\n" +
            "        \"token\" : \"arena\"\n" +
            "    }\n" +
            "}\n";

    /**
     * Static, so shared by all instances; a later put under an existing key replaces the earlier
     * Credential.
     */
    @JsonProperty("credentials")
    private static final Map<String, Credential> MAP = new HashMap<>();

    public CredentialFile() {}

    public CredentialFile(final Map<String, Credential> credentials) {
        MAP.putAll(credentials);
    }

    /**
     * Cryptographic failures are rethrown as IOException with the cause kept, and Jackson parse
     * errors already are IOExceptions, so callers handle a single exception type.
     */
    public static CredentialFile readFile(final String path) throws IOException {
        final ObjectMapper mapper = new ObjectMapper();

        try {
            final String content = Security.decrypt(FileUtilities.readFileAsString(path));
            final Map<String, Credential> credentials = mapper.readValue(content,
                    new TypeReference<HashMap<String, Credential>>() {});
            return new CredentialFile(credentials);
        } catch (final InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException |
                InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
            throw new IOException("Failed to decrypt file", e);
        }
    }

    public void add(final String key, final Credential credential) {
        MAP.put(key, credential);
    }

    /**
     * Serializes the shared map as a plain JSON object; on a serialization failure it returns
     * "sorry: " plus the message instead of throwing.
     */
    public String toJson() {
        final ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writeValueAsString(MAP);
        } catch (JsonProcessingException e) {
            return "sorry: " + e.getMessage();
        }
    }

    /**
     * Returns null when no entry exists for the key.
     */
    public Credential get(final String key) {
        return MAP.get(key);
    }
}
