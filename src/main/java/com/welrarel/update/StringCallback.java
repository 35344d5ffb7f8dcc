/*
 * Declares a single callback that receives a String result.
 */
package com.welrarel.update;

public interface StringCallback {
    /**
     * @param result
     *            {@link String} result.
     */
    void onResult(String result);
}
