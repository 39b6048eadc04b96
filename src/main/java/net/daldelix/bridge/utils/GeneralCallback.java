/*
 * A single-method callback that receives one value of type T.
 */
package net.daldelix.bridge.utils;

public interface GeneralCallback<T> {

    void call(T t);

}
