package com.galvolin.sdk.scanner;

parcelable BeaconRegion;
