/*
 * Integer codes stored in Config.status; Config.mergeFrom accepts only these three.
 */
package com.galvolin.protobuf.config.nano;

public interface StatusFactory {

    int UNKNOWN_STATUS = 0;
    int NOT_MODIFIED   = 1;
    int OUTDATED       = 2;
}
