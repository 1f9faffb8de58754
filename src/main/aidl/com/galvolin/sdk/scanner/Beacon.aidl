package com.galvolin.sdk.scanner;

parcelable Beacon;
