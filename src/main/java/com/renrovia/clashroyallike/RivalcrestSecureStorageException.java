/*
 * Carries an error code, also used as the message, which the plugin forwards to JavaScript as the
 * rejection code.
 */
package com.renrovia.clashroyallike;

final class RivalcrestSecureStorageException extends Exception {
    final String code;

    RivalcrestSecureStorageException(String code) {
        super(code);
        this.code = code;
    }

    RivalcrestSecureStorageException(String code, Throwable cause) {
        super(code, cause);
        this.code = code;
    }
}
