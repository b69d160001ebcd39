/*
 * Callback that receives a request's response, typed by T, once done.
 */
package br.com.allaria.movit.interfaces;

public interface RequestDoneListener<T> {
    void done(T response);
}
