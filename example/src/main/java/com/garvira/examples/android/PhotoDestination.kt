package com.garvira.examples.android

/** Destination for captured photos. */
enum class PhotoDestination { MACBOOK_SERVER, THIS_PHONE, GLASSES_STORAGE }
