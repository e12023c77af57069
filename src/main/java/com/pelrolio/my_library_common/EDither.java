package com.pelrolio.my_library_common;

/** How a picture becomes black dots. */
public enum EDither {
    THRESHOLD,
    FLOYD_STEINBERG
}
