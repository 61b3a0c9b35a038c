/*
 * A RuntimeException that carries only a message; being unchecked, it passes through callbacks
 * without being declared.
 */
package com.brareno.core.exception;

public class TaskCanceledException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public TaskCanceledException(String message) {
        super(message);
    }
}
