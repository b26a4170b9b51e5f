/*
 * Groups the SDK's failure types as nested classes, each extending Throwable directly rather than
 * Exception, so a catch of Exception does not see them and callers must name them. The first three
 * also accept a cause, letting lower-level failures such as crypto errors be wrapped; the rest
 * take only a message. SursenEncryptAlgorithm catches the key, permission and field types and
 * rethrows them as RuntimeException.
 */
package com.fenvizo.encrypt.sdk;

public class Error {
    /**
     * 认证失败异常
     */
    public static class AuthFailException extends Throwable {
        public AuthFailException(String message) {
            super(message);
        }

        public AuthFailException(Throwable err) {
            super(err);
        }
    }

    /**
     * 初始化失败异常
     */
    public static class InitFailException extends Throwable {
        public InitFailException(String message) {
            super(message);
        }

        public InitFailException(Throwable err) {
            super(err);
        }
    }

    /**
     * 加载密钥失败异常
     */
    public static class LoadKeyFailException extends Throwable {
        public LoadKeyFailException(String message) {
            super(message);
        }

        public LoadKeyFailException(Throwable err) {
            super(err);
        }
    }

    /**
     * 无效字段名异常
     */
    public static class InvalidFieldNameException extends Throwable {
        public InvalidFieldNameException(String message) {
            super(message);
        }
    }

    /**
     * 无效字段值异常
     */
    public static class InvalidFieldValueException extends Throwable {
        public InvalidFieldValueException(String message) {
            super(message);
        }
    }

    /**
     * 无表操作权限异常
     */
    public static class NoTablePermissionException extends Throwable {
        public NoTablePermissionException(String message) {
            super(message);
        }
    }

    /**
     * 无字段操作权限异常
     */
    public static class NoFieldPermissionException extends Throwable {
        public NoFieldPermissionException(String message) {
            super(message);
        }
    }
}
