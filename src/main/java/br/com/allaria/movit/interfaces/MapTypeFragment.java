/*
 * Contract for querying a fragment's and its grid's visibility, and sliding it.
 */
package br.com.allaria.movit.interfaces;

public interface MapTypeFragment {
    boolean isVisible();

    void slideUpDown();

    boolean isGridVisible();
}
