package com.mellelia.utils;

/**
 * Position of the list button last clicked.
 */
public class BtnPosition {
}
