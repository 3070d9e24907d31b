package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * To manage the key used for payload encryption.
 */
public interface PayloadEncryptionKeyManager {
    
    /**
     * Message of the UnsupportedOperationException thrown by the default symmetric-key methods
     * below, so an unsupported operation can be told apart from a failed one.
     */
    static final String OPERATION_NOT_ALLOWED = "Operation Not Allowed";

    String getProviderName();
    /**
     * Get the server's public key from the public key directory.
     *
     * @param request Http Servlet Request Object.
     * @param serviceId     - client serviceId to use different RSA key-pair for different service.
     * @param keyMetaData -  keyMetaData contain the key properties say KEY_SIZE, KEY_EXPIRY :this props can be
     * used to configure the RSA key.
     * @return Public Key String
     */
    String getServerPublicKey(HttpServletRequest request, String serviceId, JSONObject keyMetaData) throws Exception;

    /**
     * Get the server's private key from the private key repository.
     *
     * @param request Http Servlet Request Object.
     * @param serviceId     - client serviceId to use different RSA key-pair for different service.
     * @param keyMetaData - keyMetaData contain the key properties say KEY_SIZE, KEY_EXPIRY :this props can be
     * used to configure RSA key.
     * @return Private Key String
     */
    String getServerPrivateKey(HttpServletRequest request, String serviceId, JSONObject keyMetaData) throws Exception;

    /**
     * Get the metadata of the server keys.
     *
     * @param request Http Servlet Request Object.
     * @return JSONArray
     * @throws Exception
     */
    JSONArray getServerKeyMeta(HttpServletRequest request) throws Exception;

    /**
     * Store the given client's public key in the server. The storage could be DB, public key repository
     *
     * @param request Http Servlet Request Object.
     * @param clientId          - clientId will be the key identifier. send the client id as returning value.
     * @param serviceId         - client serviceId to use different RSA key-pair for different service.
     * @param clientPublicKey
     * @param expiryTime        expiry of the key
     * @param keyMetaData       - keyMetaData contain the key properties say KEY_SIZE, KEY_EXPIRY :this props can be
     *                          used to configure the RSA key.
     * @return clientId or KeyId
     */
    String storeClientPublicKey(HttpServletRequest request, String clientId, String serviceId, String clientPublicKey, int expiryTime, JSONObject keyMetaData) throws Exception;

    /**
     * Get the client's public key from the public key repository.
     *
     * @param request Http Servlet Request Object.
     * @param clientId          - client id that will be the key identifier.
     * @param keyMetaData       - keyMetaData contain the key properties say KEY_SIZE, KEY_EXPIRY :this props can be
     *                          used to configure RSA key.
     * @return PublicKey String
     */
    String getClientPublicKey(HttpServletRequest request, String clientId, JSONObject keyMetaData) throws Exception;

    /**
     * Get the symmetric key from the key repository.
     *
     * @param request Http Servlet Request Object.
     * @param serviceId         - client serviceId.
     * @param keyId             - key id that will be the key identifier.
     * @param keyMetaData       - keyMetaData contain the key properties.
     * @return symmetric key
     */
    default String getSymmetricKey(HttpServletRequest request, String serviceId, String keyId,
            JSONObject keyMetaData) throws Exception {
        // Symmetric keys are optional. An implementation that handles only RSA key pairs inherits
        // this, and every symmetric-key read fails with UnsupportedOperationException rather than
        // returning null.
        throw new UnsupportedOperationException(OPERATION_NOT_ALLOWED);
    }

    /**
     * Store the given symmetric key in the key repository.
     *
     * @param request Http Servlet Request Object.
     * @param serviceId         - client serviceId.
     * @param keyId             - key id that will be the key identifier.
     * @param sharedKey         - shared key
     * @param keyExpiry         expiry of the key
     * @param keyMetaData       - keyMetaData contain the key properties.
     */
    default void storeSymmetricKey(HttpServletRequest request, String serviceId, String keyId,
            String sharedKey, int keyExpiry, JSONObject keyMetaData) throws Exception {
        // Refused by default. An implementation that overrides storeSymmetricKey should also
        // override getSymmetricKey and deleteSymmetricKey, or the keys it stores can be neither
        // read back nor removed.
        throw new UnsupportedOperationException(OPERATION_NOT_ALLOWED);
    }

    /**
     * Delete the given symmetric key from the key repository.
     *
     * @param request Http Servlet Request Object.
     * @param serviceId          - client serviceId.
     * @param keyId              - key id that will be the key identifier.
     * @param keyMetaData       - keyMetaData contain the key properties say KEY_ID etc.
     */
    default void deleteSymmetricKey(HttpServletRequest request, String serviceId, String keyId,
            JSONObject keyMetaData) throws Exception {
        // Deletion is refused by default too, so a caller that stores and later deletes keys gets
        // an exception at delete time unless the implementation overrides this as well.
        throw new UnsupportedOperationException(OPERATION_NOT_ALLOWED);
    }
}
