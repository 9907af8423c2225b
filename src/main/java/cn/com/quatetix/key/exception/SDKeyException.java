/*
 * Checked exception that carries only a message, with no cause.
 */
package cn.com.quatetix.key.exception;

/**
 * 安全控件操作失败时抛出的异常
 */
public class SDKeyException extends Exception {

    public SDKeyException(String message) {
        super(message);
    }
}
