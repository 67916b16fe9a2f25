/*
 * Hook with one method, which CrashHandler calls before it logs an uncaught exception.
 */
package com.transsion.crash;

public interface MyCallback {
    void findException();
}
