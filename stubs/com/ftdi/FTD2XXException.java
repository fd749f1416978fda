/*
 * Stand-in for the FTDI D2XX Java library's exception (no registry serves that library). It is
 * what the stand-in FTDevice throws when a call fails.
 */
package com.ftdi;

import java.io.IOException;

public class FTD2XXException extends IOException {

    public FTD2XXException(String message) {
        super(message);
    }
}
