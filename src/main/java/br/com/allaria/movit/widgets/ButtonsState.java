/*
 * Three states: nothing shown, left side shown, or right side shown.
 */
package br.com.allaria.movit.widgets;

enum ButtonsState {
    GONE,
    LEFT_VISIBLE,
    RIGHT_VISIBLE
}
