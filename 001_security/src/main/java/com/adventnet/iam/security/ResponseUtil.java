/*
 * Encrypts a buffered response body with a fresh key and sends that key, itself encrypted with the
 * client's public key, in the Waf-Encryption-Key header. Encryption applies only when the current
 * request's action rule enables it and a payload-encryption header is present.
 * encryptResponsePayload reads the body captured by the wrapper's writer or stream, then writes
 * the ciphertext to the underlying response. The client public key comes from a header id, then a
 * cookie id, then a raw key header, and otherwise from the configured key manager.
 */
package com.adventnet.iam.security;

import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

class ResponseUtil {
    private static final Logger LOGGER = Logger.getLogger(ResponseUtil.class.getName());

    static boolean isResponsePayloadEncryptionEnabled() {
        HttpServletRequest request = SecurityUtil.getCurrentRequest();
        if (request != null) {
            // The current request must be a SecurityRequestWrapper, or this cast throws
            // ClassCastException.
            SecurityRequestWrapper securedRequest = (SecurityRequestWrapper) request;
            ActionRule acRule = (ActionRule) securedRequest.getAttribute("urlrule");
            return acRule != null && acRule.isResponsePayloadEncryptionEnabled() &&
                    SecurityUtil.isPayloadEncryptionHeaderExist(request);
        }
        return false;
    }

    static void encryptResponsePayload(HttpServletRequest request, SecurityResponseWrapper response, SecurityFilterProperties securityFilterConfig) {
        byte[] responseBytes = null;
        final PrintWriter printWriter = response.getPrintWriter();
        // The writer is checked first, so when both a writer and a stream exist, only the writer's
        // buffered bytes are encrypted.
        if (printWriter != null) {
            responseBytes = ((SecurityPrintWriter) printWriter).getResponseAsByteArray();
        } else if (response.getServletOutputStream() != null) {
            responseBytes = ((SecurityServletOutPutStream) response.getServletOutputStream()).getResponseAsByteArray();
        }
        // A missing or empty body means no encryption, no key header and nothing written to the
        // response.
        boolean responseAvailable = responseBytes != null && responseBytes.length > 0;

        if (responseAvailable) {
            LOGGER.log(Level.FINE, "Payload Encryption :: Original response size : {0} ", responseBytes.length);
            String encryptionKey;
            byte[] encryptedData;
            try {
                byte[] encryptKey = EncryptUtil.generateEncryptionKey();
                encryptedData = EncryptUtil.encrypt(responseBytes, encryptKey);
                // The time is appended only after the data is encrypted, so it is carried in the
                // key sent to the client and not in the key used on the body.
                if(SecurityFilterProperties.getInstance(request).isEnablePayloadEncryptionKeyTimeout()) {
                    encryptKey = EncryptUtil.appendTimeToEncryptionKey(encryptKey);
                }
                encryptionKey = encryptEncryptionKey(request,securityFilterConfig, encryptKey);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Unable to encrypt the given data, Error : {0}", ex.getMessage());
                // Any exception here, including a missing client public key, surfaces to callers
                // as UNABLE_TO_ENCRYPT.
                throw new IAMSecurityException("UNABLE_TO_ENCRYPT");
            }
            LOGGER.log(Level.FINE, "Payload Encryption :: Encryption Key : {0}, Encrypted response size : {1} ", new Object[]{encryptionKey, encryptedData.length});
            response.addHeaderToSuper("Waf-Encryption-Key", encryptionKey);
            // The ciphertext length differs from the original body, so Content-Length is
            // rewritten, but only when the wrapper recorded that it had been set.
            if (response.isContentLengthSetForPE()) {
                response.addHeaderToSuper(ResponseHeader.NAME.CONTENT_LENGTH.getName(), String.valueOf(encryptedData.length));
            }
            if (printWriter != null) {
                ((SecurityPrintWriter) printWriter).writeToSuper(new String(encryptedData, StandardCharsets.UTF_8));
            } else {
                ((SecurityServletOutPutStream) response.getServletOutputStream()).writeToSuper(encryptedData);
            }
        }
    }

    public static String encryptEncryptionKey(HttpServletRequest request, SecurityFilterProperties filterConfig, byte[] encryptionKey) throws Exception {
        String clientPublicKey = getPayloadEncryptionClientPublicKey(request,filterConfig);
        if (clientPublicKey == null) {
            throw new IAMSecurityException("PAYLOAD_ENCRYPTION_KEY_NOT_FOUND");
        }
        return EncryptUtil.encryptEncryptionKey(encryptionKey, clientPublicKey);
    }

    static String getPayloadEncryptionClientPublicKey(HttpServletRequest request, SecurityFilterProperties filterConfig) {
        String clientKeyId = getPayloadEncryptionClientIdFromHeader(request);
        if (clientKeyId == null) {
            clientKeyId = SecurityUtil.getCookie(request, "_zwaf_enc_clientid");
        }
        // A raw key in the header is used only when neither the header nor the cookie gave an id.
        if (clientKeyId == null) {
            String clientPublicKey = request.getHeader("Waf-Encryption-Client-Key");
            if(SecurityUtil.isValid(clientPublicKey)) {
                return clientPublicKey;
            }
        }
        try {
            // If no id was found and the raw key header is not valid, the key manager is called
            // with a null id.
            return filterConfig.getPayloadEncryptionKeyManager().getClientPublicKey(request, clientKeyId, null);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error while fetching client public key for id : {0}, Error :{1}", new Object[]{clientKeyId, ex.getMessage()});
        }
        return null;
    }

    static String getPayloadEncryptionClientIdFromHeader(HttpServletRequest request) {
        String headerValue = SecurityUtil.getPayloadEncryptionIdFromHeader(request);
        // When the header value splits into exactly two ids, the second is the client id, and any
        // other count gives null. When it does not split at all, the whole value is used as the
        // id.
        String[] keyIds = SecurityUtil.getPayloadEncryptionIds(headerValue);
        if (keyIds != null) {
            if (keyIds.length == 2) {
                return keyIds[1];
            }
            return null;
        }
        return headerValue;
    }

    public static String getPayloadEncryptionClientPublicKey(HttpServletRequest request) {
        return getPayloadEncryptionClientPublicKey(request,SecurityFilterProperties.getInstance(request));
    }
}
